/*
 * Drives the Runner singleton through its play states on a model holding one LFO. Start runs until
 * more than 1000 samples have passed and the LFO output is nonzero. Pause must hold the sample
 * position, step must advance it by exactly one, and resume must carry on. Stop must end the run
 * and call the listener's notifyRunEnded.
 */
package dsp.runner;

import static org.junit.jupiter.api.Assertions.*;

import dsp.Await;
import dsp.graph.components.LFO;
import dsp.model.SchematicModel;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RunnerTest {

	@Test
	void startPauseStepResumeStop() throws Exception {
		SchematicModel model = new SchematicModel();
		LFO lfo = new LFO("lfo");
		model.addComponent(lfo);
		AtomicInteger ended = new AtomicInteger();
		Runner.setListener(new RunnerListener() {
			public void notifyRunEnded() {
				ended.incrementAndGet();
			}

			public void notifyPlayStateChange() {
			}
		});
		Runner runner = Runner.getInstance();
		runner.setModel(model);

		Runner.start();
		Await.until(() -> runner.getSamplePosition() > 1000 && lfo.getOutputValue("out") != 0, 10000);
		assertTrue(Runner.isRunning());

		Runner.pause();
		assertTrue(Runner.isPaused());
		// The position is read only after a settling pause, then compared again 200 ms later.
		Thread.sleep(100);
		long position = runner.getSamplePosition();
		Thread.sleep(200);
		assertEquals(position, runner.getSamplePosition());
		Runner.step();
		// Step must move the paused position by exactly one sample.
		Await.until(() -> runner.getSamplePosition() == position + 1, 10000);

		Runner.resume();
		Await.until(() -> runner.getSamplePosition() > position + 1000, 10000);

		Runner.stop();
		assertFalse(Runner.isRunning());
		Await.until(() -> ended.get() > 0, 10000);
		// The listener is set through a static call, so it is cleared to keep it from outliving
		// this test.
		Runner.setListener(null);
	}
}
