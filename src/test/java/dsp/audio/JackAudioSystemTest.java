package dsp.audio;

import static org.junit.jupiter.api.Assertions.*;

import dsp.Await;

import org.junit.jupiter.api.Test;

/**
 * Runs against the JACK server that test.sh starts (dummy back end, 44100 Hz, 256 frames).
 */
class JackAudioSystemTest {

	@Test
	void runsAgainstTheServer() throws Exception {
		JackAudioSystem jack = new JackAudioSystem();
		// Output only, so the client is started without input.
		jack.setEnableInput(false);
		jack.init();
		assertTrue(jack.isInitialised());
		// paused before the first process cycle, the client runs on writing silence
		jack.pause();
		jack.start();
		Await.until(jack::isRunning, 10000);
		assertEquals(44100, jack.getConfig().getSampleRate());
		assertEquals(256, jack.getConfig().getBufferSize());
		// The paused client keeps running process cycles for this time.
		Thread.sleep(300);

		jack.resume();
		FloatAudioOutput out = jack.getOutput();
		for (int i = 0; i < 300; i++)
			out.write(new float[] { 0.1f, 0.1f });
		// the process callback has taken every frame once it finds the queue empty
		Await.until(() -> out.getUnderruns() > 0, 10000);

		jack.pause();
		// Lets a cycle in progress finish before the count is read.
		Thread.sleep(100);
		long underruns = out.getUnderruns();
		Thread.sleep(300);
		// While paused, no frames are taken, so no underrun is counted.
		assertEquals(underruns, out.getUnderruns());
		jack.resume();
		Await.until(() -> out.getUnderruns() > underruns, 10000);

		// past its guard against repeated starts (cleared while stop() runs), a start from the
		// Active state is refused
		jack.started.set(false);
		assertThrows(IllegalStateException.class, jack::start);

		jack.stop();
		assertFalse(jack.isRunning());
		// stop leaves the client initialised until uninit.
		jack.uninit();
		assertFalse(jack.isInitialised());
	}
}
