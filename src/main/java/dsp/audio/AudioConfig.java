/*
 * Holds one audio setup (rate, bit depth, buffer size, channel counts, latency and driver names)
 * as a mutable bean. Audio systems fill it in and read it back as devices report their actual
 * values. Bean-style accessors let save and load persist it as XML through XMLEncoder and
 * XMLDecoder. The millisecond and byte conversions are derived from the stored fields, not stored
 * themselves.
 */
package dsp.audio;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class AudioConfig implements Cloneable {

	double sampleRate;
	int bitsPerSample;
	int bufferSize; // in samples
	int numberOfInputChannels;
	int numberOfOutputChannels;
	private double latency;

	String audioSystem;

	String audioDriverInput;  // Note this is an "Audio System" specific identifier. Like a device Name or System name.
	String audioDriverOutput; // Note this is an "Audio System" specific identifier. Like a device Name or System name.

	public double getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	public int getNumberOfInputChannels() {
		return numberOfInputChannels;
	}
	public void setNumberOfInputChannels(int numberOfInputChannels) {
		this.numberOfInputChannels = numberOfInputChannels;
	}
	public int getNumberOfOutputChannels() {
		return numberOfOutputChannels;
	}
	public void setNumberOfOutputChannels(int numberOfOutputChannels) {
		this.numberOfOutputChannels = numberOfOutputChannels;
	}
	public int getBitsPerSample() {
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}
	public String toString() {
		return "SR: "+sampleRate+", Bits: "+bitsPerSample+", Buff sz: "+bufferSize+", Latency: "+latency+", in:"+numberOfInputChannels+", out:"+numberOfOutputChannels;
	}
	public double getLatency() {
		return latency;
	}
	public void setLatency(double latency) {
		this.latency = latency;
	}
	public String getAudioSystem() {
		return audioSystem;
	}
	public void setAudioSystem(String audioSystem) {
		this.audioSystem = audioSystem;
	}

	/**
	 * Alias of the output driver field; getAudioDriver and getAudioDriverOutput return the same
	 * value.
	 */
	public String getAudioDriver() {
		return audioDriverOutput;
	}
	public void setAudioDriver(String audioDriver) {
		this.audioDriverOutput = audioDriver;
	}
	public String getAudioDriverInput() {
		return audioDriverInput;
	}
	public void setAudioDriverInput(String audioDriverInput) {
		this.audioDriverInput = audioDriverInput;
	}
	public String getAudioDriverOutput() {
		return audioDriverOutput;
	}
	public void setAudioDriverOutput(String audioDriverOutput) {
		this.audioDriverOutput = audioDriverOutput;
	}

	/**
	 * XMLEncoder reports write errors to its listener instead of throwing, so the most recent one
	 * is kept in the map and rethrown after both streams are closed.
	 */
	public static void save(AudioConfig config, String file) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		XMLEncoder encoder = new XMLEncoder(fos);

		final HashMap<String,Exception> exc = new HashMap<String,Exception>();
		encoder.setExceptionListener(new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				exc.put("ex", e);
			}
		});
		encoder.writeObject(config);
		encoder.close();
		fos.close();
		Exception e = exc.get("ex");
		if (e != null) throw e;
	}
	/**
	 * Reads a single object and casts it, so a file holding another type fails with
	 * ClassCastException; both streams are closed even when decoding fails.
	 */
	public static AudioConfig load(String file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		XMLDecoder decoder = new XMLDecoder(fis);
		try {
			return (AudioConfig) decoder.readObject();
		} finally {
			decoder.close();
			fis.close();
		}
	}

	public String toStringNeat() {
		return
				this.hashCode()+
						" driverOut:"+ audioDriverOutput
						+ "  driverIn:"+ audioDriverInput
						+ "\n    , sample rate:"+sampleRate
						+ ", sample size bits:"+bitsPerSample
						+ ", buffer "+bufferSize
						+ ", latency "+latency
						+ ", inputs "+numberOfInputChannels
						+ ", outputs "+numberOfOutputChannels
				;
	}

	/**
	 * Buffer length in milliseconds, e.g. 1024 samples at 44100 Hz gives about 23.2 ms.
	 */
	public float getBufferSizeInMillis() {
		return (float) (1000f*bufferSize/sampleRate);
	}
	/**
	 * Converts milliseconds to samples only when the rate is at least 8000 Hz, otherwise the
	 * buffer size is left unchanged; 10 ms at 48000 Hz gives 480 samples.
	 */
	public void setBufferSizeInMillis(float millis) {
		if (sampleRate>7999)
			setBufferSize((int) (sampleRate*millis/1000f));
	}

	/**
	 * Counted over the input channels, e.g. 1024 samples × 2 channels × 16 bits / 8 = 4096 bytes.
	 */
	public float getBufferSizeInBytes() {
		return bufferSize*numberOfInputChannels*bitsPerSample/8f;
	}
	/**
	 * Integer division by the frame size, so 4096 bytes with 4-byte frames gives 1024 samples; a
	 * zero frame size throws ArithmeticException.
	 */
	public void setBufferSizeInBytes(int bytes) {
		setBufferSize(bytes/getFrameSize());
	}

	/**
	 * Integer bit division makes depths under 8 bits count as 0 bytes, e.g. 2 channels at 16 bits
	 * give 4.
	 */
	public int getFrameSize() {
		return numberOfInputChannels*(bitsPerSample/8);
	}
}
