/*
 * Passes audio from a producer to a reader through a bounded queue of frames, each frame holding
 * one sample per channel. pushData turns per-channel arrays or buffers into frames and offers
 * them. read takes one frame per call. Both sides wait at most 100 µs on the queue.
 */
package dsp.audio;

import java.nio.FloatBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FloatAudioInput {

	private int bufferSize;
	private LinkedBlockingQueue<float[]> buffer;
	private boolean closed;
	long underruns = 0;

	long framesIn = 0;
	long framesOut = 0;

	int numberOfChannels;

	public FloatAudioInput() {
		this(64);
	}

	public FloatAudioInput(int buffSize) {
		setBufferSize(buffSize);
	}

	public void setBufferSize(int sz) {
		bufferSize = sz;
		// Replaces the queue, so any queued frames are discarded; capacity counts frames.
		buffer = new LinkedBlockingQueue<float[]>(bufferSize);
	}

	public void pushData(float[][] inBuf) {
		if (closed) throw new RuntimeException("Called write on closed FAOutput");
		try {
			// Frame count comes from channel 0, e.g. 2 channels × 1024 samples become 1024 arrays
			// of 2 values.
			for (int i = 0; i < inBuf[0].length; i++) {
    			float[] theBuf = new float[inBuf.length];
    			for (int j = 0; j < theBuf.length; j++) {
    				theBuf[j]=inBuf[j][i];
    			}
    			// The result of offer is not checked: if the queue stays full for 100 µs the frame
    			// is dropped, and framesIn still counts it.
    			buffer.offer(theBuf, 100, TimeUnit.MICROSECONDS);
				framesIn++;
    		}
		} catch (InterruptedException e) {
			if (!closed) underruns++;
		}
	}

	public void pushData(FloatBuffer[] inBuf, int nsamples) {
		if (closed) throw new RuntimeException("Called write on closed FAOutput");
		try {
			for (int i = 0; i < nsamples; i++) {
    			float[] theBuf = new float[inBuf.length];
    			for (int j = 0; j < theBuf.length; j++) {
    				theBuf[j]=inBuf[j].get(i);
    			}
    			buffer.offer(theBuf, 100, TimeUnit.MICROSECONDS);
				framesIn++;
    		}
		} catch (InterruptedException e) {
			if (!closed) underruns++;
		}
	}

	public int read(float[] channelFloats) {
		// Returns -1 when closed and empty or when nothing arrives within 100 µs, and 1 after
		// copying channelFloats.length values from one frame.
		if (closed && buffer.size()<1) return -1;
		try {
			float buf[] = buffer.poll(100,TimeUnit.MICROSECONDS);
			if (buf==null) return -1;
			for (int i = 0; i < channelFloats.length; i++) {
				channelFloats[i]=buf[i];
			}
			framesOut++;
			return 1;
		} catch (InterruptedException e) {
			if (!closed) underruns++;
			return -1;
		}
	}

	public void close() {
		closed = true;
	}

	public long getUnderruns() {
		return underruns;
	}

	public boolean isClosed() {
		return closed;
	}

	public int getNumberOfChannels() {
		return numberOfChannels;
	}
	public void setNumberOfChannels(int numberOfChannels) {
		this.numberOfChannels = numberOfChannels;
	}

}
