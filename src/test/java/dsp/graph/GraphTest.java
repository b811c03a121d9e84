/*
 * Checks graph building and execution. Components run after the components that feed them, in the
 * same sample and in whatever order they were added. It also covers the built-in components'
 * arithmetic, control listeners and data collectors, rejected connections and duplicate names, and
 * nested graphs that export inputs, outputs and controls. Every graph must be initialised with the
 * Runner before execute.
 */
package dsp.graph;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.components.*;
import dsp.runner.Runner;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphTest {

	@Test
	void executesSourcesBeforeDrains() {
		Graph g = new ThreadSafeGraph("g");
		AmpCell amp = new AmpCell("amp");
		Passthrough pass = new Passthrough("pass");
		RangeController rc = new RangeController("rc");
		g.addComponent(amp);
		g.addComponent(pass);
		g.addComponent(rc);
		// Connections are made from the output back to the source, so the order of connecting
		// cannot decide the order of execution.
		g.connect(pass, "out", amp, "in");
		g.connect(rc, "out", pass, "in");
		rc.setControlValue("value", 0.75f);
		// a first value of 0 replaces the default 1, and listeners hear of it
		List<Float> changes = new ArrayList<>();
		((ControlPort) amp.getPort("gain")).addControlChangeListener(p -> changes.add(p.getValue()));
		// The listener hears both changes, even though the first one is to 0.
		amp.setControlValue("gain", 0);
		amp.setControlValue("gain", 2);
		assertEquals(List.of(0f, 2f), changes);
		List<Float> collected = new ArrayList<>();
		// The collector receives each value passed through pass's output junction.
		pass.getJunctionAtOutput(0).addDataCollector(collected::add);

		g.init(Runner.getInstance());
		g.execute();
		// 0.75 from rc times a gain of 2 = 1.5.
		assertEquals(1.5f, amp.getOutputValue("out"));
		assertEquals(List.of(0.75f), collected);

		// a component added to an initialised graph is initialised with it
		DelayLine delay = new DelayLine("delay");
		// Added after init, the delay is initialised with the graph and outputs 0 on its first
		// sample.
		g.addComponent(delay);
		g.connect(amp, "out", delay, "in");
		g.execute();
		assertEquals(0f, delay.getOutputValue("out"));

		// pass's input is already fed by rc, so a second source is refused.
		Exception e = assertThrows(RuntimeException.class, () -> g.connect(amp, "out", pass, "in"));
		assertEquals("Input port in already connected.", e.getMessage());
		// A second component named pass is refused.
		assertThrows(RuntimeException.class, () -> g.addComponent(new Passthrough("pass")));
	}

	@Test
	void builtInsCompute() {
		Graph g = new Graph("g");
		RangeController a = new RangeController("a");
		RangeController b = new RangeController("b");
		Adder add = new Adder("add");
		Multiplier mul = new Multiplier("mul");
		DelayLine delay = new DelayLine("delay");
		Oscillator osc = new Oscillator("osc");
		LFO lfo = new LFO("lfo");
		g.connect(a, "out", add, "in1");
		g.connect(b, "out", add, "in2");
		g.connect(a, "out", mul, "in1");
		g.connect(b, "out", mul, "in2");
		g.connect(add, "out", delay, "in");
		g.addComponent(osc);
		g.addComponent(lfo);
		a.setControlValue("value", 0.5f);
		b.setControlValue("value", 0.25f);
		// A delay of 2 samples, given in seconds.
		delay.setControlValue("time", 2 / (float) Runner.getInstance().getSampleRate());
		// A quarter of the sample rate means 4 samples per cycle, so the wave is 0, 1, 0 at phases
		// 0, π/2 and π.
		osc.setControlValue("frequency", (float) Runner.getInstance().getSampleRate() / 4);
		lfo.setControlValue("frequency", 1000);
		// The LFO clamps 1000 Hz down to its 20 Hz maximum.
		assertEquals(20f, ((ControlPort) lfo.getPort("frequency")).getValue());

		g.init(Runner.getInstance());
		float[] delayed = new float[3];
		float[] wave = new float[3];
		for (int i = 0; i < 3; i++) {
			g.execute();
			delayed[i] = delay.getOutputValue("out");
			wave[i] = osc.getOutputValue("out");
		}
		assertEquals(0.75f, add.getOutputValue("out"));
		// 0.5 + 0.25 = 0.75 and 0.5 × 0.25 = 0.125.
		assertEquals(0.125f, mul.getOutputValue("out"));
		// The adder's 0.75 comes out of the 2-sample delay on the third sample.
		assertArrayEquals(new float[] { 0, 0, 0.75f }, delayed);
		assertArrayEquals(new float[] { 0, 1, 0 }, wave, 1e-6f);
	}

	/**
	 * Adds members in the given order or in reverse, so the tests can show that insertion order
	 * does not decide execution order.
	 */
	static Graph graphOf(String name, boolean reversed, Component... members) {
		Graph g = new Graph(name);
		for (int i = 0; i < members.length; i++)
			g.addComponent(members[reversed ? members.length - 1 - i : i]);
		return g;
	}

	@Test
	void everySourceRunsBeforeItsDrainsInTheSameSample() {
		for (boolean reversed : new boolean[] { false, true }) {
			RangeController src = new RangeController("src");
			Passthrough p1 = new Passthrough("p1"), p2 = new Passthrough("p2"), tail = new Passthrough("tail"), tail2 = new Passthrough("tail2");
			Adder sum = new Adder("sum");
			Multiplier mul = new Multiplier("mul");
			Graph g = graphOf("g", reversed, src, p1, p2, sum, tail, mul, tail2);
			g.connect(src, "out", p1, "in");
			g.connect(src, "out", p2, "in");
			g.connect(p1, "out", sum, "in1");
			g.connect(p2, "out", sum, "in2");
			g.connect(sum, "out", tail, "in");
			g.connect(src, "out", mul, "in1");
			g.connect(src, "out", mul, "in2");
			g.connect(mul, "out", tail2, "in");
			src.setControlValue("value", 0.5f);
			g.init(Runner.getInstance());
			g.execute();
			// Both branches meet in a single execute: 0.5 + 0.5 = 1 and 0.5 × 0.5 = 0.25.
			assertEquals(1f, tail.getOutputValue("out"));
			assertEquals(0.25f, tail2.getOutputValue("out"));

			// a graph's exported output comes from a component inside it
			Graph[] nested = new Graph[2];
			for (int i = 0; i < 2; i++) {
				Passthrough pass = new Passthrough("pass");
				nested[i] = graphOf("g" + (i + 1), false, pass);
				nested[i].defineGraphInput(pass.getInputPort("in"));
				nested[i].defineGraphOutput(pass.getOutputPort("out"));
			}
			RangeController s2 = new RangeController("s2");
			Passthrough end = new Passthrough("end");
			// The outer graph is added in the opposite order to the inner one.
			Graph outer = graphOf("outer", !reversed, s2, nested[0], nested[1], end);
			outer.connect(s2.getOutputPort("out"), nested[0].getInputPort("in"));
			// One nested graph's exported output feeds the next one's exported input.
			outer.connect(nested[0].getOutputPort("out"), nested[1].getInputPort("in"));
			outer.connect(nested[1].getOutputPort("out"), end.getInputPort("in"));
			s2.setControlValue("value", 0.5f);
			outer.init(Runner.getInstance());
			outer.execute();
			assertEquals(0.5f, end.getOutputValue("out"));
		}
	}

	@Test
	void nestedGraphExportsPortsAndControls() throws Exception {
		Graph inner = new Graph("inner");
		Passthrough pass = new Passthrough("pass");
		AmpCell amp = new AmpCell("amp");
		inner.connect(pass, "out", amp, "in");
		InputPort gin = inner.defineGraphInput(pass.getInputPort("in"));
		OutputPort gout = inner.defineGraphOutput(amp.getOutputPort("out"));
		// Exporting amp's gain gives a graph control port whose limits are kept apart from amp's
		// own.
		GraphControlPort gain = (GraphControlPort) inner.defineGraphInput(amp.getInputPort("gain"));
		gain.setMaximumValue(1.5f);
		// The graph port's maximum of 1.5 clamps 3 before it reaches amp, while amp's own maximum
		// stays at 2.
		gain.setValue(3);
		assertEquals(1.5f, amp.getInputValue("gain"));
		assertEquals(2f, ((ControlPort) amp.getPort("gain")).getMaximumValue());
		gain.setStateNames(new ArrayList<>(List.of("low", "high")));
		assertEquals(List.of("low", "high"), ((ControlPort) amp.getPort("gain")).getStateNames());

		Graph outer = new Graph("outer");
		RangeController rc = new RangeController("rc");
		Passthrough sink = new Passthrough("sink");
		// The exported input is connected before inner is added to outer.
		outer.connect(rc.getOutputPort("out"), gin);
		outer.addComponent(inner);
		outer.connect(gout, sink.getInputPort("in"));
		rc.setControlValue("value", 0.5f);
		outer.init(dsp.runner.Runner.getInstance());
		outer.execute();
		// 0.5 × 1.5 = 0.75 through the exported input, gain and output.
		assertEquals(0.75f, sink.getOutputValue("out"));
		outer.disconnect(sink.getInputPort("in"), gout);
		// Disconnecting removes the junction from the exported output.
		assertNull(gout.getJunction());

		inner.hidePort((PortWrapper) gout);
		assertTrue(inner.isPortHidden((PortWrapper) gout));
		// A clone made with ports hidden leaves out the hidden output.
		assertTrue(inner.cloneWithPortsHidden().getDefinedGraphOutputs().isEmpty());
		inner.unhidePort((PortWrapper) gout);
		assertFalse(inner.isPortHidden((PortWrapper) gout));

		Oscillator osc = new Oscillator("osc");
		((ControlPort) osc.getPort("frequency")).setDisplayMode(ControlPort.DisplayMode.AUTOEXPORT);
		inner.addComponent(osc);
		inner.addAutoExportPorts(osc);
		// The second call adds nothing: the two controls are the exported gain and the
		// oscillator's frequency.
		inner.addAutoExportPorts(osc);
		assertEquals(2, inner.getDefinedGraphControls().size());
	}
}
