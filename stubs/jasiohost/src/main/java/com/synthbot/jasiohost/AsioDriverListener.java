/*
 * Stand-in for JAsioHost (a Windows ASIO binding that no registry here serves): what a driver
 * tells its host.
 */
package com.synthbot.jasiohost;

import java.util.Set;

public interface AsioDriverListener {
	/**
	 * Called once per buffer period: inputs hold the period's samples, outputs are to be filled.
	 */
	void bufferSwitch(long sampleTime, long samplePosition, Set<AsioChannel> activeChannels);

	void sampleRateDidChange(double sampleRate);

	void resetRequest();

	void resyncRequest();

	void bufferSizeChanged(int bufferSize);

	void latenciesChanged(int inputLatency, int outputLatency);
}
