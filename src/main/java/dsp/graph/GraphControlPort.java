/*
 * Presents an inner ControlPort as a port of a Graph. Value reads, junction, steps, state names
 * and icons, supported display modes, change listeners and the export flag are all passed to the
 * wrapped port, while the display mode, preferred display mode and minimum, maximum and default
 * values can be overridden on the wrapper alone. The constructor makes the wrapper the inner
 * port's peer and unwrap clears that link, so code holding the inner port can find its wrapper.
 * setValue clamps against the override bounds before handing the value on.
 */
package dsp.graph;

import java.util.ArrayList;
import java.util.Set;

public class GraphControlPort extends ControlPort implements PortWrapper {
	/**
	 * The inner port; it is set only in the constructor, though the junction methods still guard
	 * against it being null.
	 */
	ControlPort wrappedPort;

	/**
	 * Each override field uses null to mean "no override, ask the wrapped port".
	 */
	ControlPort.DisplayMode overrideDisplayMode = null;
	ControlPort.DisplayMode overridePreferredDisplayMode = null;
	Float overrideMinimumValue = null;
	Float overrideMaximumValue = null;
	Float overrideDefaultValue = null;

	public GraphControlPort(String name, Graph graph, ControlPort portToWrap) {
		super(name, graph);
		wrappedPort = portToWrap;
		// With the peer set, Junction.disconnect can remove both the wrapper and the inner port
		// from its drains, whichever of the two was connected.
		wrappedPort.peer = this;
		// The description is copied once, so later changes on the inner port are not mirrored
		// here.
		setDescription(portToWrap.getDescription());
	}

	public final float getValue() {
		return wrappedPort.getValue();
	}

	public final void setValue(float v) {
		// Only the override bounds are applied here; with override minimum 0 and maximum 1, a
		// value of 1.5 becomes 1 and -2 becomes 0 before it reaches the inner port.
		if (overrideMinimumValue != null && v < overrideMinimumValue)
			v = overrideMinimumValue;
		if (overrideMaximumValue != null && v > overrideMaximumValue)
			v = overrideMaximumValue;
		wrappedPort.setValue(v);
	}

	public final Junction getJunction() {
		if (wrappedPort == null)
			return null;
		return wrappedPort.getJunction();
	}

	public void setJunction(Junction junction) {
		if (wrappedPort != null)
			wrappedPort.setJunction(junction);
	}

	public final float getMinimumValue() {
		if (overrideMinimumValue != null)
			return overrideMinimumValue;
		return wrappedPort.getMinimumValue();
	}

	/**
	 * Only the override is stored; the inner port's own minimum stays as it was. Passing null to
	 * setOverrideMinimumValue is the way to drop the override again.
	 */
	public final void setMinimumValue(float minimumValue) {
		overrideMinimumValue = minimumValue;
	}

	public final float getMaximumValue() {
		if (overrideMaximumValue != null)
			return overrideMaximumValue;
		return wrappedPort.getMaximumValue();
	}

	public void setMaximumValue(float maximumValue) {
		overrideMaximumValue = maximumValue;
	}

	public final float getDefaultValue() {
		if (overrideDefaultValue != null)
			return overrideDefaultValue;
		return wrappedPort.getDefaultValue();
	}

	public void setDefaultValue(float defaultValue) {
		overrideDefaultValue = defaultValue;
	}

	public final int getSteps() {
		return wrappedPort.getSteps();
	}

	public void setSteps(int steps) {
		wrappedPort.setSteps(steps);
	}

	public ArrayList<String> getStateNames() {
		return wrappedPort.getStateNames();
	}

	public void setStateNames(ArrayList<String> stateNames) {
		wrappedPort.setStateNames(stateNames);
	}

	public ArrayList<Object> getStateIcons() {
		return wrappedPort.getStateIcons();
	}

	public void setStateIcons(ArrayList<Object> stateIcons) {
		wrappedPort.setStateIcons(stateIcons);
	}

	public boolean supportsDisplayMode(DisplayMode mode) {
		return wrappedPort.supportsDisplayMode(mode);
	}

	public void addDisplayMode(DisplayMode mode) {
		wrappedPort.addDisplayMode(mode);
	}

	public Set<DisplayMode> getSupportedDisplayModes() {
		return wrappedPort.getSupportedDisplayModes();
	}

	public void setSupportedDisplayModes(Set<DisplayMode> supportedDisplayModes) {
		wrappedPort.setSupportedDisplayModes(supportedDisplayModes);
	}

	public boolean isValueInitialised() {
		return wrappedPort.isValueInitialised();
	}

	/**
	 * The override wins when set; otherwise the inner port's current mode is returned.
	 */
	public DisplayMode getDisplayMode() {
		if (overrideDisplayMode != null)
			return overrideDisplayMode;
		return wrappedPort.getDisplayMode();
	}

	public void setDisplayMode(DisplayMode displayMode) {
		overrideDisplayMode = displayMode;
	}

	public DisplayMode getPreferredDisplayMode() {
		if (overridePreferredDisplayMode != null)
			return overridePreferredDisplayMode;
		return wrappedPort.getPreferredDisplayMode();
	}

	public void setPreferredDisplayMode(DisplayMode preferredDisplayMode) {
		overridePreferredDisplayMode = preferredDisplayMode;
	}

	public void addControlChangeListener(ControlChangeListener ccl) {
		wrappedPort.addControlChangeListener(ccl);
	}

	public DisplayMode getOverrideDisplayMode() {
		return overrideDisplayMode;
	}

	public void setOverrideDisplayMode(DisplayMode overrideDisplayMode) {
		this.overrideDisplayMode = overrideDisplayMode;
	}

	public DisplayMode getOverridePreferredDisplayMode() {
		return overridePreferredDisplayMode;
	}

	public void setOverridePreferredDisplayMode(DisplayMode overridePreferredDisplayMode) {
		this.overridePreferredDisplayMode = overridePreferredDisplayMode;
	}

	public Float getOverrideMinimumValue() {
		return overrideMinimumValue;
	}

	/**
	 * A null argument removes the override, so getMinimumValue and setValue fall back to the inner
	 * port.
	 */
	public void setOverrideMinimumValue(Float overrideMinimumValue) {
		this.overrideMinimumValue = overrideMinimumValue;
	}

	public Float getOverrideMaximumValue() {
		return overrideMaximumValue;
	}

	public void setOverrideMaximumValue(Float overrideMaximumValue) {
		this.overrideMaximumValue = overrideMaximumValue;
	}

	public Float getOverrideDefaultValue() {
		return overrideDefaultValue;
	}

	public void setOverrideDefaultValue(Float overrideDefaultValue) {
		this.overrideDefaultValue = overrideDefaultValue;
	}

	public void removeControlChangeListener(ControlChangeListener ccl) {
		wrappedPort.removeControlChangeListener(ccl);
	}

	/**
	 * getWrappedPort and getTargetPort both return the inner port.
	 */
	@Override
	public Port getWrappedPort() {
		return wrappedPort;
	}

	/**
	 * The parent is the inner port's component, not the graph handed to the superclass
	 * constructor.
	 */
	@Override
	public Component getParentComponent() {
		return wrappedPort.getParent();
	}

	@Override
	public Port getTargetPort() {
		return wrappedPort;
	}

	/**
	 * Only the peer link is cleared; wrappedPort still refers to the inner port, so forwarding
	 * calls keep working.
	 */
	@Override
	public void unwrap() {
		if (wrappedPort != null)
			wrappedPort.peer = null;
	}

	public boolean isForceExport() {
		return wrappedPort.isForceExport();
	}

	public void setForceExport(boolean forceExport) {
		wrappedPort.setForceExport(forceExport);
	}
}
