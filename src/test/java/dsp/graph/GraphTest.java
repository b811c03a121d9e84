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
		g.connect(pass, "out", amp, "in");
		g.connect(rc, "out", pass, "in");
		rc.setControlValue("value", 0.75f);
		amp.setControlValue("gain", 2);
		List<Float> collected = new ArrayList<>();
		pass.getJunctionAtOutput(0).addDataCollector(collected::add);

		g.init(Runner.getInstance());
		g.execute();
		assertEquals(1.5f, amp.getOutputValue("out"));
		assertEquals(List.of(0.75f), collected);

		// a component added to an initialised graph is initialised with it
		DelayLine delay = new DelayLine("delay");
		g.addComponent(delay);
		g.connect(amp, "out", delay, "in");
		g.execute();
		assertEquals(0f, delay.getOutputValue("out"));

		Exception e = assertThrows(RuntimeException.class, () -> g.connect(amp, "out", pass, "in"));
		assertEquals("Input port in already connected.", e.getMessage());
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
		delay.setControlValue("time", 2 / (float) Runner.getInstance().getSampleRate());
		osc.setControlValue("frequency", (float) Runner.getInstance().getSampleRate() / 4);
		lfo.setControlValue("frequency", 1000);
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
		assertEquals(0.125f, mul.getOutputValue("out"));
		assertArrayEquals(new float[] { 0, 0, 0.75f }, delayed);
		assertArrayEquals(new float[] { 0, 1, 0 }, wave, 1e-6f);
	}

	@Test
	void nestedGraphExportsPortsAndControls() throws Exception {
		Graph inner = new Graph("inner");
		Passthrough pass = new Passthrough("pass");
		AmpCell amp = new AmpCell("amp");
		inner.connect(pass, "out", amp, "in");
		InputPort gin = inner.defineGraphInput(pass.getInputPort("in"));
		OutputPort gout = inner.defineGraphOutput(amp.getOutputPort("out"));
		GraphControlPort gain = (GraphControlPort) inner.defineGraphInput(amp.getInputPort("gain"));
		gain.setMaximumValue(1.5f);
		gain.setValue(3);
		assertEquals(1.5f, amp.getInputValue("gain"));
		assertEquals(2f, ((ControlPort) amp.getPort("gain")).getMaximumValue());

		Graph outer = new Graph("outer");
		RangeController rc = new RangeController("rc");
		Passthrough sink = new Passthrough("sink");
		outer.connect(rc.getOutputPort("out"), gin);
		outer.addComponent(inner);
		outer.connect(gout, sink.getInputPort("in"));
		rc.setControlValue("value", 0.5f);
		outer.init(dsp.runner.Runner.getInstance());
		outer.execute();
		assertEquals(0.75f, sink.getOutputValue("out"));

		inner.hidePort((PortWrapper) gout);
		assertTrue(inner.isPortHidden((PortWrapper) gout));
		assertTrue(inner.cloneWithPortsHidden().getDefinedGraphOutputs().isEmpty());
		inner.unhidePort((PortWrapper) gout);
		assertFalse(inner.isPortHidden((PortWrapper) gout));

		Oscillator osc = new Oscillator("osc");
		((ControlPort) osc.getPort("frequency")).setDisplayMode(ControlPort.DisplayMode.AUTOEXPORT);
		inner.addComponent(osc);
		inner.addAutoExportPorts(osc);
		inner.addAutoExportPorts(osc);
		assertEquals(2, inner.getDefinedGraphControls().size());
	}
}
