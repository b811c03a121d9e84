/*
 * Moves audio between float queues and Java Sound lines. init opens a SourceDataLine, plus a
 * TargetDataLine when input is enabled, in the configured format and sized to the buffer. start
 * makes fresh queues and a Pump thread; each pass converts one buffer of float frames to PCM for
 * the output line and turns PCM read from the input line back into floats for the input queue. The
 * running and paused flags are atomics shared between caller threads and the pump. stop ends the
 * pump, closes the lines and queues and clears the initialised flag, so the next start reopens
 * everything; listeners hear each change and their exceptions are swallowed.
 */
package dsp.audio;

import dsp.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Java Sound implementation of AudioSystem. The drivers are the mixers JavaSoundAudioIoHelper
 * finds; a thread moves frames from the output queue to the SourceDataLine and from the
 * TargetDataLine into the input queue, as signed little-endian PCM at the configured bits per
 * sample. Lines are always two-channel (JavaSoundAudioIoHelper.makeAudioFormat).
 */
public class JavaSoundAudioSystem implements AudioSystem {

	/**
	 * Null until setConfig; init and getConfig then fall back to the default config.
	 */
	AudioConfig config;
	AudioConfig defaultConfig = new AudioConfig();
	JavaSoundAudioIoHelper helper = JavaSoundAudioIoHelper.getInstance();

	SourceDataLine outputLine;
	TargetDataLine inputLine;
	FloatAudioInput input = null;
	FloatAudioOutput output = null;
	Thread pump;

	boolean initialised = false;
	AtomicBoolean running = new AtomicBoolean(false);
	AtomicBoolean paused = new AtomicBoolean(false);
	boolean enableInput = false;
	boolean enableOutput = true;

	/**
	 * The defaults give 2205 frames at 44100 Hz, which is 50 ms per buffer and matches the 50 ms
	 * latency.
	 */
	public JavaSoundAudioSystem() {
		defaultConfig.setAudioSystem(getName());
		defaultConfig.setBufferSize(2205);
		defaultConfig.setNumberOfInputChannels(2);
		defaultConfig.setNumberOfOutputChannels(2);
		defaultConfig.setSampleRate(44100);
		defaultConfig.setBitsPerSample(16);
		defaultConfig.setLatency(50);
	}

	/**
	 * Opens the configured output line, and the input line when input is enabled.
	 */
	@Override
	public synchronized void init() throws Exception {
		// A repeat call does nothing, so a config set after init only takes effect once stop has
		// cleared this flag.
		if (initialised) return;
		if (config == null) config = getDefaultConfig();
		JavaSoundAudioIoHelper.JSFormat fmt = new JavaSoundAudioIoHelper.JSFormat((float) config.getSampleRate(), config.getBitsPerSample());
		AudioFormat format = JavaSoundAudioIoHelper.makeAudioFormat(fmt);
		int bytes = config.getBufferSize() * fmt.getFrameSizeInBytes(2);
		JavaSoundAudioIoHelper.Output out = getHelper().getOutput(config.getAudioDriverOutput());
		if (out == null) throw new Exception("No JavaSound output device " + config.getAudioDriverOutput());
		outputLine = (SourceDataLine) out.getDataLine(fmt);
		outputLine.open(format, bytes);
		if (enableInput) {
			JavaSoundAudioIoHelper.Input in = getHelper().getInput(config.getAudioDriverInput());
			if (in == null) throw new Exception("No JavaSound input device " + config.getAudioDriverInput());
			inputLine = (TargetDataLine) in.getDataLine(fmt);
			inputLine.open(format, bytes);
		}
		// The lines are always opened two-channel, so the config is made to say so whatever was
		// asked.
		config.setNumberOfInputChannels(2);
		config.setNumberOfOutputChannels(2);
		initialised = true;
		fireInitialisationChange();
	}

	@Override
	public boolean isInitialised() {
		return initialised;
	}

	@Override
	public synchronized void uninit() {
		stop();
	}

	@Override
	public synchronized void start() {
		// Calling start while already running does nothing.
		if (running.get()) return;
		try {
			init();
		} catch (Exception e) {
			// start declares no checked exception, so a failing init is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		input = new FloatAudioInput(2 * config.getBufferSize());
		output = new FloatAudioOutput(2 * config.getBufferSize());
		input.setNumberOfChannels(2);
		output.setNumberOfChannels(2);
		paused.set(false);
		running.set(true);
		outputLine.start();
		if (inputLine != null) inputLine.start();
		pump = new Thread(new Pump(), "JavaSound");
		pump.start();
		Logger.log("JavaSound start: " + config);
		fireRunningChange();
	}

	/**
	 * Moves one buffer each way per pass; while paused the output plays silence and input is
	 * dropped.
	 */
	class Pump implements Runnable {
		@Override
		public void run() {
			// The pump reads the config once, so changing it while running does not resize its
			// buffers.
			int bits = config.getBitsPerSample();
			int frames = config.getBufferSize();
			float[][] outBuf = new float[2][frames];
			// Frames times two channels times bytes per sample: 2205 × 2 × 2 = 8820 bytes at 16
			// bits.
			byte[] outBytes = new byte[frames * 2 * (bits / 8)];
			byte[] inBytes = new byte[outBytes.length];
			while (running.get()) {
				boolean moved = false;
				if (enableOutput) {
					// Cleared on each pass, so a paused pass writes silence rather than repeating
					// the last buffer.
					for (float[] channel : outBuf) Arrays.fill(channel, 0);
					if (!paused.get()) output.getData(outBuf, paused);
					toPcm(outBuf, bits, outBytes);
					// SourceDataLine.write blocks until all bytes are queued, which paces this
					// loop at the audio rate.
					outputLine.write(outBytes, 0, outBytes.length);
					moved = true;
				}
				if (enableInput && inputLine != null) {
					int n = inputLine.read(inBytes, 0, inBytes.length);
					// While paused the bytes are still read from the line and then dropped, so
					// captured audio does not pile up in the line.
					if (!paused.get()) input.pushData(fromPcm(inBytes, n, bits, 2));
					moved = true;
				}
				// With neither direction enabled, the loop sleeps one buffer's duration instead of
				// spinning: 2205 × 1000 / 44100 = 50 ms.
				if (!moved) {
					try {
						Thread.sleep(config.getBufferSize() * 1000L / (long) config.getSampleRate());
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Writes frames[channel][frame], clipped to -1..1, as interleaved signed little-endian PCM.
	 */
	static void toPcm(float[][] frames, int bits, byte[] out) {
		// For 16 bits max is 32767. A sample of 0.5 rounds to 16384 (0x4000) and is written as
		// bytes 0x00, 0x40; -1 becomes -32767, written as 0x01, 0x80.
		int bytesPerSample = bits / 8;
		double max = (1L << (bits - 1)) - 1;
		int pos = 0;
		// frames[0] sets the frame count, and out must hold frames × channels × bytesPerSample
		// bytes.
		for (int i = 0; i < frames[0].length; i++) {
			for (float[] channel : frames) {
				long v = Math.round(Math.max(-1f, Math.min(1f, channel[i])) * max);
				// The arithmetic shift plus the byte cast gives two's-complement bytes for
				// negative values, lowest byte first.
				for (int b = 0; b < bytesPerSample; b++)
					out[pos++] = (byte) (v >> (8 * b));
			}
		}
	}

	/**
	 * Reads len bytes of interleaved signed little-endian PCM into [channel][frame] floats.
	 */
	static float[][] fromPcm(byte[] in, int len, int bits, int channels) {
		int bytesPerSample = bits / 8;
		double max = (1L << (bits - 1)) - 1;
		// The frame count rounds down, so the bytes of a trailing partial frame are ignored; 8820
		// bytes at 2 bytes and 2 channels gives 2205 frames.
		float[][] frames = new float[channels][len / (bytesPerSample * channels)];
		int pos = 0;
		for (int i = 0; i < frames[0].length; i++) {
			for (float[] channel : frames) {
				long v = 0;
				for (int b = 0; b < bytesPerSample; b++)
					v |= (in[pos++] & 0xFFL) << (8 * b);
				// Shifting the sample's top bit into the long's sign bit and back sign-extends it:
				// bytes 0x01, 0x80 give 0x8001, then -32767, then -1.0.
				v = (v << (64 - bits)) >> (64 - bits);
				channel[i] = (float) (v / max);
			}
		}
		return frames;
	}

	@Override
	public void pause() {
		// Only sets the flag; the lines and the pump keep running.
		paused.set(true);
	}

	@Override
	public void resume() {
		paused.set(false);
	}

	@Override
	public boolean isRunning() {
		return running.get();
	}

	/**
	 * Ends the thread, closes the lines and the queues; the system is then uninitialised.
	 */
	@Override
	public synchronized void stop() {
		// Cleared first so the pump leaves its loop after its current pass.
		running.set(false);
		// A closed output queue ends a wait for frames at once.
		if (output != null) output.close();
		if (pump != null) {
			try {
				pump.join(5000);
			} catch (InterruptedException e) {
			}
			pump = null;
		}
		// The lines are closed after the pump has been joined.
		if (outputLine != null) outputLine.close();
		if (inputLine != null) inputLine.close();
		outputLine = null;
		inputLine = null;
		if (input != null) input.close();
		// Cleared so the next start goes through init and reopens the lines.
		initialised = false;
		fireRunningChange();
		fireInitialisationChange();
	}

	@Override
	public boolean isConfigured() {
		return config != null;
	}

	@Override
	public String getName() {
		return "JavaSound";
	}

	@Override
	public List<String> getDrivers(DriverType type) {
		List<String> ret = new ArrayList<String>();
		// Any type other than OUTPUT adds input names and any type other than INPUT adds output
		// names, so a type that is neither returns both lists, inputs first.
		if (type != DriverType.OUTPUT) ret.addAll(getHelper().getInputNames());
		if (type != DriverType.INPUT) ret.addAll(getHelper().getOutputNames());
		return ret;
	}

	/**
	 * The first input and output device the helper finds are the default drivers.
	 */
	@Override
	public AudioConfig getDefaultConfig() {
		// Calling getHelper() first makes the helper scan before the plain helper field is read
		// below. A driver already chosen is kept on later calls.
		if (defaultConfig.getAudioDriverOutput() == null && !getHelper().getOutputNames().isEmpty())
			defaultConfig.setAudioDriverOutput(helper.getOutputNames().get(0));
		if (defaultConfig.getAudioDriverInput() == null && !helper.getInputNames().isEmpty())
			defaultConfig.setAudioDriverInput(helper.getInputNames().get(0));
		return defaultConfig;
	}

	@Override
	public void setConfig(AudioConfig config) {
		this.config = config;
		fireConfigChange();
	}

	@Override
	public AudioConfig getConfig() {
		if (config == null)
			return getDefaultConfig();
		return config;
	}

	@Override
	public FloatAudioInput getInput() {
		return input;
	}

	@Override
	public FloatAudioOutput getOutput() {
		return output;
	}

	@Override
	public void setEnableInput(boolean enable) {
		enableInput = enable;
	}

	@Override
	public void setEnableOutput(boolean enable) {
		enableOutput = enable;
	}

	@Override
	public boolean isEnableInput() {
		return enableInput;
	}

	@Override
	public boolean isEnableOutput() {
		return enableOutput;
	}

	@Override
	public List<Double> getAvailableSampleRates(String driver) {
		List<Double> ret = new ArrayList<Double>();
		JavaSoundAudioIoHelper.XPut xput = getHelper().getOutput(driver);
		// A driver name is looked up as an output first, then as an input; an unknown name gives
		// an empty list.
		if (xput == null) xput = helper.getInput(driver);
		if (xput != null) {
			for (Float sr : xput.getSupportedSampleRates()) ret.add(sr.doubleValue());
		}
		return ret;
	}

	@Override
	public List<Float> getAvailableBufferSizes(String driver) {
		return getHelper().getAvailableBufferSizes();
	}

	/**
	 * The helper scans the devices on first use.
	 */
	JavaSoundAudioIoHelper getHelper() {
		// Devices are scanned once, on the first call that needs them.
		if (!helper.isInitialised()) helper.scan(null);
		return helper;
	}

	List<AudioSystemListener> listeners = new ArrayList<AudioSystemListener>();

	@Override
	public void addAudioSystemListener(AudioSystemListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeAudioSystemListener(AudioSystemListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Exceptions from a listener are swallowed, so one failing listener does not stop the others
	 * or the caller.
	 */
	private void fireConfigChange() {
		for (AudioSystemListener l : listeners) {
			try {
				l.configurationStateChanged(this);
			} catch (Exception e) {
			}
		}
	}

	private void fireInitialisationChange() {
		for (AudioSystemListener l : listeners) {
			try {
				l.initialisationStateChanged(this);
			} catch (Exception e) {
			}
		}
	}

	private void fireRunningChange() {
		for (AudioSystemListener l : listeners) {
			try {
				l.runningStateChanged(this);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean hasControlPanel() {
		return false;
	}

	@Override
	public void launchControlPanel() {
	}
}
