package dsp.graph;

public class GraphInputPort extends InputPort implements PortWrapper {
	InputPort wrappedPort;

	public GraphInputPort(String name, Graph graph, InputPort portToWrap) {
		super(name, graph);
		wrappedPort = portToWrap;
		wrappedPort.peer = this;
		setDescription(portToWrap.getDescription());
	}

	/**
	 * The junction comes from the inner port, so connecting through the wrapper connects the inner
	 * port itself.
	 */
	public final Junction getJunction() {
		if (wrappedPort == null)
			return null;
		return wrappedPort.getJunction();
	}

	public void setJunction(Junction junction) {
		if (wrappedPort != null)
			wrappedPort.setJunction(junction);
	}

	/**
	 * The value is read through the inner port and its junction, not through this wrapper's own
	 * junction field.
	 */
	public final float getValue() {
		return wrappedPort.getValue();
	}

	public void addPortConnectListener(PortConnectListener ccl) {
		wrappedPort.addPortConnectListener(ccl);
	}

	public void removePortConnectListener(PortConnectListener ccl) {
		wrappedPort.removePortConnectListener(ccl);
	}

	public final InputPort getWrappedPort() {
		return wrappedPort;
	}

	public final Component getParentComponent() {
		return wrappedPort.getParent();
	}

	public final Port getTargetPort() {
		return wrappedPort;
	}

	public PortDataType<?> getDataType() {
		return wrappedPort.getDataType();
	}

	@Override
	public void unwrap() {
		if (wrappedPort != null)
			wrappedPort.peer = null;
	}
}
