package dsp.graph;

import java.util.HashSet;
import java.util.Set;

public abstract class Port implements Exportable {

	public enum Type {
		INPUT, OUTPUT
	};

	String name;
	String description;
	transient String exportLabel;
	transient Type type;
	transient boolean control;
	transient Component parent;
	transient Junction junction;
	private transient Set<PortConnectListener> connectListeners = new HashSet<>();
	/**
	 * On an inner port, the wrapper classes set this to the wrapper that stands for it.
	 */
	protected Port peer;

	PortDataType<?> dataType;
	
	protected Port(String name, Type type, Component parent) {
		this.type = type;
		this.parent = parent;
		this.name = name;
	}

	public abstract float getValue();

	public boolean isOutput() {
		return type == Type.OUTPUT;
	}

	public boolean isInput() {
		return type == Type.INPUT;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Component getParent() {
		return parent;
	}

	public Component getParentComponent() {
		return parent;
	}

	public void setParent(Component parent) {
		this.parent = parent;
	}

	public boolean isControl() {
		return control;
	}

	protected void setControl(boolean control) {
		this.control = control;
	}

	public Junction getJunction() {
		return junction;
	}

	public void setJunction(Junction junction) {
		this.junction = junction;
		// Listeners fire on every call, including a null junction or the same junction again.
		fireChange();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addPortConnectListener(PortConnectListener ccl) {
		connectListeners.add(ccl);
	}

	public void removePortConnectListener(PortConnectListener ccl) {
		connectListeners.remove(ccl);
	}

	protected void fireChange() {
		for (PortConnectListener ccl : connectListeners)
			ccl.connectionStateChanged(this);
	}

	public void setExportLabel(String label) {
		exportLabel = label;
	}

	public String getExportLabel() {
		return exportLabel;
	}

	public String getExportLabelHierarchy() {
		// A parent hierarchy label "osc1" and an export label "freq" give "osc1_freq"; this needs
		// a non-null parent.
		return parent.getExportLabelHierarchy() + "_" + exportLabel;
	}

	public Port getPeer() {
		return peer;
	}

	/**
	 * Wrappers override this to point at the port they wrap.
	 */
	public Port getTargetPort() {
		return this;
	}

	public PortDataType<?> getDataType() {
		return dataType;
	}

	public void setDataType(PortDataType<?> dataType) {
		this.dataType = dataType;
	}

	public void readAttributes() {
	}

	@Override
	public boolean equals(Object o) {
		// The parent is compared by identity, and name must be non-null on this port or the check
		// throws.
		if (o instanceof Port) {
			Port p = (Port) o;
			if (!name.equals(p.name))
				return false;
			if (!type.equals(p.type))
				return false;
			if (control != p.control)
				return false;
			if (parent != p.parent)
				return false;
			return true;
		}
		return false;
	}
}
