package dsp.graph;

/**
 * Called with the port whose junction was just set or cleared.
 */
public interface PortConnectListener {
	public void connectionStateChanged(Port p);
}
