/*
 * Points ResourceManager's context at design, run and export folders in a temp directory and
 * writes a small stereo WAV. It checks that an Audio resource resolves per stage to the file name
 * plus ".raw". Transforming for Run must give a buffer with the source's rate and channels, copy a
 * RawFile, and size a String resource. A scripted component then loads the audio by resource ID
 * and outputs its samples one per pass. A text file declared as Audio must fail with "Failed to
 * read file".
 */
package dsp.res;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.res.ResourceContext.ExecutionStage;
import dsp.runner.Runner;
import dsp.runtime.buffer;
import dsp.script.Script;
import dsp.script.java.ScriptedJavaComponentFactory;
import dsp.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceTest {
	@TempDir
	File dir;

	File path(String name) {
		return new File(dir, name);
	}

	@Test
	void resourcesResolveTransformAndReachScripts() throws Exception {
		ResourceContextBase ctx = ResourceManager.getContext();
		// These three targets pick the folder each stage's file lands in, as the paths asserted
		// below show.
		ctx.setDesignTarget(path("design").getPath());
		ctx.setRuntimeTarget(path("run").getPath());
		ctx.setExportTarget(path("export").getPath());

		File wav = path("clip.wav");
		// Two stereo frames of 16-bit signed little-endian samples at 8000 Hz; the frame count
		// passed to the stream is 2.
		byte[] pcm = { 0, 0x40, 0, (byte) 0xC0, 0, 0x20, 0, 0x20 };
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 2, true, false), 2),
				AudioFileFormat.Type.WAVE, wav);
		Resource audio = new Resource(Resource.ResourceType.Audio, "clip", wav.getPath());
		// Resolving gives the stage's target folder plus the source file name with ".raw"
		// appended, e.g. export/clip.wav.raw.
		assertEquals(path("export/clip.wav.raw").getPath(), ctx.resolve(ExecutionStage.Export, audio));
		assertEquals(path("design/clip.wav.raw").getPath(), ctx.resolve(ExecutionStage.Design, audio));
		ctx.transform(ExecutionStage.Run, audio);
		assertEquals(path("run/clip.wav.raw").getPath(), audio.getRuntimeVersion());
		// Samples are interleaved, so two frames of two channels give the four floats checked
		// here.
		buffer b = ResourceManager.readResourceTarget(new FileInputStream(audio.getRuntimeVersion()));
		assertEquals(8000, b.sampleRate);
		assertEquals(2, b.channels);
		assertArrayEquals(new float[] { 0.5f, -0.5f, 0.25f, 0.25f }, b.buffer, 1e-4f);

		Resource raw = new Resource(Resource.ResourceType.RawFile, "data", path("data.bin").getPath());
		Util.saveFile(new File(raw.getDesignLocation()), "12345");
		ctx.transform(ExecutionStage.Run, raw);
		// A RawFile is copied unchanged into the run folder under its own name.
		assertEquals("12345", Util.loadFile(path("run/data.bin")));
		Resource text = new Resource(Resource.ResourceType.String, "title", "hello");
		ctx.transform(ExecutionStage.Run, text);
		// The String resource "hello" has runtime size 5.
		assertEquals(5, text.getRuntimeSize());

		// The format arguments fill in both resources' locations and, in the init script, the IDs
		// used by the image and audio lookups. Each exec outputs the sample at $pos and advances
		// it.
		Component c = ScriptedJavaComponentFactory.getInstance().manufactureComponent(ScriptedJavaComponentFactory.getInstance()
				.defineComponent(null, "clip.xml", new Script("clip", """
						<component name="ClipPlayer" package="test.res">
						  <outputs><output name="out"/></outputs>
						  <resources><resource name="clip" type="Audio" designLocation="%s" runtimeLocation="%s"/>
							<resource name="data" type="RawFile" designLocation="%s" runtimeLocation="%s"/></resources>
						  <data>buffer $clip; int $pos; image $picture;</data>
						  <init>$picture = #resource:image(%d); $clip = #resource:audio(%d); $pos = 0;</init>
						  <exec>$out = $clip.buffer[$pos]; $pos = $pos + 1;</exec>
						</component>
						""".formatted(wav.getPath(), audio.getRuntimeVersion(), raw.getDesignLocation(), raw.getRuntimeVersion(),
								raw.getID(), audio.getID()))));
		Graph g = new Graph("g");
		g.addComponent(c);
		g.init(Runner.getInstance());
		g.execute();
		g.execute();
		// The first pass outputs buffer[0] and sets $pos to 1, so after the second pass the output
		// is buffer[1], -0.5.
		assertEquals(-0.5f, c.getOutputValue("out"), 1e-4f);

		// An Audio resource pointing at the "12345" text file, which cannot be read as audio.
		Resource notAudio = new Resource(Resource.ResourceType.Audio, "text", raw.getDesignLocation());
		Exception e = assertThrows(RuntimeException.class, () -> ctx.transform(ExecutionStage.Run, notAudio));
		assertTrue(e.getMessage().startsWith("Failed to read file " + raw.getDesignLocation()), e.getMessage());
	}
}
