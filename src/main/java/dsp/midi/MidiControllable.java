/*
 * Target of MIDI learn: stores or clears the learned controller and receives each controller
 * value.
 */
package dsp.midi;

public interface MidiControllable {

	void storeMidiControllerSettings(final String device, final int channel, final int controller);

	void clearMidiControllerSettings();

	void midiValueChanged(final int value);

}
