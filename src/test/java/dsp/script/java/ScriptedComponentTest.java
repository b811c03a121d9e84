/*
 * Checks the Java scripting path. An XML component is defined through ScriptedJavaComponentFactory
 * and registered in the library as package, name and "ScriptedComponent". It is then manufactured,
 * run in a graph, saved and reloaded, and its model is round-tripped through XML and a backup
 * string. Two tests turn a whole graph into one Java class with JavaTranslator and JavaCompiler,
 * and the compiled component must match the interpreted graph. The last test checks that a compile
 * error in exec reaches Progress listeners. Each test starts with the library file in a fresh temp
 * folder.
 */
package dsp.script.java;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.*;
import dsp.graph.components.*;
import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.runner.Runner;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.Progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptedComponentTest {

	/**
	 * %s is the component name. out = in * (gain * 2) + the offset attribute, and the change
	 * script recomputes the factor whenever gain changes.
	 */
	static final String SCALER = """
			<component name="%s" package="test.scripted" category="Scripted" description="scales">
			  <inputs><input name="in" description="signal"/></inputs>
			  <outputs><output name="out" description="scaled"/></outputs>
			  <controls>
			    <control name="gain" description="gain" min="0" max="4" def="1" val="1" displayMode="POT">
			      <change>$factor = $gain * 2;</change>
			    </control>
			  </controls>
			  <data>float $factor; float $offset; int $count;</data>
			  <init>$factor = $gain * 2; $offset = #attr:float("offset"); $count = 0;</init>
			  <exec>$out = $in * $factor + $offset; $count = $count + 1;</exec>
			  <end>$count = 0;</end>
			</component>
			""";

	@TempDir
	File dir;
	LibraryManagerBase library;
	ScriptedJavaComponentFactory factory = ScriptedJavaComponentFactory.getInstance();

	@BeforeEach
	void startLibrary() {
		library = LibraryManagerBase.getInstance();
		library.setLibraryFile(new File(dir, "library/index.xml").getPath());
		library.init();
	}

	/**
	 * Connects a new RangeController to the component's "in" port, sets its value, initialises the
	 * graph and runs one pass. The controller is returned so callers can change the value later.
	 */
	static RangeController feed(Graph g, Component c, float value) {
		RangeController rc = new RangeController("rc");
		g.connect(rc.getOutputPort("out"), c.getInputPort("in"));
		rc.setControlValue("value", value);
		g.init(Runner.getInstance());
		g.execute();
		return rc;
	}

	@Test
	void scriptedComponentIsDefinedManufacturedAndRuns() throws Exception {
		LibraryItem li = factory.defineComponent(library, "scaler.xml", new Script("scaler", SCALER.formatted("Scaler")));
		// The identifier is the package, then the component name, then "ScriptedComponent".
		assertSame(li, library.getItemByIdentifier("test.scripted.ScalerScriptedComponent"));

		Component scaler = library.manufactureComponent(li);
		assertEquals("Scaler", scaler.getTypeName());
		scaler.setAttribute("offset", "0.25");
		Graph g = new Graph("g");
		g.addComponent(scaler);
		feed(g, scaler, 0.5f);
		// With gain 1 and offset 0.25: 0.5 * 2 + 0.25 = 1.25.
		assertEquals(1.25f, scaler.getOutputValue("out"));
		// The change script sets the factor to 3, so the next pass gives 0.5 * 3 + 0.25 = 1.75.
		scaler.setControlValue("gain", 1.5f);
		g.execute();
		assertEquals(1.75f, scaler.getOutputValue("out"));

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		XmlGraphCodec.save(g, saved);
		Graph loaded = XmlGraphCodec.load(new ByteArrayInputStream(saved.toByteArray()));
		loaded.init(Runner.getInstance());
		loaded.execute();
		loaded.execute();
		Component again = loaded.getComponents().stream().filter(c -> c.getTypeName().equals("Scaler")).findFirst().get();
		// After the reload, gain 1.5 and the offset attribute are kept, so the output is 1.75
		// again.
		assertEquals(1.75f, again.getOutputValue("out"));

		ComponentModel m = li.getComponentModel();
		ComponentModel back = new ComponentModel();
		// A model built from the XML is then restored from the backup string, and both must print
		// the same XML.
		back.fromXml(new ByteArrayInputStream(m.toXml().getBytes()));
		// restoring into a loaded model replaces what it held, control descriptions included
		back.restoreFromString(m.backupToString());
		assertEquals(m.toXml(), back.toXml());
		assertEquals("gain", back.getControls().get(0).getDescription());
	}

	/** The graph turned into one Java component, compiled and manufactured. */
	Component compile(Graph graph) throws Exception {
		JavaTranslatorContext ctx = (JavaTranslatorContext) factory.getTranslatorContext();
		File source = new JavaTranslator().translateGraph(ctx, graph);
		new JavaCompiler().compile(ctx, new File[] { source });
		LibraryItem li = new LibraryItem();
		li.setComponentClazz(ctx.getJavaClassName(graph.getComponentModel()));
		return factory.manufactureComponent(li);
	}

	@Test
	void graphOfScriptedComponentsBecomesOneComponent() throws Exception {
		Graph chain = new Graph("Chain");
		Component a = library.manufactureComponent(factory.defineComponent(library, "a.xml", new Script("a", SCALER.formatted("ScalerA"))));
		Component b = library.manufactureComponent(factory.defineComponent(library, "b.xml", new Script("b", SCALER.formatted("ScalerB"))));
		chain.connect(a, "out", b, "in");
		chain.defineGraphInput(a.getInputPort("in"));
		chain.defineGraphOutput(b.getOutputPort("out"));
		// a's factor becomes 0.5 * 2 = 1 and b's stays 1 * 2 = 2, so 0.75 gives 1.5, which the
		// assertion shows means the unset offset adds nothing.
		a.setControlValue("gain", 0.5f);
		Graph outer = new Graph("outer");
		outer.addComponent(chain);
		feed(outer, chain, 0.75f);
		// Runs a second pass before reading b's output.
		outer.execute();
		float expected = b.getOutputValue("out");
		assertEquals(0.75f * 1 * 2, expected);

		// Compiled after the runs, so the gain of 0.5 set on a is in place.
		Component compiled = compile(chain);
		Graph g = new Graph("g");
		g.addComponent(compiled);
		feed(g, compiled, 0.75f);
		assertEquals(expected, compiled.getOutputValue("out"));
	}

	@Test
	void graphOfBuiltInsBecomesOneComponent() throws Exception {
		Graph chain = new Graph("Builtins");
		Passthrough pass = new Passthrough("pass");
		AmpCell amp = new AmpCell("amp");
		DelayLine delay = new DelayLine("delay");
		Oscillator osc = new Oscillator("osc");
		Adder sum = new Adder("sum");
		Multiplier mul = new Multiplier("mul");
		// Wiring is pass to amp to delay to sum.in1, osc to sum.in2, sum to mul.in1 and an LFO to
		// mul.in2. The outputs are the amp's "amped" and the multiplier's "mixed".
		chain.connect(pass, "out", amp, "in");
		chain.connect(amp, "out", delay, "in");
		chain.connect(delay, "out", sum, "in1");
		chain.connect(osc, "out", sum, "in2");
		chain.connect(sum, "out", mul, "in1");
		chain.connect(new LFO("lfo"), "out", mul, "in2");
		chain.defineGraphInput(pass.getInputPort("in"));
		// exported and wired on to the delay
		chain.defineGraphOutput("amped", amp.getOutputPort("out"));
		chain.defineGraphOutput("mixed", mul.getOutputPort("out"));
		amp.setControlValue("gain", 1.5f);
		float sampleRate = (float) Runner.getInstance().getSampleRate();
		// The delay is one sample period long, and the oscillator runs at one eighth of the sample
		// rate.
		delay.setControlValue("time", 1 / sampleRate);
		osc.setControlValue("frequency", sampleRate / 8);
		Component compiled = compile(chain);

		Graph g = new Graph("g");
		g.addComponent(chain);
		// The interpreted chain is fed and run once first; the compiled component is then hooked
		// to the same controller and the graph initialised again.
		RangeController rc = feed(g, chain, 0.5f);
		g.connect(rc.getOutputPort("out"), compiled.getInputPort("in"));
		g.init(Runner.getInstance());
		for (float in : new float[] { 0.5f, 0.25f, 1, 0.75f, 0 }) {
			rc.setControlValue("value", in);
			g.execute();
			// "amped" must be the input times 1.5, e.g. 0.25 gives 0.375, and "mixed" must equal
			// the interpreted chain's value on every pass.
			assertEquals(in * 1.5f, compiled.getOutputValue("amped"));
			assertEquals(chain.getOutputValue("mixed"), compiled.getOutputValue("mixed"));
		}
		// Guards against both sides agreeing only because "mixed" stays zero.
		assertNotEquals(0f, compiled.getOutputValue("mixed"));
	}

	@Test
	void execThatDoesNotCompileIsReportedThroughTheProgress() throws Exception {
		ComponentModel m = new ComponentModel();
		// Replacing $in with $nothing makes exec refer to an undeclared name.
		m.fromXml(new ByteArrayInputStream(SCALER.formatted("Broken").replace("$out = $in", "$out = $nothing").getBytes()));
		Progress progress = new Progress();
		List<String> messages = new ArrayList<>();
		progress.addListener(new Progress.Listener() {
			public void update(int p, String message) {
				messages.add(message);
			}

			public void complete(String message) {
			}
		});
		// Definition must fail with "Compilation failed", and the compiler's "cannot find symbol"
		// text must have reached a progress update.
		Exception e = assertThrows(Exception.class, () -> factory.defineComponent(library, m, null, true, progress));
		assertEquals("Compilation failed", e.getMessage());
		assertTrue(messages.stream().anyMatch(s -> s.contains("cannot find symbol")), messages.toString());
	}
}
