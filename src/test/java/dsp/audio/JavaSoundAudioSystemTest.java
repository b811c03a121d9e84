/*
 * Pushes frames through JavaSound's default device. It checks that the pump drains the output
 * queue, that input frames arrive, and that pause stops the pump while resume restarts it. It also
 * checks that stop uninitialises the system and closes the output.
 */
package dsp.audio;

import static org.junit.jupiter.api.Assertions.*;

import dsp.Await;

import org.junit.jupiter.api.Test;

class JavaSoundAudioSystemTest {

	@Test
	void movesFramesThroughTheNullDevice() throws Exception {
		JavaSoundAudioSystem js = new JavaSoundAudioSystem();
		assertEquals("default [default]", js.getConfig().getAudioDriverOutput());
		js.setEnableInput(true);
		js.init();
		js.start();
		assertTrue(js.isRunning());

		FloatAudioOutput out = js.getOutput();
		for (int i = 0; i < 1000; i++)
			out.write(new float[] { 0.5f, -0.5f });
		// the queue has been drained once the pump finds it empty
		Await.until(() -> out.getUnderruns() > 0, 10000);
		float[] frame = new float[2];
		Await.until(() -> js.getInput().read(frame) == 1, 10000);

		js.pause();
		// The wait lets the pump settle after pause; after that the underrun count must stay the
		// same for 300 ms.
		Thread.sleep(100);
		long underruns = out.getUnderruns();
		Thread.sleep(300);
		assertEquals(underruns, out.getUnderruns());
		js.resume();
		Await.until(() -> out.getUnderruns() > underruns, 10000);

		// stop also uninitialises the system and closes the output.
		js.stop();
		assertFalse(js.isRunning());
		assertFalse(js.isInitialised());
		assertTrue(out.isClosed());
	}
}
