/*
 * Stand-in for JAsioHost (a Windows ASIO binding that no registry here serves): one float channel
 * of the stand-in driver. Input channel n and output channel n share one buffer, so what is
 * written to the output is what the input reads in the next period.
 */
package com.synthbot.jasiohost;

public class AsioChannel {
	float[] buffer;

	public AsioSampleType getSampleType() {
		return AsioSampleType.ASIOSTFloat32LSB;
	}

	public void read(float[] samples) {
		System.arraycopy(buffer, 0, samples, 0, Math.min(buffer.length, samples.length));
	}

	public void write(float[] samples) {
		System.arraycopy(samples, 0, buffer, 0, Math.min(buffer.length, samples.length));
	}
}
