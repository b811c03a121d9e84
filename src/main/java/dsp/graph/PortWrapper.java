package dsp.graph;

public interface PortWrapper {

	Port getWrappedPort();
	public void unwrap();
}
