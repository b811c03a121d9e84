/*
 * Keeps one shared registry of audio back ends keyed by their getName value. The static
 * initializer creates the instance and registers ASIO (only on Windows), then JavaSound, then
 * Jack, each in its own try block so one failing back end does not stop the rest. The first system
 * registered becomes the active one unless setActiveAudioSystem changes it.
 */
package dsp.audio;

import dsp.util.OsCheck;

import java.util.HashMap;
import java.util.Set;

public class AudioManager {

	private static AudioManager instance = null;

	public static AudioManager getInstance() { return instance; }

	static {
		instance = new AudioManager();


		// A failing ASIO back end is skipped silently, which leaves JavaSound as the first
		// registered and therefore active system.
		if (dsp.System.getOperatingSystem()==OsCheck.OSType.Windows) {

			try {
				AsioAudioSystem aas = new AsioAudioSystem();
				AudioManager.getInstance().registerAudioSystem(aas);
			} catch (Exception e) {
			}
		}
		try {
			JavaSoundAudioSystem jsas = new JavaSoundAudioSystem();
			AudioManager.getInstance().registerAudioSystem(jsas);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JackAudioSystem jkas = new JackAudioSystem();
			AudioManager.getInstance().registerAudioSystem(jkas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	HashMap<String,AudioSystem> systems = new HashMap<String, AudioSystem>();
	String activeAudioSystem = null;

	public AudioSystem getAudioSystem(String name) {
		return systems.get(name);
	}

	public void registerAudioSystem(AudioSystem system) {
		// Registering a second system with the same name replaces the first, and the active name
		// stays unchanged.
		systems.put(system.getName(), system);
		if (activeAudioSystem==null) activeAudioSystem = system.getName();
	}

	public AudioSystem getActiveAudioSystem() {
		return systems.get(activeAudioSystem);
	}

	/**
	 * The name is not checked, so an unregistered name makes getActiveAudioSystem return null.
	 */
	public void setActiveAudioSystem(String activeAudioSystem) {
		this.activeAudioSystem = activeAudioSystem;
	}

	public Set<String> getAudioSystemNames() {
		return systems.keySet();
	}


}
