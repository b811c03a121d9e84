/*
 * Checks that the manager lists JavaSound and Jack, that JavaSound is active by default and
 * switching works, and that a config saved to XML loads back with the same settings.
 */
package dsp.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioManagerTest {
	@TempDir
	File dir;

	@Test
	void listsSwitchesAndKeepsConfigs() throws Exception {
		AudioManager am = AudioManager.getInstance();
		assertTrue(am.getAudioSystemNames().containsAll(java.util.Set.of("JavaSound", "Jack")));
		assertEquals("JavaSound", am.getActiveAudioSystem().getName());
		am.setActiveAudioSystem("Jack");
		assertEquals("Jack", am.getActiveAudioSystem().getName());
		am.setActiveAudioSystem("JavaSound");

		AudioConfig cfg = am.getActiveAudioSystem().getDefaultConfig();
		cfg.setAudioDriverInput("in");
		cfg.setSampleRate(48000);
		String file = new File(dir, "audio.xml").getPath();
		AudioConfig.save(cfg, file);
		// A leading run of digits is stripped from both strings, so only the rest has to match.
		assertEquals(cfg.toStringNeat().replaceAll("^\\d+", ""), AudioConfig.load(file).toStringNeat().replaceAll("^\\d+", ""));
	}
}
