/*
 * Checked exception raised when a resource's location cannot be resolved or it is used as the
 * wrong type.
 */
package dsp.res;

public class ResourceException extends Exception {
	private static final long serialVersionUID = 2793407558943275050L;

	public ResourceException(String msg) {
		super(msg);
	}

	public ResourceException(String msg, Exception cause) {
		super(msg, cause);
	}

}
