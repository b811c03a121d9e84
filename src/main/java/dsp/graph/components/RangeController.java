package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;

/**
 * Puts the value of its control, within the range the control allows, on its output. A bench
 * component by default.
 */
public class RangeController extends Component {
	ControlPort value;
	OutputPort out;

	public RangeController(String name) {
		super("RangeController", name);
		value = defineControlPort("value");
		out = defineOutputPort("out");
		setBenchComponent(true);
	}

	@Override
	public void init(DspContext ctx) {
	}

	@Override
	public void execute() {
		// There is no input port; only the control sets the value, for example 0.5 puts 0.5 on the
		// output.
		out.setValue(value.getValue());
	}
}
