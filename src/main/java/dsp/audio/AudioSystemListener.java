/*
 * Callbacks sent after an audio system's configuration, initialisation or running state changes.
 */
package dsp.audio;

public interface AudioSystemListener {

	void configurationStateChanged(AudioSystem source);
	void initialisationStateChanged(AudioSystem source);
	void runningStateChanged(AudioSystem source);
}
