package dsp.midi;

import javax.sound.midi.Receiver;

/**
 * Receiver of MIDI messages.
 */
public interface MidiEventConsumer extends Receiver {

}
