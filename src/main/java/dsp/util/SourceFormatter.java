package dsp.util;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Re-indents brace-based source by counting braces per line; long lines are not actually split.
 */
public class SourceFormatter {
	public static String format(String sourceCode, boolean c) {
		SourceFormatter sf = new SourceFormatter(sourceCode, c);
		sf.doFormatting();
		return sf.out.toString();
	}

	StringBuilder out = new StringBuilder();
	String src;
	boolean c; // if this is c code
	String indent = "  ";
	int maxLineLength = 100;
	int level = 0;


	SourceFormatter(String source, boolean c) {
		this.src = source;
		this.c = c;
	}


	void doFormatting() {
		if (src == null || src.length() == 0)
			return;
		int consecutiveEmptyLines = 0;
		// Splitting on "\n" leaves any "\r" in place until trim, and trailing empty lines are
		// dropped by split.
		String lines[] = src.split("\n");
		LinkedList<String> targetLines = new LinkedList<String>();
		targetLines.addAll(Arrays.asList(lines));
		int i;
		for (i = 0; i < targetLines.size(); i++) {
			String line = targetLines.get(i);
			// Preprocessor lines are left untouched and do not change the indent level.
			if (c && line.startsWith("#")) // preprocessor directive, do not re-format (wimp out)
				continue;
			String trimmedLine = line.trim();
			if (trimmedLine.length() == 0) {
				// if there are more than two empty lines in a row, get rid of this one
				if (++consecutiveEmptyLines > 2) {
					targetLines.remove(i); // remove this line
					i--; // back up one
					continue;
				}
			}
			else {
				consecutiveEmptyLines = 0;
			}
			// closing braces on this line move it down a level
			level += getLevelDeltaDown(trimmedLine);
			// The level counts indent units, not characters, so the length test is approximate.
			if (trimmedLine.length() + level > maxLineLength) {
				// split the line at an appropriate junction
				String[] split = splitLine(trimmedLine);
				// indent the first one at same level as parent line (after adjusting to the level to take into account down level changes)
				String firstPart = indent(split[0]);
				targetLines.set(i, firstPart);
				// indent others at one level below the first part
				for (int j = 1; j < split.length; j++) {
					targetLines.add(i + 1, indent + indent + indent(split[j]));
					i++;
				}
				// now take care of level changes up
				level += getLevelDeltaUp(trimmedLine);
			}
			else {
				// add it, while adjusting by any 'down' level changes due to } on the line
				targetLines.set(i, indent(trimmedLine));
				// now take care of level changes up
				level += getLevelDeltaUp(trimmedLine);
			}
		}
		// write the lines out
		for (String l : targetLines) {
			out.append(l);
			// Output always uses CRLF line endings.
			out.append("\r\n");
		}
	}


	private String[] splitLine(String trimmedLine) {
		return new String[] { trimmedLine };
	}


	private int getLevelDeltaUp(String trimmedLine) {
		int count = 0;
		// remove comments as possibly nested {}
		if (trimmedLine.indexOf("//") != -1) {
			trimmedLine = trimmedLine.substring(0, trimmedLine.indexOf("//"));
		}
		for (int i = 0; i < trimmedLine.length(); i++) {
			char ch = trimmedLine.charAt(i);
			if (ch == '{') {
				count++;
			}
		}
		return count;
	}


	private int getLevelDeltaDown(String trimmedLine) {
		int count = 0;
		// remove comments as possibly nested {}
		if (trimmedLine.indexOf("//") != -1) {
			trimmedLine = trimmedLine.substring(0, trimmedLine.indexOf("//"));
		}
		for (int i = 0; i < trimmedLine.length(); i++) {
			char ch = trimmedLine.charAt(i);
			if (ch == '}') {
				count--;
			}
		}
		return count;
	}


	private String indent(String trimmedLine) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append(indent);
		}
		sb.append(trimmedLine);
		return sb.toString();
	}
}
