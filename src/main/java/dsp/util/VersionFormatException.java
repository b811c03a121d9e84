/*
 * Unchecked exception whose message quotes the unparseable version text in brackets.
 */
package dsp.util;

public class VersionFormatException extends RuntimeException {
	public VersionFormatException(String s) {
		super("Version format problem when parsing [" + s + "]");
	}
}
