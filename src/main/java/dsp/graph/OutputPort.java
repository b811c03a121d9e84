package dsp.graph;

/**
 * The value is transient, so serialising a port keeps no computed value.
 */
public class OutputPort extends Port {
	/**
	 * The value the component computed; its junction hands it to the drains.
	 */
	transient float value;

	public OutputPort(String name, Component parent) {
		super(name, Port.Type.OUTPUT, parent);
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
