/*
 * Generates a sine by keeping a phase in cycles, from 0 up to but not including 1. Each execute()
 * outputs sin(2π·phase), then advances the phase by frequency over sample rate. init sets the
 * sample rate, so it must run before execute().
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.Generator;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * A sine wave, 20 to 20000 Hz, from -1 to 1.
 */
public class Oscillator extends Generator {
	ControlPort frequency;
	OutputPort out;
	double sampleRate;
	double phase;

	public Oscillator(String name) {
		this("Oscillator", name, 20, 20000, 440);
	}

	/**
	 * Lets subclasses such as LFO set their own frequency range and default.
	 */
	protected Oscillator(String typeName, String name, float minHz, float maxHz, float defaultHz) {
		super(typeName, name);
		frequency = defineControlPort("frequency");
		frequency.setMaximumValue(maxHz);
		frequency.setMinimumValue(minHz);
		frequency.setDefaultValue(defaultHz);
		out = defineOutputPort("out");
	}

	@Override
	public void init(DspContext ctx) {
		sampleRate = ctx.getSampleRate();
		// Resetting here makes each run start at phase 0, so the output begins at 0.
		phase = 0;
	}

	@Override
	public void execute() {
		out.setValue((float) Math.sin(2 * Math.PI * phase));
		// At 440 Hz and 44100 Hz the step is about 0.009977 cycles, and % 1 wraps the phase back
		// below 1.
		phase = (phase + frequency.getValue() / sampleRate) % 1;
	}

	/**
	 * Phase and sine as in execute(); the phase stays below 1 as one step is less than 1.
	 */
	@Override
	protected void addScripts(ComponentModel m) {
		m.setData(new Script("data", "double $phase;"));
		m.setInit(new Script("init", "$phase = 0;"));
		m.setExec(new Script("exec", "$out = #math:sin(6.283185307179586 * $phase); "
				+ "$phase = $phase + $frequency / (double)$sampleRate; if ($phase >= 1) $phase = $phase - 1;"));
	}
}
