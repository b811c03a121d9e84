package dsp.graph;

public class GraphOutputPort extends OutputPort implements PortWrapper {
	OutputPort wrappedPort;

	public GraphOutputPort(String name, Graph graph, OutputPort portToWrap) {
		super(name, graph);
		wrappedPort = portToWrap;
		wrappedPort.peer = this;
		setDescription(portToWrap.getDescription());
	}

	public final float getValue() {
		return wrappedPort.getValue();
	}

	public final void setValue(float value) {
		wrappedPort.setValue(value);
	}

	public final Junction getJunction() {
		if (wrappedPort == null)
			return null;
		// A junction set on the wrapper takes precedence over whatever the inner port is connected
		// to.
		if (junction != null)
			return junction;
		return wrappedPort.getJunction();
	}

	/**
	 * The inner port only adopts this junction when it has none or has this wrapper's, so an
	 * existing inner connection is kept.
	 */
	public void setJunction(Junction junction) {
		if (wrappedPort != null && (wrappedPort.getJunction() == null || wrappedPort.getJunction() == this.junction))
			wrappedPort.setJunction(junction);
		// This runs after the check above, so that check compares against the wrapper's previous
		// junction. Port.setJunction is not called, so the wrapper fires no change itself;
		// listeners added through it are registered on the inner port.
		this.junction = junction;
	}

	public void addPortConnectListener(PortConnectListener ccl) {
		wrappedPort.addPortConnectListener(ccl);
	}

	public void removePortConnectListener(PortConnectListener ccl) {
		wrappedPort.removePortConnectListener(ccl);
	}

	public OutputPort getWrappedPort() {
		return wrappedPort;
	}

	public Component getParentComponent() {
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
