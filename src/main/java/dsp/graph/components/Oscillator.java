package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.Generator;
import dsp.graph.OutputPort;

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
		phase = 0;
	}

	@Override
	public void execute() {
		out.setValue((float) Math.sin(2 * Math.PI * phase));
		phase = (phase + frequency.getValue() / sampleRate) % 1;
	}
}
