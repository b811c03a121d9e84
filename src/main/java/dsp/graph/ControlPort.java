/*
 * Holds a bounded float control for a graph component. It reads from the connected junction when
 * there is one, and otherwise from a locally set value or the default. Every read and write passes
 * through limit, which clamps to the range and, for switches with state names, rounds to a state
 * index. Local changes notify listeners, and MIDI controller input is scaled onto the range and
 * sent through setValue. The MIDI binding is kept as a parent attribute and restored in
 * readAttributes.
 */
package dsp.graph;

import dsp.midi.MidiControllable;
import dsp.midi.MidiLearn;
import dsp.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlPort extends InputPort implements MidiControllable {
	public enum DisplayMode {
		POT, SWITCH, PROPERTY, PORT, AUTOEXPORT;
	}

	transient float value;
	transient float minimumValue = 0;
	transient float maximumValue = 1;
	transient float defaultValue;
	/**
	 * A value of -1 means there is no upper bound on a switch's state index; setStateNames sets it
	 * to the number of states.
	 */
	transient int steps = -1; // for replacing ranged values with buttons
	transient boolean valueInitialised = false;
	DisplayMode preferredDisplayMode = DisplayMode.POT;
	DisplayMode displayMode = DisplayMode.POT;
	ArrayList<String> stateNames;
	ArrayList<Object> stateIcons;
	private Set<DisplayMode> supportedDisplayModes;
	private transient Set<ControlChangeListener> controlListeners = new HashSet<ControlChangeListener>();
	private boolean warningPrinted;
	boolean forceExport = false;

	public ControlPort(String name, Component parent) {
		super(name, parent);
		control = true;
		supportedDisplayModes = new HashSet<DisplayMode>();
	}

	public float getValue() {
		if (junction != null) {
			// A connected junction always wins; its value is clamped and cached in value.
			value = limit(junction.getValue());
			return value;
		}
		// has not set number and no junction, return default
		if (!valueInitialised) {
			// The default is copied only on the first unconnected read, so a later setDefaultValue
			// does not change a value already read or set.
			value = defaultValue;
			valueInitialised = true;
		}
		return limit(value);
	}

	private final float limit(float v) {
		if (displayMode == DisplayMode.SWITCH && stateNames != null) {
			// quantize to step
			v = (int) (v + 0.5);
			// limit step
			if (v < 0) {
				v = 0;
			}
			// The highest allowed index is steps + minimumValue - 1: with minimum 0, maximum 5 and
			// three states, 2.7 rounds to 3 and becomes 2.
			if (steps > -1 && v >= steps + minimumValue) {
				v = steps + minimumValue - 1;
			}
		}
		if (v < minimumValue) {
			return minimumValue;
		} else if (v > maximumValue) {
			return maximumValue;
		} else {
			return v;
		}
	}

	public void setValue(float v) {
		// On a connected port every call is dropped, with a warning on the first.
		if (junction != null) {
			if (!warningPrinted)
				Logger.log("Warning: Setting value to ControlPort " + name + " which is already connected. Will not warn again for this component.");
			warningPrinted = true;
			return;
		}
		float newvalue = limit(v);
		// Listeners fire only on a change of the value in effect (the default until one is set),
		// but any call still stores the value, so the default no longer replaces it.
		boolean changed = (valueInitialised ? value : defaultValue) != newvalue;
		value = newvalue;
		valueInitialised = true;
		if (changed)
			fireControlChange();
	}

	public float getMinimumValue() {
		return minimumValue;
	}

	public void setMinimumValue(float minimumValue) {
		this.minimumValue = minimumValue;
		// The stored value is limited again so it stays inside the new range; setMaximumValue does
		// the same.
		this.value = limit(this.value);
	}

	public float getMaximumValue() {
		return maximumValue;
	}

	public void setMaximumValue(float maximumValue) {
		this.maximumValue = maximumValue;
		this.value = limit(this.value);
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public float getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	public DisplayMode getPreferredDisplayMode() {
		return preferredDisplayMode;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	public void setPreferredDisplayMode(DisplayMode preferredDisplayMode) {
		this.preferredDisplayMode = preferredDisplayMode;
		// Choosing a preferred mode also marks it as supported.
		supportedDisplayModes.add(preferredDisplayMode);
	}

	public ArrayList<String> getStateNames() {
		return stateNames;
	}

	public void setStateNames(List<String> stateNames) {
		// The list is copied, so later changes to the caller's list do not reach this port.
		this.stateNames = new ArrayList<String>(stateNames);
		// Steps is number of states to display, means stateNames.size
		setSteps(stateNames.size());
	}

	public ArrayList<Object> getStateIcons() {
		return stateIcons;
	}

	public void setStateIcons(ArrayList<Object> stateIcons) {
		this.stateIcons = stateIcons;
		setSteps(stateNames.size());
	}

	public boolean supportsDisplayMode(DisplayMode mode) {
		return supportedDisplayModes.contains(mode);
	}

	public void addDisplayMode(DisplayMode mode) {
		supportedDisplayModes.add(mode);
	}

	public Set<DisplayMode> getSupportedDisplayModes() {
		return supportedDisplayModes;
	}

	public void setSupportedDisplayModes(Set<DisplayMode> supportedDisplayModes) {
		this.supportedDisplayModes = supportedDisplayModes;
	}

	public boolean isValueInitialised() {
		return valueInitialised;
	}

	public void addControlChangeListener(ControlChangeListener ccl) {
		controlListeners.add(ccl);
	}

	public void removeControlChangeListener(ControlChangeListener ccl) {
		controlListeners.remove(ccl);
	}

	/**
	 * Listeners run on the caller's thread, in HashSet order, which is unspecified.
	 */
	void fireControlChange() {
		for (ControlChangeListener ccl : controlListeners) {
			ccl.valueChanged(this);
		}
	}

	public void storeMidiControllerSettings(String device, int channel, int controller) {
		// The binding is saved as "device,channel,controller" under midi-bind- plus the port name,
		// and readAttributes parses it back.
		parent.setAttribute("midi-bind-" + getName(), device + "," + channel + "," + controller);
	}

	public void clearMidiControllerSettings() {
		parent.removeAttribute("midi-bind-" + getName());
	}

	public void midiValueChanged(int value) {
		// This maps the 7-bit controller value 0..127 linearly onto the range: with minimum 20 and
		// maximum 100, an input of 64 gives about 60.31 before setValue limits it.
		double v = minimumValue + (value / 127.0) * (maximumValue - minimumValue);
		setValue((float) v);
	}

	public void readAttributes() {
		super.readAttributes();
		String attr = parent.getAttribute("midi-bind-" + getName());
		if (attr != null) {
			String[] split = attr.split(",");
			// An attribute that does not split into exactly three parts is skipped without a log
			// entry; a non-numeric channel or controller, or any exception from binding, is logged
			// instead.
			if (split.length == 3) {
				String device = split[0];
				try {
					int channel = Integer.parseInt(split[1]);
					int controller = Integer.parseInt(split[2]);
					MidiLearn.bind(device, channel, controller, this);
				} catch (Exception e) {
					Logger.log("Unable to restore midi binding for port " + getName());
				}
			}
		}
	}

	public boolean isForceExport() {
		// AUTOEXPORT mode counts as a forced export even when the flag is false.
		return forceExport || displayMode == DisplayMode.AUTOEXPORT;
	}

	public void setForceExport(boolean forceExport) {
		this.forceExport = forceExport;
	}

	public float getNormalisedValue() {
		return transform(value, minimumValue, maximumValue, 0, 1);
	}

	public static float transform(float val, float frommin, float frommax, float tomin, float tomax) {
		// This is a linear map between ranges; for example, val 3 taken from 2..6 onto 0..100
		// gives 0 + 1 * 100 / 4 = 25.
		return tomin + (val - frommin) * (tomax - tomin) / (frommax - frommin);
	}
}
