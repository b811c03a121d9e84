/*
 * Writes function (.fn) and struct (.str) sources into a temporary folder and registers it as a
 * function source. It then checks version lookup, calls through FunctionExecutor, use from a
 * scripted component, generated documentation and error messages. Files are written once before
 * all tests, so every test sees the same geo functions. A "-n" suffix in a file name marks version
 * n, and a call with no version picks the highest.
 */
package dsp.func;

import static org.junit.jupiter.api.Assertions.*;

import dsp.doc.DocGenerator;
import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.components.*;
import dsp.runner.Runner;
import dsp.script.ComponentModel;
import dsp.script.java.JavaTranslator;
import dsp.script.java.JavaTranslatorContext;
import dsp.script.java.ScriptedJavaComponentFactory;
import dsp.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FunctionTest {
	@TempDir
	static File home;

	/**
	 * Creates missing parent folders so tribe subfolders such as geo exist.
	 */
	static void write(File dir, String path, String content) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Util.saveFile(f, content);
	}

	/**
	 * Source of a geo scale function that multiplies by factor; # marks function names and $ marks
	 * variables.
	 */
	static String scale(int factor) {
		return """
				/**
				 * Scales a value.
				 * @param x the value
				 * @return the scaled value
				 */
				float #scale(float $x) {
					return $x * %d;
				}
				""".formatted(factor);
	}

	@BeforeAll
	static void functionsFolder() throws Exception {
		// With no suffix this file is version 0 (×2); the next file is version 2 (×3).
		write(home, "geo/scale.fn", scale(2));
		write(home, "geo/scale-2.fn", scale(3));
		// twice calls the latest scale, so it multiplies by 3 × 3 = 9.
		write(home, "geo/twice.fn", """
				/**
				 * Scales twice.
				 * @param x the value
				 * @return
				 */
				float #twice(float $x) {
					return #geo:scale(#geo:scale($x));
				}
				""");
		write(home, "geo/Point-1.str", """
				/**
				 * A point.
				 * @member x across
				 * @member y up
				 */
				struct Point {
					float $x;
					float $y;
				}
				""");
		// Declares the Point struct it builds; Size is declared but not used.
		write(home, "geo/dist.fn", """
				/**
				 * Distance from the origin.
				 * @param x across
				 * @param y up
				 * @return the distance
				 */
				#use struct geo:Point;
				#use struct geo:Size;
				float #dist(float $x, float $y) {
					Point $p = #makeStruct(geo:Point);
					$p.x = $x;
					$p.y = $y;
					return #math:sqrt($p.x * $p.x + $p.y * $p.y);
				}
				""");
		// Has no doc comment, so its doc is the empty string.
		write(home, "geo/half.fn", "float #half(float $x) {\n\treturn $x / 2;\n}\n");
		write(home, "geo/Size-1.str", "struct Size {\n\tfloat $w;\n}\n");
		write(home, "geo/sum.fn", "float #sum(float[] $xs) {\n\treturn $xs[0] + $xs[1];\n}\n");
		// Must run before any lookup so the geo tribe can be found.
		FunctionManager.addSource(new LocalDirectoryFunctionSource(home));
	}

	@Test
	void functionsAreFoundCompiledAndCalled() throws Exception {
		assertEquals(2, FunctionManager.getFunction("geo", "scale").getVersion());
		assertTrue(FunctionManager.getFunction("geo", "scale", 0).getBody().getRaw().contains("* 2"));
		assertEquals("Point", FunctionManager.getStruct("geo:Point").getName());
		// 1.5 × 3 × 3 = 13.5 through the version-2 scale.
		assertEquals(13.5f, FunctionExecutor.execute(FunctionManager.getFunction("geo", "twice"), 1.5f));
		// √(3² + 4²) = 5.
		assertEquals(5f, FunctionExecutor.execute(FunctionManager.getFunction("geo", "dist"), 3f, 4f));
		// no doc comment
		assertEquals("", FunctionManager.getFunction("geo", "half").getDoc());
		assertEquals(0.75f, FunctionExecutor.execute(FunctionManager.getFunction("geo", "half"), 1.5f));
		// The cast passes the array as one argument instead of spreading it over the varargs.
		assertEquals(3f, FunctionExecutor.execute(FunctionManager.getFunction("geo", "sum"), (Object) new Float[] { 1f, 2f }));
	}

	@Test
	void scriptedComponentCallsFunctions() throws Exception {
		ComponentModel m = new ComponentModel();
		// With in = 1: twice(1) = 9, dist(3, 4) = 5 and 1 % 5 = 1, so out = 15.
		m.fromXml(new ByteArrayInputStream("""
				<component name="Measure" package="test.func">
				  <inputs><input name="in"/></inputs><outputs><output name="out"/></outputs>
				  <exec>$out = #geo:twice($in) + #geo:dist(3, 4) + 1 %#geo:dist(3, 4);</exec>
				</component>
				""".getBytes()));
		ScriptedJavaComponentFactory factory = ScriptedJavaComponentFactory.getInstance();
		// The model is first defined as a component type and then made into an instance.
		Component c = factory.manufactureComponent(factory.defineComponent(null, m, null, true));
		Graph g = new Graph("g");
		RangeController rc = new RangeController("rc");
		g.connect(rc.getOutputPort("out"), c.getInputPort("in"));
		rc.setControlValue("value", 1);
		g.init(Runner.getInstance());
		g.execute();
		assertEquals(15f, c.getOutputValue("out"));
	}

	@Test
	void docsHoldWhatTheyDescribe() throws Exception {
		String fn = DocGenerator.generateDocs(FunctionManager.getFunction("geo", "dist"));
		assertTrue(fn.contains("Distance from the origin") && fn.contains("across") && fn.contains("the distance"), fn);
		String st = DocGenerator.generateDocs(FunctionManager.getStruct("geo", "Point"));
		// Each struct member becomes a table row of name, type and description.
		assertTrue(st.contains("<td>x</td><td>float</td><td>across</td>"), st);
		String comp = DocGenerator.generateDocs(new RangeController("rc"));
		assertTrue(comp.contains("Control Ports") && comp.contains("<td>value</td>") && comp.contains("<td>out</td>"), comp);
		// Every built-in component's docs must mention its $out port.
		for (Component c : List.of(new Adder("a"), new Multiplier("m"), new AmpCell("amp"), new Passthrough("p"), new DelayLine("d"),
				new Oscillator("o"), new LFO("l")))
			assertTrue(DocGenerator.generateDocs(c).contains("$out"), c.getTypeName());
	}

	@Test
	void errorPaths(@TempDir File other) throws Exception {
		ComponentModel m = new ComponentModel();
		m.fromXml(new ByteArrayInputStream("<component name=\"Lost\"><exec>$x = #geo:nothing(1);</exec></component>".getBytes()));
		// An unknown function name fails translation with its tribe and name in the message.
		Exception e = assertThrows(RuntimeException.class, () -> new JavaTranslator().translate(new JavaTranslatorContext(), m, null));
		assertEquals("Function [geo:nothing] not found", e.getMessage());

		// A separate folder and source, so these bad files never reach the shared FunctionManager.
		LocalDirectoryFunctionSource source = new LocalDirectoryFunctionSource(other);
		// The file is named wrong but declares scale, so loading it fails; the reason is the cause
		// of the thrown exception.
		write(other, "geo/wrong.fn", scale(1));
		e = assertThrows(Exception.class, () -> source.getFunction("geo", "wrong"));
		assertTrue(e.getCause().getMessage().startsWith("Expected function name wrong but got [scale]"), e.getCause().getMessage());
		// math is refused as a tribe folder name because it is a keyword.
		write(other, "math/scale.fn", scale(1));
		e = assertThrows(Exception.class, () -> source.getFunction("math", "scale"));
		assertEquals("Function tribe name [math] not allowed (keyword)", e.getCause().getMessage());
	}
}
