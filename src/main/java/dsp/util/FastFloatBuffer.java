package dsp.util;

import java.util.Arrays;

/**
 * Fast float buffer - not thread safe.
 */
public class FastFloatBuffer {

	float[] buffer;
	int writePos;
	int size;
	int id;
	FastFloatBufferListener listener;

	public FastFloatBuffer(int id) {
		this(id, 1024);
	}


	public FastFloatBuffer(int id, int sz) {
		this.id = id;
		this.size = sz;
		this.buffer = new float[sz];
		this.writePos = 0;
	}


	public void resize(int newsz) {
		if (newsz == size)
			return;
		if (newsz < 1)
			throw new RuntimeException("Buffer size must be > 0");
		float[] resized = new float[newsz];
		// Shrinking below the fill level drops the newest samples; growing keeps them all.
		int copyEnd = Math.min(newsz, writePos);
		System.arraycopy(buffer, 0, resized, 0, copyEnd);
		writePos = copyEnd;
		buffer = resized;
		size = newsz;
		// A shrink can leave writePos equal to the new size, which makes the block full at once.
		checknfire();
	}


	public void append(float f) {
		buffer[writePos] = f;
		writePos++;

		checknfire();
	}


	protected void checknfire() {
		if (writePos >= size) {
			if (listener != null) {
				listener.bufferReady(id, buffer);
			}
			// A new array is allocated even with no listener, so the filled data is dropped rather
			// than reused.
			buffer = new float[size];// Note a new float buffer is put in even if there is no one listening
			writePos = 0;
		}
	}


	public FastFloatBufferListener getListener() {
		return listener;
	}


	public void setListener(FastFloatBufferListener listener) {
		this.listener = listener;
	}


	public void zero() {
		// The listener gets a copy, so later writes don't reach it.
		Arrays.fill(buffer, 0);
		writePos = 0;
		if (listener != null) {
			listener.bufferReady(id, buffer.clone());
		}
	}
}
