/*
 * Each execute() call writes the product of in1 and in2 to out; addScripts gives the same product
 * in the script language.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * Outputs the product of its two inputs.
 */
public class Multiplier extends Component {
	InputPort in1, in2;
	OutputPort out;

	public Multiplier(String name) {
		super("Multiplier", name);
		in1 = defineInputPort("in1");
		in2 = defineInputPort("in2");
		out = defineOutputPort("out");
	}

	@Override
	public void init(DspContext ctx) {
	}

	@Override
	public void execute() {
		// For example, 0.5 and -0.5 give -0.25; a zero on either input gives zero.
		out.setValue(in1.getValue() * in2.getValue());
	}

	@Override
	protected void addScripts(ComponentModel m) {
		m.setExec(new Script("exec", "$out = $in1 * $in2;"));
	}
}
