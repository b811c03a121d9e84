package dsp.util;

import java.io.Writer;

/**
 * Hands what is written to it, line by line, to a Progress as its message.
 */
public class ProgressWriter extends Writer {
	Progress progress;
	StringBuilder line = new StringBuilder();

	public ProgressWriter(Progress progress) {
		this.progress = progress;
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		for (int i = off; i < off + len; i++) {
			// Only '\n' ends a line; '\r' stays in the message.
			if (cbuf[i] == '\n')
				flush();
			else
				line.append(cbuf[i]);
		}
	}

	@Override
	public void flush() {
		// Empty lines are not reported; each message goes with a step of 0.
		if (line.length() > 0)
			progress.increment(0, line.toString());
		line.setLength(0);
	}

	@Override
	public void close() {
		// Close reports a last line that has no newline.
		flush();
	}
}
