/*
 * Connects an ASIO device, through the jasiohost driver, to the float frame queues that the rest
 * of the program reads and fills. init loads the driver named in the config and registers this
 * object as its listener. start then opens every driver channel, creates the driver buffers,
 * allocates scratch arrays and queues, and starts the driver. From then on, each bufferSwitch
 * callback moves one buffer between the driver channels and the queues. stop and uninit unload the
 * driver and reset the flags, and each lifecycle change is reported to the registered
 * AudioSystemListeners.
 */
package dsp.audio;

import com.synthbot.jasiohost.AsioChannel;
import com.synthbot.jasiohost.AsioDriver;
import com.synthbot.jasiohost.AsioDriverListener;
import com.synthbot.jasiohost.AsioDriverState;
import com.synthbot.jasiohost.AsioSampleType;

import dsp.DspContext;
import dsp.DspContextListener;
import dsp.res.ResourceContext;
import dsp.res.ResourceContextBase;
import dsp.res.ResourceManager;
import dsp.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsioAudioSystem implements AudioSystem, AsioDriverListener,DspContext {

	/**
	 * Compile-time switch; when false, every debug() call in the lifecycle methods is skipped.
	 */
	public static final boolean DEBUG = false;

	AudioConfig config;
	AsioDriver  driver;
	/**
	 * Filled in start in driver channel index order, so inch.get(i) is always paired with inBuf[i]
	 * and ouch.get(i) with outBuf[i].
	 */
	List<AsioChannel> inch = null;
	List<AsioChannel> ouch = null;
	FloatAudioInput  input = null;
	FloatAudioOutput output = null;

	/**
	 * The next two fields are overwritten on each driver callback and reset to 0 by init and
	 * start.
	 */
	long sampleTime = 0;
	long samplePosition = 0;
	/**
	 * Set in start to the driver rate and used as a one-second mute threshold; with 48000 Hz,
	 * input stays silenced until samplePosition reaches 48000.
	 */
	int cachedSampleRate=0;
	float[][] inBuf;
	float[][] outBuf;

	boolean initialised = false;
	boolean started = false;
	boolean enableInput = false;
	boolean enableOutput = false;
	/**
	 * Atomic because pause/resume may be called from other threads while the driver callback reads
	 * the flag; the same object is also handed to output.getData.
	 */
	AtomicBoolean paused = new AtomicBoolean(false);

	private void debug(String s) {
		Logger.logDebug(
				s + " " +
						(initialised ? "initialised" : "not-initialised") + " " +
						(started ? "started" : "not-started") + " " +
						(enableInput ? "enableInput" : "not-enableInput") + " " +
						(enableOutput ? "enableOutput" : "not-enableOutput") +
						" sampletime:" + sampleTime +
						" samplePosition:"+ samplePosition +
								(config!=null ? " cfg:sampleRate:"+config.getSampleRate() :"" )
				);
	}

	@Override
	public synchronized void init() {
		if (DEBUG) debug("Init");
		// Sets the flag once the driver is loaded, so after a refusal a later call tries again.
		if (initialised) return;
		// The default config carries no driver name, so with no prior setConfig the check below
		// always throws.
		if (config==null) config = getDefaultConfig();
		String drv = config.getAudioDriver();
		if (drv == null) throw new RuntimeException("Design requires audio, but no audio device has been configured yet.");
		driver = AsioDriver.getDriver(drv);
		driver.addAsioDriverListener(this);
		initialised = true;

		// If the driver refuses the rate, the exception is swallowed before the read-back, so the
		// config keeps the requested rate rather than the driver's.
		try {
			driver.setSampleRate(config.getSampleRate());
			config.setSampleRate(driver.getSampleRate());
		} catch (Exception e) {
		}
		// Fresh lists on every init; start fills them, and stop clears them.
		inch = new ArrayList<AsioChannel>();
		ouch = new ArrayList<AsioChannel>();
		fireInitialisationChange();
		cachedSampleRate = 0;
		samplePosition=0;
		sampleTime=0;
	}

	@Override
	public synchronized void uninit() {
		if (DEBUG) debug("Uninit");
		// Detaches the listener and unloads the driver before dropping the reference.
		initialised = false;
		enableOutput = false;
		enableInput = false;
		if (driver != null) driver.removeAsioDriverListener(this);
		if (driver != null) driver.shutdownAndUnloadDriver();
		driver = null;
		fireInitialisationChange();
	}

	@Override
	public synchronized void start() {
		if (DEBUG) debug("Start");
		// started is set before the lazy init, so a second start call returns at once even if this
		// one is still in progress.
		if (started) return;
		started = true;
		if (!initialised) init();

		// The config's channel counts are overwritten with the driver's totals, so the loops below
		// open every channel the device has.
		config.setNumberOfInputChannels(driver.getNumChannelsInput());
		config.setNumberOfOutputChannels(driver.getNumChannelsOutput());

		for (int i = 0; i < getNumberOfInputChannels(); i++) {
			inch.add(driver.getChannelInput(i));
		}

		for (int i = 0; i < getNumberOfOutputChannels(); i++) {
			ouch.add(driver.getChannelOutput(i));
		}

		// Bit depth comes from the first output channel only, so this needs a device with at least
		// one output channel.
		config.setBitsPerSample(
				computeBitsPerSample(ouch.get(0).getSampleType())
		);

		// Input and output channels are merged so the driver creates all buffers in a single call.
		Set<AsioChannel> all = new HashSet<AsioChannel>();
		all.addAll(inch);
		all.addAll(ouch);
		driver.createBuffers(all);

		// Rate and preferred buffer size are read back after buffer creation, because the driver's
		// values, not the requested ones, size the arrays below.
		config.setSampleRate(driver.getSampleRate());
		config.setBufferSize(driver.getBufferPreferredSize());
		cachedSampleRate = (int)config.getSampleRate();
		samplePosition=0;
		sampleTime=0;

		inBuf = new float[inch.size()][config.getBufferSize()];
		outBuf = new float[ouch.size()][config.getBufferSize()];

		// Queue capacity is counted in frames and set to two buffers' worth, e.g. 2048 frames for
		// a 1024-sample buffer.
		input = new FloatAudioInput(2*config.getBufferSize());
		output = new FloatAudioOutput(2*config.getBufferSize());

		input.setNumberOfChannels(inch.size());
		output.setNumberOfChannels(ouch.size());

		Logger.log("Asio start: " + config);

		// The driver is started last because its callbacks use the buffers, scratch arrays and
		// queues created above.
		driver.start();
		fireRunningChange();
	}

	@Override
	public synchronized void stop() {
		if (DEBUG) debug("Stop");
		// The flags are reset and listeners notified even when no driver is loaded, so stop always
		// leaves the object not-initialised and not-running.
		if (driver != null) {
			try { input.close();			} catch (Exception e) {}
			try { output.close();		} catch (Exception e) {}
			try { inch.clear();		} catch (Exception e) {}
			try { ouch.clear();		} catch (Exception e) {}
			try {
				// The driver is only unloaded when the library reports it is still loaded; errors
				// from each cleanup step are ignored so the remaining steps still run.
				if (AsioDriver.isDriverLoaded())
					driver.shutdownAndUnloadDriver();
			} catch (Exception e) {}
			driver = null;
		}
		initialised = false;
		started = false;
		fireRunningChange();
		fireInitialisationChange();
	}

	@Override
	public void bufferSwitch(long currentSampleTime, long currentSamplePosition, Set<AsioChannel> activeChannels) {
		// Driver callback, called once per buffer; the position it stores here drives the mute
		// check below.
		sampleTime=currentSampleTime;
		samplePosition=currentSamplePosition;
		// input is silenced during the first second of playback
		boolean mute = samplePosition<cachedSampleRate;

		if (enableInput) {
			// Channels are read even when paused, so the driver buffers are drained, but the data
			// is only pushed to the input queue when not paused.
			for (int i = 0; i < inch.size(); i++) { inch.get(i).read(inBuf[i]); }
			if (mute) {for (int i = 0; i < inch.size(); i++) {Arrays.fill(inBuf[i],0);}}
			if (!paused.get()) input.pushData(inBuf);
		}

		if (enableOutput) {
			if (!paused.get()) {
				// getData fills outBuf from the output queue, one row per output channel, before
				// each row is written to its driver channel.
				output.getData(outBuf, paused);
				for (int i = 0; i < ouch.size(); i++) {
					ouch.get(i).write(outBuf[i]);
				}
			} else {
				// While paused, zeros are written to every channel so the device outputs silence
				// instead of repeating stale samples.
				for (int i = 0; i < ouch.size(); i++) {
					for (int j = 0; j < outBuf[i].length; j++) {
						outBuf[i][j] = 0;
					}
					ouch.get(i).write(outBuf[i]);
				}

			}
		}
	}

	@Override
	public String getName() {
		return "Asio";
	}

	@Override
	public List<String> getDrivers(DriverType type) {
		// The driver type is ignored; ASIO returns the same list of installed driver names for
		// input, output and both.
		return AsioDriver.getDriverNames();
	}

	/**
	 * Built-in defaults; no audio driver name is set, which is why init rejects a config taken
	 * from here unless a name is added first.
	 */
	@Override
	public AudioConfig getDefaultConfig() {
		AudioConfig cfg = new AudioConfig();
		cfg.setBufferSize(1024);
		cfg.setNumberOfInputChannels(2);
		cfg.setNumberOfOutputChannels(2);
		cfg.setSampleRate(44100);
		cfg.setBitsPerSample(16);
		cfg.setLatency(10);
		return cfg;
	}

	@Override
	public void setConfig(AudioConfig config) {
		this.config = config;
		// When the driver is already loaded, the new rate is pushed to it and the config is
		// overwritten with whatever rate the driver actually reports.
		if (initialised) {
			try {
    			driver.setSampleRate(config.getSampleRate());
			} catch (Throwable t) {
				if (driver != null && driver.getSampleRate() != config.getSampleRate())
					Logger.log("Sample rate refused by driver");
			}
			config.setSampleRate(driver.getSampleRate());
			Logger.log("Sample rate set to "+config.getSampleRate());
		}
	}

	@Override
	public double getSampleRate() {
		return getConfig().getSampleRate();
	}

	@Override
	public int getBufferSize() {
		return getConfig().getBufferSize();
	}

	@Override
	public long getSampleTime() {
		return sampleTime;
	}

	@Override
	public long getSamplePosition() {
		return samplePosition;
	}

	@Override
	public int getNumberOfInputChannels() {
		return getConfig().getNumberOfInputChannels();
	}

	@Override
	public int getNumberOfOutputChannels() {
		return getConfig().getNumberOfOutputChannels();
	}

	Set<DspContextListener> listeners = new HashSet<DspContextListener>();
	@Override
	public void addDspContextListener(DspContextListener dcl) { listeners.add(dcl); }
	@Override
	public void removeDspContextListener(DspContextListener dcl) { listeners.remove(dcl); }

	@Override
	public File promptForFile(boolean save, String startDir, Set<String> extensions) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Driver callback; updates the config and then notifies the DspContext listeners with this
	 * object as the context.
	 */
	public void sampleRateDidChange(double sampleRate) {
		config.setSampleRate(sampleRate);
		fireDspContextChange(this);
	}

	public void resetRequest() {
		// The driver is returned to its initialized state on a separate thread.
		new Thread("AsioAudioSystem-resetRequest") {
			public void run() {
				driver.returnToState( AsioDriverState.INITIALIZED );
			}
		}.start();
	}

	public void resyncRequest() {
	}

	public void bufferSizeChanged(int bufferSize) {
		config.setBufferSize(bufferSize);
	}

	/**
	 * Only the input latency is stored; the output latency argument is not kept.
	 */
	public void latenciesChanged(int inputLatency, int outputLatency) {
		config.setLatency(inputLatency);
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
	public AudioConfig getConfig() {
		if (config==null) config = getDefaultConfig();
		return config;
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
		// Loads the driver first, so this throws when no driver is configured; the returned list
		// is fixed and does not depend on the driver argument.
		init();
		double[] srs = new double[] {11025,22050,44100,48000,96000,192000};
		for (int i = 0; i < srs.length; i++) { ret.add(srs[i]); }
		return ret;
	}

	@Override
	public boolean isInitialised() {
		return initialised;
	}

	@Override
	public boolean isRunning() {
		return started;
	}

	@Override
	public boolean isConfigured() {
		return config!=null;
	}

	Set<AudioSystemListener> asListeners = new HashSet<AudioSystemListener>();
	@Override
	public void addAudioSystemListener(AudioSystemListener asl) {
		asListeners.add(asl);
	}
	@Override
	public void removeAudioSystemListener(AudioSystemListener asl) {
		asListeners.remove(asl);
	}
	private void fireConfigChange() {
		for (AudioSystemListener l : asListeners) {
			try {
				l.configurationStateChanged(this);
			} catch (Exception e) {
			}
		}
	}
	private void fireInitialisationChange() {
		for (AudioSystemListener l : asListeners) {
			try {
				l.initialisationStateChanged(this);
			} catch (Exception e) {
			}
		}
	}
	private void fireRunningChange() {
		for (AudioSystemListener l : asListeners) {
			try {
				l.runningStateChanged(this);
			} catch (Exception e) {
			}
		}
	}
	private void fireDspContextChange(AsioAudioSystem asioAudioSystem) {
		for (DspContextListener l : listeners) {
			try {
				l.contextChange(this);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void launchControlPanel() {
		// The driver must be loaded before its control panel can be opened, so init runs first and
		// does nothing if already initialised.
		init();
		driver.openControlPanel();
	}

	@Override
	public boolean hasControlPanel() {
		return true;
	}

	@Override
	public List<Float> getAvailableBufferSizes(String driver) {
		// No list of buffer sizes is offered; callers receive null.
		return null;
	}

	/**
	 * Maps the driver sample format to a bit depth, e.g. ASIOSTInt32LSB24 gives 24 and
	 * ASIOSTFloat32LSB gives 32; any format not listed falls back to 24.
	 */
	private int computeBitsPerSample(AsioSampleType sampleType) {
		switch (sampleType) {
			case ASIOSTDSDInt8LSB1:
			case ASIOSTDSDInt8MSB1:
			case ASIOSTDSDInt8NER8:
				return 8;
			case ASIOSTInt16LSB:
			case ASIOSTInt16MSB:
			case ASIOSTInt32LSB16:
			case ASIOSTInt32MSB16:
				return 16;
			case ASIOSTInt24LSB:
			case ASIOSTInt24MSB:
			case ASIOSTInt32LSB18:
			case ASIOSTInt32LSB20:
			case ASIOSTInt32LSB24:
			case ASIOSTInt32MSB18:
			case ASIOSTInt32MSB20:
			case ASIOSTInt32MSB24:
				return 24;
			case ASIOSTInt32LSB:
			case ASIOSTInt32MSB:
			case ASIOSTFloat32LSB:
			case ASIOSTFloat32MSB:
				return 32;
			case ASIOSTFloat64LSB:
			case ASIOSTFloat64MSB:
				return 64;
			default:
				return 24;
		}
	}

	@Override
	public void pause() {
		// Only flips the flag read by bufferSwitch; the driver keeps running and calling back, and
		// output is silenced.
		paused.set(true);
	}

	@Override
	public void resume() {
		paused.set(false);
	}

	ResourceContext rctx = null;
	@Override
	public ResourceContext getResourceContext() {
		// Created lazily on first use from the ResourceManager, supporting the Design and Run
		// stages and starting in Run; a context given to setResourceContext replaces it.
		if (this.rctx==null) {
			ResourceContextBase rctx = ResourceManager.getContext();
			EnumSet<ResourceContext.ExecutionStage>es = EnumSet.of(ResourceContext.ExecutionStage.Design, ResourceContext.ExecutionStage.Run);
			rctx.setSupportedStages(es);
			rctx.setCurrentStage(ResourceContext.ExecutionStage.Run);
			this.rctx = rctx;
		}
		return this.rctx;
	}

	@Override
	public void setResourceContext(ResourceContext ctx) {
		this.rctx = ctx;
	}

}
