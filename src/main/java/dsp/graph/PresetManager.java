package dsp.graph;

import dsp.util.Logger;
import dsp.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PresetManager {

	public static List<Preset> getPresets(Component component) {
		List<Preset> ret = new ArrayList<>();
		// Graphs are refused here; they go through the variant that takes a directory.
		if (component instanceof Graph) {
			Logger.log("Graph presets not supported.");
			return ret;
		}

		File store = getStore(component);
		if (store.exists()) {
			for (File f : store.listFiles()) {
				try {
					String name = f.getName();
					String content = Util.loadFile(f);
					Preset p = new Preset(name, component);
					p.read(content);
					ret.add(p);
				} catch (Exception e) {
					Logger.logDebug(e, "Can't load preset " + f);
				}
			}
		}

		return ret;
	}

	public static List<Preset> getPresets(File home, Graph c) {
		List<Preset> ret = new ArrayList<>();

		File store = getStore(home, c);
		if (store.exists()) {
			for (File f : store.listFiles()) {
				// Subdirectories in the graph store are skipped.
				if(f.isDirectory())
					continue;
				String name = f.getName();
				try {
					String content = Util.loadFile(f);
					Preset p = new Preset(name, c);
					p.read(content);
					ret.add(p);
				} catch (Exception e) {
					Logger.logDebug(e, "Can't load preset " + f);
				}
			}
		}

		return ret;
	}

	public static void deletePreset(String name, Component c) {
		// The delete result is ignored, so a missing file raises no error.
		new File(getStore(c), name).delete();
	}

	public static void deletePreset(String name, File projectHome, Graph c) {
		new File(getStore(projectHome, c), name).delete();
	}
	
	public static Preset addPreset(String name, Component c) throws Exception {
		Preset p = new Preset(name, c);
		p.readFrom(c);
		// The parent directories are created before saving.
		p.f.getParentFile().mkdirs();
		Util.saveFile(p.f, p.write());
		return p;
	}

	public static Preset addPreset(String name, File projectHome, Graph c) throws Exception {
		Preset p = new Preset(name, c, new File(getStore(projectHome, c), name));
		p.readFrom(c);
		p.f.getParentFile().mkdirs();
		Util.saveFile(p.f, p.write());
		return p;
	}

	/**
	 * The preset is saved to its existing file f after taking fresh values from the graph.
	 */
	public static void addPreset(Preset p, Graph c) throws Exception {
		p.readFrom(c);
		p.f.getParentFile().mkdirs();
		Util.saveFile(p.f, p.write());
	}

	static File getStore(Component component) {
		File home = dsp.System.getUserHome();
		File homelib = new File(home, "presets/");
		// For package dsp.module and type name "Osc" this is <user home>/presets/dsp.module/Osc,
		// where the dotted package name forms a single directory name.
		File store = new File(homelib, component.getClass().getPackageName() + "/" + component.getTypeName() + "/");
		store.mkdirs();
		return store;

	}
	/**
	 * The graph argument is not used; the given directory is itself the store.
	 */
	static File getStore(File store, Graph component) {
		store.mkdirs();
		return store;

	}

	/**
	 * Every preset file is reloaded on each call and searched by exact name; null means no match.
	 */
	public static Preset getPreset(String name, File presetHome, Graph graph) {
		List<Preset> presets = getPresets(presetHome, graph);
		for(Preset p : presets) {
			if(name.equals(p.getName()))
				return p;
		}
		return null;
	}
}
