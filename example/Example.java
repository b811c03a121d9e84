/*
 * Builds a small signal design from library components: an LFO feeds an Amp, a RangeController
 * output is wired to the Amp's "gain" input, and a scripted Square component takes the Amp's
 * output. The library must be pointed at its index file and initialised before any component is
 * made from it. The Runner then executes the model for about half a second while the main thread
 * prints the sample position and two output values five times. It stops the Runner and writes the
 * design as XML to design.xml in the working folder.
 */
import dsp.graph.Component;
import dsp.graph.XmlGraphCodec;
import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.model.SchematicModel;
import dsp.runner.Runner;
import dsp.script.Script;
import dsp.script.java.ScriptedJavaComponentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The library's start: builds a small design from the built-in components, runs it a moment and
 * saves it. Run by example.sh; the working folder is the first argument.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no argument the working folder is target/example, relative to the current
		// directory.
		File work = new File(args.length > 0 ? args[0] : "target/example");
		LibraryManagerBase library = LibraryManagerBase.getInstance();
		library.setLibraryFile(new File(work, "library/index.xml").getPath());
		// init comes after setLibraryFile, so the items that make() searches come from that index.
		library.init();

		SchematicModel design = new SchematicModel();
		Component lfo = make(library, "LFO");
		Component amp = make(library, "Amp");
		Component level = make(library, "RangeController");
		design.addComponent(lfo);
		design.addComponent(amp);
		design.addComponent(level);
		design.connect(lfo.getOutputPort("out"), amp.getInputPort("in"));
		design.connect(level.getOutputPort("out"), amp.getInputPort("gain"));
		// a scripted component: its XML model is turned into Java, compiled and manufactured
		LibraryItem squareItem = ScriptedJavaComponentFactory.getInstance().defineComponent(library, "square.xml",
				new Script("square", "<component name=\"Square\" package=\"example\"><inputs><input name=\"in\"/></inputs>"
						+ "<outputs><output name=\"out\"/></outputs><exec>$out = $in * $in;</exec></component>"));
		Component square = library.manufactureComponent(squareItem);
		design.addComponent(square);
		design.connect(amp.getOutputPort("out"), square.getInputPort("in"));
		// 2 Hz lies inside the LFO's 0.01 to 20 Hz frequency range.
		lfo.setControlValue("frequency", 2);
		level.setControlValue("value", 0.5f);

		Runner runner = Runner.getInstance();
		runner.setModel(design);
		runner.setForceExecutionTiming(true);
		Runner.start();
		// Five reads 100 ms apart, so the design runs for roughly half a second before stopping.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			System.out.printf("sample %d: amp out %.4f, squared %.4f%n", runner.getSamplePosition(),
					amp.getOutputValue("out"), square.getOutputValue("out"));
		}
		Runner.stop();

		File file = new File(work, "design.xml");
		// try-with-resources closes the file even when save throws.
		try (OutputStream out = new FileOutputStream(file)) {
			XmlGraphCodec.save(design, out);
		}
		System.out.println("Design saved to " + file.getAbsolutePath());
	}

	/**
	 * Returns a new component made from the first library item whose component name equals name
	 * exactly. It throws when none matches, so a misspelt name stops main before anything runs.
	 */
	static Component make(LibraryManagerBase library, String name) throws Exception {
		for (LibraryItem li : library.getComponents()) {
			if (name.equals(li.getComponentName()))
				return library.manufactureComponent(li);
		}
		throw new Exception("No library item " + name);
	}
}
