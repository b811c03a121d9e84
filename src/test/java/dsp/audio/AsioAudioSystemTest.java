/*
 * Drives ASIO through the first installed driver, assumed to loop output back to input. It checks
 * that init fails until a driver is configured and that uninit and stop unload the driver. It also
 * checks that a frame written to the output is read back unchanged on the input.
 */
package dsp.audio;

import static org.junit.jupiter.api.Assertions.*;

import com.synthbot.jasiohost.AsioDriver;

import dsp.Await;

import org.junit.jupiter.api.Test;

class AsioAudioSystemTest {

	@Test
	void outputComesBackOnInputThroughTheLoopbackDriver() throws Exception {
		AsioAudioSystem asio = new AsioAudioSystem();
		// init with no driver named fails, and the same instance is reused below.
		Exception e = assertThrows(RuntimeException.class, asio::init);
		assertEquals("Design requires audio, but no audio device has been configured yet.", e.getMessage());
		// once the driver is named, the same instance starts
		AudioConfig cfg = asio.getDefaultConfig();
		cfg.setAudioDriver(AsioDriver.getDriverNames().get(0));
		asio.setConfig(cfg);
		asio.init();
		asio.uninit();
		// uninit leaves no driver loaded.
		assertFalse(AsioDriver.isDriverLoaded());
		asio.setEnableInput(true);
		asio.setEnableOutput(true);
		asio.start();
		assertEquals(2, asio.getNumberOfOutputChannels());
		assertEquals(32, asio.getConfig().getBitsPerSample());

		// The feeder writes one frame at a time until stop closes the output, which lets join
		// return.
		Thread feeder = new Thread(() -> {
			while (!asio.getOutput().isClosed())
				asio.getOutput().write(new float[] { 0.5f, -0.25f });
		});
		feeder.start();
		float[] frame = new float[2];
		// input is muted for the first second of playback
		Await.until(() -> {
			while (asio.getInput().read(frame) == 1)
				if (frame[0] != 0)
					return true;
			return false;
		}, 10000);
		assertEquals(0.5f, frame[0]);
		assertEquals(-0.25f, frame[1]);

		asio.stop();
		// Only returns once stop has closed the output that the feeder loop checks.
		feeder.join();
		assertFalse(AsioDriver.isDriverLoaded());
		assertFalse(asio.isRunning());
	}
}
