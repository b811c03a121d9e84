package dsp.graph;

public class InputPort extends Port {
	public InputPort(String name, Component parent) {
		super(name, Port.Type.INPUT, parent);
	}

	/**
	 * An unconnected input reads as 0.
	 */
	public float getValue() {
		if (junction == null)
			return 0.0f;

		return junction.getValue();
	}
}
