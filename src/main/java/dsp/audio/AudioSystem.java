/*
 * Contract for an audio back end: its lifecycle (init, start, pause, resume, stop, uninit), its
 * AudioConfig, the float input and output queues it feeds, per-direction enable flags, the driver,
 * rate and buffer choices it offers, state listeners and an optional control panel.
 */
package dsp.audio;

import java.util.List;

public interface AudioSystem {

	/**
	 * Selects which drivers getDrivers lists.
	 */
	public static enum DriverType { INPUT, OUTPUT, BOTH };

	void init() throws Exception;
	boolean isInitialised();
	void uninit();

	void start();
	void pause();
	void resume();
	boolean isRunning();
	void stop();

	boolean isConfigured();

	String getName();
	List<String> getDrivers(DriverType type);
	AudioConfig getDefaultConfig();
	void setConfig(AudioConfig config);
	AudioConfig getConfig();

	FloatAudioInput getInput();
	FloatAudioOutput getOutput();

	void setEnableInput(boolean enable);
	void setEnableOutput(boolean enable);
	boolean isEnableInput();
	boolean isEnableOutput();

	public List<Double> getAvailableSampleRates(String driver);
	public List<Float> getAvailableBufferSizes(String driver);

	public void addAudioSystemListener(AudioSystemListener listener);
	public void removeAudioSystemListener(AudioSystemListener listener);

	public boolean hasControlPanel();
	public void launchControlPanel();
}
