/*
 * Runs the helper's main method in a new JVM and compares its printed device list with the fixed
 * listing expected from the test machine's default device.
 */
package dsp.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class JavaSoundAudioIoHelperTest {

	@Test
	void listsTheDevicesFromTheCommandLine() throws Exception {
		// The directory or jar the helper class was loaded from becomes the child's class path.
		String classes = new File(JavaSoundAudioIoHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Error output is merged so any stack trace shows up in the compared text.
		Process p = new ProcessBuilder(java, "-cp", classes, JavaSoundAudioIoHelper.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		String device = "  default [default]\n    sr: [8000.0, 11025.0, 22050.0, 44100.0, 48000.0, 96000.0, 192000.0]\n    bits: [8, 16, 24, 32]\n";
		assertEquals("Inputs\n" + device + "Outputs\n" + device, out);
	}
}
