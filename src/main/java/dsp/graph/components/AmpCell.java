/*
 * Each execute() call writes the input times the gain control to out, and addScripts states the
 * same product in the script language.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * Scales its input by the gain control, 0 to 2.
 */
public class AmpCell extends Component {
	InputPort in;
	ControlPort gain;
	OutputPort out;

	public AmpCell(String name) {
		super("Amp", name);
		in = defineInputPort("in");
		gain = defineControlPort("gain");
		// The gain ranges up to 2, and its default of 1 passes the input unchanged.
		gain.setMaximumValue(2);
		gain.setDefaultValue(1);
		out = defineOutputPort("out");
	}

	@Override
	public void init(DspContext ctx) {
	}

	@Override
	public void execute() {
		// For example, an input of 0.8 with gain 0.5 gives 0.4.
		out.setValue(in.getValue() * gain.getValue());
	}

	@Override
	protected void addScripts(ComponentModel m) {
		m.setExec(new Script("exec", "$out = $in * $gain;"));
	}
}
