package dsp.midi;

import javax.sound.midi.MidiMessage;

/**
 * Source of MIDI messages.
 */
public interface MidiEventProducer {
	/**
	 * Hands out a MidiMessage; no timing or null contract is set here.
	 */
	public MidiMessage getMessage();
}//interface
