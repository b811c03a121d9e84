/*
 * Receives a FastFloatBuffer's id with its filled array, or a zeroed copy when the buffer is
 * zeroed.
 */
package dsp.util;

public interface FastFloatBufferListener {

	void bufferReady(int id, float[] buffer);

}
