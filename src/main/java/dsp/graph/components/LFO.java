package dsp.graph.components;

/**
 * A low frequency sine wave, 0.01 to 20 Hz, from -1 to 1.
 */
public class LFO extends Oscillator {

	public LFO(String name) {
		// The LFO runs from 0.01 to 20 Hz, starting at 1 Hz.
		super("LFO", name, 0.01f, 20, 1);
	}
}
