/*
 * Stand-in for JAsioHost (a Windows ASIO binding that no registry here serves). It offers one
 * software driver with two input and two output float channels, looping each output back to the
 * input of the same number; start() runs a thread that calls every listener's bufferSwitch once
 * per buffer period.
 */
package com.synthbot.jasiohost;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

public class AsioDriver {
	public static final String NAME = "Loopback ASIO";
	static AsioDriver loaded;

	double sampleRate = 44100;
	int bufferSize = 256;
	AsioChannel[] inputs = { new AsioChannel(), new AsioChannel() };
	AsioChannel[] outputs = { new AsioChannel(), new AsioChannel() };
	Set<AsioChannel> active = new HashSet<AsioChannel>();
	List<AsioDriverListener> listeners = new CopyOnWriteArrayList<AsioDriverListener>();
	volatile AsioDriverState state = AsioDriverState.INITIALIZED;
	Thread thread;

	public static List<String> getDriverNames() {
		return List.of(NAME);
	}

	/**
	 * Loads the named driver, or gives the one already loaded.
	 */
	public static synchronized AsioDriver getDriver(String name) {
		if (!NAME.equals(name))
			throw new IllegalArgumentException("No ASIO driver named " + name);
		if (loaded == null)
			loaded = new AsioDriver();
		return loaded;
	}

	public static synchronized boolean isDriverLoaded() {
		return loaded != null;
	}

	public void addAsioDriverListener(AsioDriverListener listener) {
		listeners.add(listener);
	}

	public void removeAsioDriverListener(AsioDriverListener listener) {
		listeners.remove(listener);
	}

	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public int getNumChannelsInput() {
		return inputs.length;
	}

	public int getNumChannelsOutput() {
		return outputs.length;
	}

	public AsioChannel getChannelInput(int index) {
		return inputs[index];
	}

	public AsioChannel getChannelOutput(int index) {
		return outputs[index];
	}

	public int getBufferPreferredSize() {
		return bufferSize;
	}

	public synchronized void createBuffers(Set<AsioChannel> channels) {
		for (int i = 0; i < inputs.length; i++) {
			float[] shared = new float[bufferSize];
			inputs[i].buffer = shared;
			outputs[i].buffer = shared;
		}
		active = new HashSet<AsioChannel>(channels);
		state = AsioDriverState.PREPARED;
	}

	public synchronized void start() {
		state = AsioDriverState.RUNNING;
		thread = new Thread("ASIO stand-in") {
			public void run() {
				long period = (long) (1e9 * bufferSize / sampleRate);
				long position = 0;
				long next = System.nanoTime();
				while (state == AsioDriverState.RUNNING) {
					for (AsioDriverListener l : listeners)
						l.bufferSwitch(System.nanoTime(), position, active);
					position += bufferSize;
					next += period;
					LockSupport.parkNanos(next - System.nanoTime());
				}
			}
		};
		thread.start();
	}

	/**
	 * Only a return to INITIALIZED is offered: the thread stops and the buffers are dropped.
	 */
	public void returnToState(AsioDriverState target) {
		state = target;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		active = new HashSet<AsioChannel>();
	}

	public void shutdownAndUnloadDriver() {
		returnToState(AsioDriverState.INITIALIZED);
		listeners.clear();
		synchronized (AsioDriver.class) {
			loaded = null;
		}
	}

	/**
	 * The software driver has no control panel.
	 */
	public void openControlPanel() {
	}
}
