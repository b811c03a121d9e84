package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.ReadWriteFloatBuffer;

/**
 * Delays its input by the time control, in seconds from 0 to 1.
 */
public class DelayLine extends Component {
	InputPort in;
	ControlPort time;
	OutputPort out;
	ReadWriteFloatBuffer buffer;
	double sampleRate;

	public DelayLine(String name) {
		super("Delay", name);
		in = defineInputPort("in");
		time = defineControlPort("time");
		time.setDefaultValue(0.1f);
		out = defineOutputPort("out");
	}

	@Override
	public void init(DspContext ctx) {
		sampleRate = ctx.getSampleRate();
		// Holds the maximum delay plus the current sample. With a 1 s maximum at 44100 Hz that is
		// 44101 samples.
		buffer = new ReadWriteFloatBuffer((int) (time.getMaximumValue() * sampleRate) + 1);
	}

	@Override
	public void execute() {
		// The sample is appended before reading, so a delay of 0 outputs the current input.
		buffer.append(in.getValue());
		// get(1) is the sample just appended, so a delay of n samples reads n + 1
		out.setValue(buffer.get((int) Math.round(time.getValue() * sampleRate) + 1));
	}

	/**
	 * The same ring buffer in the script language, one second long as the time control's range.
	 */
	@Override
	protected void addScripts(ComponentModel m) {
		m.setData(new Script("data", "float[] $buf; int $len; int $pos;"));
		// $len is one second plus the current sample, as in init().
		m.setInit(new Script("init", "$len = (int)$sampleRate + 1; $buf = #makeFloat($len); $pos = 0;"));
		// Adding $len keeps the index non-negative, for example pos 3, delay 10, len 44101 gives
		// 44094.
		m.setExec(new Script("exec", "$buf[$pos] = $in; $out = $buf[($pos - (int)#math:round($time * $sampleRate) + $len) % $len]; "
				+ "$pos = ($pos + 1) % $len;"));
	}
}
