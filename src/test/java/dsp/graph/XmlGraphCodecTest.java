/*
 * Checks XML saving and loading of graphs. A saved nested design, and a clone of it, must keep
 * names, attributes, control values and connections, and must still compute. Designs in older
 * format versions must load. A graph taken from its own file must keep its connections in every
 * format. An unknown component class must stop the load.
 */
package dsp.graph;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.components.*;
import dsp.runner.Runner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class XmlGraphCodecTest {

	/**
	 * Filled in with a format version and the class of rc; the junction links rc's output (ref 3)
	 * to pass's input (ref 5) by ref.
	 */
	static final String OLD_DESIGN = """
			<graph name="old" format="%s">
			  <inputs/><controls/><outputs/>
			  <junctions>
			    <junction ref="1" source="3"><drains><drain ref="5"/></drains></junction>
			  </junctions>
			  <attributes><attribute key="k" value="v"/></attributes>
			  <components>
			    <component name="rc" ref="2" type="RangeController" class="%s">
			      <inputs/>
			      <controls><control name="value" ref="4" min="0" max="1" value="0.25" displayMode="POT"/></controls>
			      <outputs><output name="out" ref="3"/></outputs>
			    </component>
			    <component name="pass" ref="6" type="Passthrough" class="dsp.graph.components.Passthrough">
			      <inputs><input name="in" ref="5"/></inputs><controls/><outputs><output name="out" ref="7"/></outputs>
			    </component>
			  </components>
			</graph>
			""";

	static Graph load(String xml) throws Exception {
		return XmlGraphCodec.load(new ByteArrayInputStream(xml.getBytes()));
	}

	/**
	 * Finds a direct member by its assigned name; get fails if there is none.
	 */
	static Component named(Graph g, String name) {
		return g.getComponents().stream().filter(c -> c.getAssignedName().equals(name)).findFirst().get();
	}

	@Test
	void designSavesAsCurrentFormatAndLoadsBack() throws Exception {
		Graph outer = new Graph("outer");
		outer.setAttribute("colour", "blue");
		RangeController rc = new RangeController("rc");
		AmpCell amp = new AmpCell("amp");
		amp.setAttribute("note", "x");
		Graph inner = new Graph("inner");
		inner.setAttribute("depth", "2");
		Passthrough pass = new Passthrough("pass");
		inner.addComponent(pass);
		InputPort gin = inner.defineGraphInput(pass.getInputPort("in"));
		outer.connect(rc, "out", amp, "in");
		outer.addComponent(inner);
		// amp's output feeds the inner graph's exported input.
		outer.connect(amp.getOutputPort("out"), gin);
		rc.setControlValue("value", 0.5f);
		amp.setControlValue("gain", 1.5f);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlGraphCodec.save(outer, out);
		assertTrue(out.toString().contains("format=\"2.0.0\""));

		// A loaded copy and a clone must pass the same checks.
		for (Graph loaded : new Graph[] { load(out.toString()), outer.cloneGraph() }) {
			assertEquals("outer", loaded.getAssignedName());
			assertNull(loaded.getOverrideName());
			assertEquals(outer.getDisplayName(), loaded.getDisplayName());
			assertEquals("blue", loaded.getAttribute("colour"));
			assertEquals("x", named(loaded, "amp").getAttribute("note"));
			assertEquals(1.5f, named(loaded, "amp").getInputValue("gain"));
			Graph loadedInner = (Graph) named(loaded, "inner");
			assertEquals("2", loadedInner.getAttribute("depth"));
			assertEquals(1, loadedInner.getDefinedGraphInputs().size());
			// The connection must lead back to the loaded rc itself, not to a copy.
			assertSame(named(loaded, "rc"), named(loaded, "amp").getInputPort("in").getJunction().getSource().getParent());
			loaded.init(Runner.getInstance());
			loaded.execute();
			// 0.5 × 1.5 = 0.75 reaches pass inside the inner graph.
			assertEquals(0.75f, named(loadedInner, "pass").getOutputValue("out"));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "1.0.0", "1.0.1", "1.0.2", "1.0.3", "1.0.10", "1.0.14" })
	void olderFormatsLoad(String format) throws Exception {
		Graph g = load(OLD_DESIGN.formatted(format, RangeController.class.getName()));
		assertEquals("old", g.getAssignedName());
		assertEquals("v", g.getAttribute("k"));
		g.init(Runner.getInstance());
		g.execute();
		// The 0.25 control value travels over the stored junction.
		assertEquals(0.25f, named(g, "pass").getOutputValue("out"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "1.0.0", "1.0.1", "1.0.10", "2.0.0" })
	void graphFromItsOwnFileKeepsItsConnections(String format, @TempDir File dir) throws Exception {
		Graph inner = new Graph("inner");
		Passthrough pass = new Passthrough("pass");
		inner.addComponent(pass);
		inner.defineGraphInput(pass.getInputPort("in"));
		File file = new File(dir, "inner.xml");
		try (OutputStream o = new FileOutputStream(file)) {
			XmlGraphCodec.save(inner, o);
		}
		Graph fromFile = XmlGraphCodec.load(file.getPath());
		fromFile.setAssignedName("sub");
		// Marks the nested graph as coming from its own file, as a library item does.
		fromFile.setAttribute("sourcefile", file.getPath());
		Graph outer = new Graph("outer");
		RangeController rc = new RangeController("rc");
		outer.addComponent(fromFile);
		outer.connect(rc.getOutputPort("out"), fromFile.getInputPort("in"));
		rc.setControlValue("value", 0.5f);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Saves in the given format version instead of the current one.
		XmlGraphCodec.save(format, outer, out);
		Graph loaded = load(out.toString());
		loaded.init(Runner.getInstance());
		loaded.execute();
		assertEquals(0.5f, named((Graph) named(loaded, "sub"), "pass").getOutputValue("out"));
	}

	@Test
	void unknownComponentClassFailsTheLoad() {
		// The load fails with ClassNotFoundException when a class named in the design cannot be
		// found.
		assertThrows(ClassNotFoundException.class, () -> load(OLD_DESIGN.formatted("2.0.0", "dsp.graph.components.Nothing")));
	}
}
