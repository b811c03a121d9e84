/*
 * Ring holding the last size samples; get(n) reads n slots behind the next write position, so
 * get(1) returns the newest sample.
 */
package dsp.util;

/**
 * Circular float buffer - not thread safe.
 */
public class ReadWriteFloatBuffer {

	float[] buffer;
	int writePos;
	int size;

	public ReadWriteFloatBuffer(int sz) {
		this.size = sz;
		this.buffer = new float[sz];
		this.writePos = 0;
	}


	public void append(float f) {
		buffer[writePos] = f;
		writePos = (writePos + 1) % size;
	}


	public float get(int n) {
		int idx = writePos - n;
		if (idx < 0)
			idx += size;
		return buffer[idx];
	}
}
