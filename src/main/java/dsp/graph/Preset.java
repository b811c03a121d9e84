package dsp.graph;

import dsp.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Preset {
	String name;
	HashMap<String, String> controls = new HashMap<String, String>();
	HashMap<String, String> attrs = new HashMap<String, String>();
	Component c;
	File f;

	public Preset(String name, Component c) {
		this(name, c, new File(PresetManager.getStore(c), name));
	}

	Preset(String name, Component c, File f) {
		this.name = name;
		this.c = c;
		this.f = f;
	}

	public void readFrom(Component component) {
		controls.clear();
		attrs.clear();
		for (ControlPort port : component.getControlsOnly()) {
			// Controls shown as ports are left out of the snapshot.
			if (port.getDisplayMode() == ControlPort.DisplayMode.PORT)
				continue;
			// The float is stored in Java's decimal form, for example 0.5 becomes "0.5".
			controls.put(port.getName(), "" + port.getValue());
		}
	}

	public void apply(Component component) {
		for (ControlPort port : component.getControlsOnly()) {
			String v = controls.get(port.getName());
			// Controls missing from the preset keep their values; text that is not a number makes
			// Float.parseFloat throw.
			if (v != null) {
				port.setValue(Float.parseFloat(v));
			}
		}
	}

	/**
	 * For gain=0.5 and freq=440.0 this gives "gain=0.5,freq=440.0,", with a trailing comma and the
	 * order set by the HashMap.
	 */
	public String write() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : controls.entrySet()) {
			sb.append(p.getKey());
			sb.append('=');
			sb.append(p.getValue());
			sb.append(',');
		}
		return sb.toString();
	}

	/**
	 * The trailing comma gives no empty entry because split drops trailing empty strings; entries
	 * without exactly one '=' are skipped. The old map is replaced, not merged.
	 */
	public void read(String s) {
		controls = new HashMap<>();
		String[] entries = s.split(",");
		for (String e : entries) {
			String[] kv = e.split("=");
			if (kv.length == 2)
				controls.put(kv[0], kv[1]);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This reads the controls of the preset's own component c, and unlike readFrom it does not
	 * skip PORT-mode controls.
	 */
	public String getNormalisedValueString() {
		StringBuilder result = new StringBuilder();
		for (ControlPort port : c.getControlsOnly()) {
			String v = controls.get(port.getName());
			if (v != null) {
				float val = ControlPort.transform(Float.parseFloat(v), port.getMinimumValue(), port.getMaximumValue(), 0,
						1);
				result.append(val);
				result.append(",");
			}
		}
		String ret = result.toString();
		// The trailing comma is cut, so "0.5,0.2," becomes "0.5,0.2".
		if (ret.indexOf(',') != -1)
			ret = ret.substring(0, ret.lastIndexOf(','));
		return ret;
	}

	// The normalised values are placed at the index given by the translation
	// table, looked up by the capitalised control name.
	public String getNormalisedValueString(HashMap<String, Integer> controlTagTranslations) {
		StringBuilder result = new StringBuilder();
		// The array has one slot for each control, while count counts only non-PORT controls; only
		// the first count slots are printed, an unfilled slot prints as "null", and an index
		// outside the array throws.
		Float vals[] = new Float[c.getControlsOnly().size()];
		int count = 0;
		for (ControlPort port : c.getControlsOnly()) {
			if (port.getDisplayMode() == ControlPort.DisplayMode.PORT)
				continue;
			count++;
			String strTag = Util.capitaliseC(port.getName());
			Integer ido = controlTagTranslations.get(strTag);
			String v = controls.get(port.getName());
			if (v != null && ido != null) {
				int id = ido;
				float val = ControlPort.transform(Float.parseFloat(v), port.getMinimumValue(), port.getMaximumValue(), 0,
						1);
				vals[id] = val;
			}
		}
		for (int i = 0; i < count; i++) {
			result.append(vals[i]);
			if (i < count - 1)
				result.append(",");
		}
		return result.toString();
	}

}
