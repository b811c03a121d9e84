/*
 * Translates scripted components and a graph to C, builds them with CCompiler and runs the result
 * as a child process. The program takes one line of input values per sample on stdin and prints
 * one float per line. The Mixer case also uses an attribute, a math call and an exported audio
 * resource, then rebuilds with make on the generated Makefile.spfx. The Primer case goes through
 * translateGraph into a folder whose name has a space. The last case checks CCompiler's three
 * error messages.
 */
package dsp.script.c;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.components.AmpCell;
import dsp.res.Resource;
import dsp.res.ResourceContext.ExecutionStage;
import dsp.script.ComponentModel;
import dsp.script.java.ScriptedJavaComponentFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CExportTest {
	@TempDir
	File dir;

	/**
	 * Formatted with the WAV path and the resource ID. Both the init and the gain change script
	 * compute $scale as gain times the k attribute. #math:sin($shift - $shift) is sin 0 and adds
	 * nothing. Each input line carries a, b and shift in that order.
	 */
	static final String MIXER = """
			<component name="Mixer" package="test.c">
			  <inputs><input name="a"/><input name="b"/></inputs>
			  <outputs><output name="out"/></outputs>
			  <controls>
			    <control name="gain" min="0" max="4" def="2" val="2" displayMode="POT">
			      <change>$scale = $gain * #attr:float("k");</change>
			      <value val="0" label="low"/><value val="1" label="high"/>
			    </control>
			    <control name="shift" min="-10" max="10" def="0" val="0" displayMode="PORT"/>
			  </controls>
			  <resources><resource name="clip" type="Audio" designLocation="%s"/></resources>
			  <data>float $scale; buffer $clip;</data>
			  <init>$scale = $gain * #attr:float("k"); $clip = #resource:audio(%d);</init>
			  <exec>$out = ($a + $b) * $scale + $shift + $clip.buffer[0] + #math:sin($shift - $shift);</exec>
			</component>
			""";

	/**
	 * Init sets $out to 0.75 times level, and each exec multiplies it by 0.5 and by mode, so with
	 * level and mode at 1 it halves every sample.
	 */
	static final String PRIMER = """
			<component name="Primer" package="test.c">
			  <outputs><output name="out"/></outputs>
			  <controls>
			    <control name="level" min="0" max="1" def="1" val="1" displayMode="POT"/>
			    <control name="mode" min="0" max="1" def="1" val="1" displayMode="SWITCH">
			      <value val="0" label="off"/><value val="1" label="on"/>
			    </control>
			  </controls>
			  <init>$out = 0.75f * $level;</init>
			  <exec>$out = $out * 0.5f * $mode;</exec>
			</component>
			""";

	/** Runs the program, feeding it the lines, and gives back what it printed. */
	static List<Float> run(File program, String... lines) throws Exception {
		// Every line is written, then stdin is closed to end the program's input; all of stdout is
		// read before requiring exit code 0, and each printed line is parsed as a float.
		Process p = new ProcessBuilder(program.getPath()).start();
		try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String line : lines)
				w.write(line + "\n");
		}
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		return out.lines().map(Float::parseFloat).toList();
	}

	@Test
	void componentIsExportedBuiltAndRun() throws Exception {
		File wav = new File(dir, "clip.wav");
		byte[] pcm = { 0, 0x40, 0, 0x40, 0, 0, 0, 0 };
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100, 16, 2, true, false), 2),
				AudioFileFormat.Type.WAVE, wav);
		ComponentModel m = new ComponentModel();
		// "clip".hashCode() fills the ID in the init script's #resource:audio call.
		m.fromXml(new ByteArrayInputStream(MIXER.formatted(wav.getPath(), "clip".hashCode()).getBytes()));
		m.setAttributes(Map.of("k", "0.5"));

		CTranslatorContext ctx = new CTranslatorContext();
		File root = new File(dir, "export");
		ctx.setRootForGeneratedSources(root.getPath());
		ctx.setCopyResources(true);
		for (Resource r : m.getResources())
			ctx.getResContext().transform(ExecutionStage.Export, r);
		File program = new File(root, "mixer");
		// Without OUTPUT_FILE, compile fails, as compilerErrorPaths shows.
		ctx.setAttribute(CCompiler.OUTPUT_FILE, program.getPath());
		File source = new CTranslator().translate(ctx, m, null);

		// The two support sources are expected in the export root beside the generated one.
		File[] sources = { source, new File(root, "dsp_common.c"), new File(root, "dsp_resources.c") };
		new CCompiler().compile(ctx, sources);
		// (1 + 2) * gain 2 * k 0.5 + shift 3 + the first sample, about 0.5
		List<Float> out = run(program, "1 2 3", "0 0 0");
		assertEquals(6.5f, out.get(0), 1e-4f);
		// The second line "0 0 0" leaves only the first sample, about 0.5.
		assertEquals(0.5f, out.get(1), 1e-4f);

		program.delete();
		// The program was deleted just before, so the make run must rebuild it. Then "0.5 0 0.5"
		// gives 0.5 * (2 * 0.5) + 0.5 + about 0.5 = 1.5.
		Process make = new ProcessBuilder("make", "-f", "Makefile.spfx").directory(root).inheritIO().start();
		assertEquals(0, make.waitFor());
		assertEquals(1.5f, run(program, "0.5 0 0.5").get(0), 1e-4f);
	}

	@Test
	void graphIsExportedThroughTranslateGraph() throws Exception {
		ComponentModel m = new ComponentModel();
		m.fromXml(new ByteArrayInputStream(PRIMER.getBytes()));
		ScriptedJavaComponentFactory factory = ScriptedJavaComponentFactory.getInstance();
		// Defined with no library, then manufactured straight from the factory.
		Component primer = factory.manufactureComponent(factory.defineComponent(null, m, null, true));
		Graph g = new Graph("Primed");
		AmpCell amp = new AmpCell("amp");
		g.connect(primer.getOutputPort("out"), amp.getInputPort("in"));
		// With gain 2, the first sample is 0.75 * 0.5 * 1 = 0.375 doubled to 0.75, and the second
		// is 0.1875 doubled to 0.375.
		amp.setControlValue("gain", 2);
		g.defineGraphOutput(amp.getOutputPort("out"));
		// a switch that is not the first control
		g.defineGraphInput(primer.getInputPort("level"));
		g.defineGraphInput(primer.getInputPort("mode"));

		CTranslatorContext ctx = new CTranslatorContext();
		// a folder name with a space
		File root = new File(dir, "c export");
		ctx.setRootForGeneratedSources(root.getPath());
		File program = new File(root, "primed");
		ctx.setAttribute(CCompiler.OUTPUT_FILE, program.getPath());
		File source = new CTranslator().translateGraph(ctx, g, null);
		new CCompiler().compile(ctx, new File[] { source, new File(root, "dsp_common.c"), new File(root, "dsp_resources.c") });
		// the init script's 0.75 reaches the amp, then halves each sample
		assertEquals(List.of(0.75f, 0.375f), run(program, "", ""));
	}

	@Test
	void compilerErrorPaths() throws Exception {
		CTranslatorContext ctx = new CTranslatorContext();
		ctx.setRootForGeneratedSources(dir.getPath());
		ComponentModel m = new ComponentModel();
		// Its exec uses a name that is never declared, so the generated C cannot compile.
		m.fromXml(new ByteArrayInputStream("<component name=\"Broken\"><exec>$x = undeclared;</exec></component>".getBytes()));
		File source = new CTranslator().translate(ctx, m, null);
		File[] sources = { source, new File(dir, "dsp_common.c"), new File(dir, "dsp_resources.c") };
		// Neither OUTPUT_FILE nor valid sources are set yet; the missing output file is reported
		// first, then an empty source list, and only then the failing compiler run.
		Exception e = assertThrows(Exception.class, () -> new CCompiler().compile(ctx, sources));
		assertEquals("CCompiler: Output file not specified in context.", e.getMessage());
		ctx.setAttribute(CCompiler.OUTPUT_FILE, new File(dir, "broken").getPath());
		e = assertThrows(Exception.class, () -> new CCompiler().compile(ctx, new File[0]));
		assertEquals("CCompiler: Source files not specified.", e.getMessage());
		e = assertThrows(Exception.class, () -> new CCompiler().compile(ctx, sources));
		assertEquals("Compiler returned non-zero result. See log for details.", e.getMessage());
	}
}
