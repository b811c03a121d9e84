/*
 * Holds one float array per input channel and per output channel. The constructors only size the
 * outer arrays, so each channel stays null until createBuffers allocates it or a setter assigns
 * one. The getters return the stored array itself, so callers write samples straight into it.
 */
package dsp;

public class Buffers {
	float[][] inputBuffers;
	float[][] outputBuffers;
	
	public Buffers(DspContext ctx) {
		inputBuffers = new float[ctx.getNumberOfInputChannels()][];
		outputBuffers = new float[ctx.getNumberOfOutputChannels()][];
	}
	
	/**
	 * The same channel count is used for both inputs and outputs.
	 */
	public Buffers(int numch) {
		inputBuffers = new float[numch][];
		outputBuffers = new float[numch][];
	}
	
	public Buffers(int numInputs, int numOutputs) {
		inputBuffers = new float[numInputs][];
		outputBuffers = new float[numOutputs][];
	}
	
	public float[] getChannelInputBuffer(int channel) {
		return inputBuffers[channel];
	}

	public float[] getChannelOutputBuffer(int channel) {
		return outputBuffers[channel];
	}

	public void setChannelInputBuffer(int channel, float[] buffer) {
		inputBuffers[channel] = buffer;
	}

	public void setChannelOutputBuffer(int channel, float[] buffer) {
		outputBuffers[channel] = buffer;
	}
	
	/**
	 * Replaces every channel slot with a new zero-filled array of bufferSize floats, dropping any
	 * array set earlier.
	 */
	public void createBuffers(int bufferSize) {
		for(int i = 0; i < inputBuffers.length; i++) {
			inputBuffers[i] = new float[bufferSize];
		}
		for(int i = 0; i < outputBuffers.length; i++) {
			outputBuffers[i] = new float[bufferSize];
		}
	}
	
}
