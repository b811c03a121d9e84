/*
 * Checks the sound-making helpers against worked numbers: the sample-by-sample Adsr envelope, the
 * closed-form LADSR.adsr envelope, note frequencies and chord intervals, and three float buffers.
 * The buffers are a block buffer that hands full blocks to a listener, its thread-safe form fed by
 * four threads at once, and a ring buffer read back from its newest value.
 */
package dsp;

import static org.junit.jupiter.api.Assertions.*;

import dsp.math.Adsr;
import dsp.math.LADSR;
import dsp.util.FastFloatBuffer;
import dsp.util.ReadWriteFloatBuffer;
import dsp.util.ThreadSafeFastFloatBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MusicTest {

	/**
	 * Returns the value of the last process() call, so zero samples gives 0.
	 */
	static double run(Adsr env, int samples) {
		double out = 0;
		for (int i = 0; i < samples; i++)
			out = env.process();
		return out;
	}

	@Test
	void envelopesGiveTheirStages() {
		// 1000 Hz: attack, decay and release of 0.1 s take about 100 samples each
		Adsr env = new Adsr();
		env.setSampleRate(1000);
		env.setSustainLevel(0.5);
		assertEquals(0, env.process());
		env.keyStateChange(true);
		// Halfway through the 100-sample attack the level is 1.3 × (1 − √(0.3/1.3)), about 0.675,
		// so the curve is not a straight line.
		assertEquals(1.3 * (1 - Math.sqrt(0.3 / 1.3)), run(env, 50), 0.01);
		assertEquals(1.0, run(env, 50), 1e-6);
		// 111 more samples cover the roughly 100-sample decay, which ends exactly on the 0.5
		// sustain.
		assertEquals(0.5, run(env, 111), 1e-9);
		assertEquals(0.5, run(env, 500), 1e-9);
		env.keyStateChange(false);
		// Release starts from the 0.5 sustain, falls within 50 samples and is fully silent 60
		// samples later.
		assertTrue(run(env, 50) < 0.5);
		assertEquals(0, run(env, 60), 1e-9);

		// attack 0.3 s (linear), decay toward 0.5, release scaling the level by e every 0.3 s
		assertEquals(0.5f, LADSR.adsr(150, -1, 1, 1, 0, 0.5f, 1, 1000), 1e-4f);
		assertEquals(1f, LADSR.adsr(300, -1, 1, 1, 0, 0.5f, 1, 1000), 1e-4f);
		// Sample 600 is 0.3 s past the peak at 300, one time constant, so the gap above 0.5
		// shrinks from 0.5 to 0.5/e.
		assertEquals(0.5f + 0.5f * (float) Math.exp(-1), LADSR.adsr(600, -1, 1, 1, 0, 0.5f, 1, 1000), 1e-4f);
		assertEquals(0.5f, LADSR.adsr(10000, -1, 1, 1, 0, 0.5f, 1, 1000), 1e-4f);
		// 300 released samples is one 0.3 s time constant, so the 0.5 sustain falls to 0.5/e.
		assertEquals(0.5f * (float) Math.exp(-1), LADSR.adsr(10000, 300, 1, 1, 0, 0.5f, 1, 1000), 1e-4f);
		// A negative first argument gives silence.
		assertEquals(0f, LADSR.adsr(-1, -1, 1, 1, 0, 0.5f, 1, 1000));
		// released during attack and during decay: the level then, scaled by e every 0.3 s
		assertEquals(0.5f * (float) Math.exp(-1 / 3.0), LADSR.adsr(130, 100, 0.2f, 0.5f, 0, 0.4f, 1, 1000), 1e-4f);
		// 150 released samples scale by e^(-0.5), about 0.607, so the level reached in decay was
		// about 0.621.
		assertEquals(0.3765f, LADSR.adsr(360, 150, 0.2f, 0.5f, 0, 0.4f, 1, 1000), 1e-4f);
	}

	@Test
	void notesAndChords() {
		assertEquals(440, Note.A.frequency(4));
		// Four octaves below A4: 440 / 16 = 27.5.
		assertEquals(27.5, Note.A.frequency(0));
		// Index 14 wraps round the 12 semitones to 2, which is D.
		assertEquals(Note.D, Note.fromInt(14));
		assertEquals(Note.B, Note.fromIntWhite(6));
		// White-key index 7 wraps past B back to C.
		assertEquals(Note.C, Note.fromIntWhite(7));
		assertNull(Note.fromIntBlack(2));
		List<Note> cMinor = new ArrayList<>();
		// Each chord entry is a semitone offset from the root, so a minor chord on C (0, 3, 7)
		// gives C, D#, G.
		for (int n : Chord.Minor.getNotes())
			cMinor.add(Note.fromInt(Note.C.ordinal() + n));
		assertEquals(List.of(Note.C, Note.Ds, Note.G), cMinor);
		List<Note> c7 = new ArrayList<>();
		for (int n : Chord.Major7.getNotes())
			c7.add(Note.fromInt(Note.C.ordinal() + n));
		assertEquals(List.of(Note.C, Note.E, Note.G, Note.As), c7);
		assertEquals(10, Chord.Minor7.getNotes()[3]);
	}

	@Test
	void floatBuffers() throws Exception {
		List<String> ready = new ArrayList<>();
		// Id 7 and blocks of 3 samples: the listener receives the id and each finished block.
		FastFloatBuffer fast = new FastFloatBuffer(7, 3);
		fast.setListener((id, b) -> ready.add(id + Arrays.toString(b)));
		// The third append fills the first block and sends it; the fourth starts the next one.
		for (int i = 1; i <= 4; i++)
			fast.append(i);
		// shrinking to what is already written makes a full block
		fast.resize(1);
		// zero() after the resize sends a one-sample block of silence.
		fast.zero();
		assertEquals(List.of("7[1.0, 2.0, 3.0]", "7[4.0]", "7[0.0]"), ready);

		// 4 threads × 1000 appends = 4000 samples in blocks of 100, so a lost or duplicated append
		// changes the block count or a block's sum.
		ThreadSafeFastFloatBuffer shared = new ThreadSafeFastFloatBuffer(1, 100);
		List<Float> sums = new ArrayList<>();
		shared.setListener((id, b) -> {
			float sum = 0;
			for (float f : b)
				sum += f;
			sums.add(sum);
		});
		Thread[] writers = new Thread[4];
		for (int t = 0; t < writers.length; t++) {
			writers[t] = new Thread(() -> {
				for (int i = 0; i < 1000; i++)
					shared.append(1);
			});
			writers[t].start();
		}
		// The listener runs on the writer threads, so sums is only read after every writer has
		// been joined.
		for (Thread t : writers)
			t.join();
		assertEquals(40, sums.size());
		assertTrue(sums.stream().allMatch(s -> s == 100));

		// With room for 3 values, the fourth append overwrites the 1.
		ReadWriteFloatBuffer ring = new ReadWriteFloatBuffer(3);
		for (int i = 1; i <= 4; i++)
			ring.append(i);
		// get counts back from the newest value: 1 is the 4 just written, and 3 is the oldest
		// kept, the 2.
		assertEquals(4, ring.get(1));
		assertEquals(2, ring.get(3));
	}
}
