/*
 * Each execute() copies the in value to out unchanged, and addScripts gives the same assignment in
 * the script language.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * Copies its input to its output.
 */
public class Passthrough extends Component {
	InputPort in;
	OutputPort out;

	public Passthrough(String name) {
		super("Passthrough", name);
		in = defineInputPort("in");
		out = defineOutputPort("out");
	}

	@Override
	public void init(DspContext ctx) {
	}

	@Override
	public void execute() {
		// Output equals input on the same call, so this component adds no delay.
		out.setValue(in.getValue());
	}

	@Override
	protected void addScripts(ComponentModel m) {
		m.setExec(new Script("exec", "$out = $in;"));
	}
}
