/*
 * Checks the component library. The first init writes an index of 8 built-in items, later inits
 * load it, and each item makes a component of its own type. Defining a graph item rewrites the
 * index and keeps a ".1" copy. It also checks the class loader and a separate library that reads
 * its own index.
 */
package dsp.lib;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.XmlGraphCodec;
import dsp.graph.components.Passthrough;
import dsp.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryManagerBaseTest {
	@TempDir
	File dir;

	/**
	 * Each call makes a new manager over the same index file in the temporary folder.
	 */
	LibraryManagerBase start() {
		LibraryManagerBase lib = new LibraryManagerBase();
		lib.setLibraryFile(new File(dir, "library/index.xml").getPath());
		lib.init();
		return lib;
	}

	@Test
	void firstStartCreatesTheBuiltInSetAndLaterStartsLoadIt() throws Exception {
		LibraryManagerBase first = start();
		File index = new File(dir, "library/index.xml");
		assertTrue(index.exists());
		assertEquals(8, ((java.util.Collection<?>) first.getComponents()).size());

		LibraryManagerBase second = start();
		// The most recently initialised manager becomes the shared instance.
		assertSame(second, LibraryManagerBase.getInstance());
		assertEquals(first.getModel().getSectionNames(), second.getModel().getSectionNames());
		for (LibraryItem li : second.getComponents()) {
			Component c = second.manufactureComponent(li);
			assertEquals(li.getComponentName(), c.getTypeName());
		}

		Graph g = new Graph("eq");
		g.addComponent(new Passthrough("p"));
		File graphFile = new File(dir, "eq.xml");
		try (OutputStream out = new FileOutputStream(graphFile)) {
			XmlGraphCodec.save(g, out);
		}
		// The index is rewritten to hold the new item, and a ".1" copy is kept beside it.
		second.defineItemFromGraph("Graphs", "Eq", g, null, null, graphFile.getPath());
		assertTrue(new File(dir, "library/index.xml.1").exists());
		assertTrue(Util.loadFile(index).contains("Eq"));
		// A graph item's identifier is the Graph class name, a colon and the graph's file path.
		Graph made = (Graph) second.manufactureComponent(second.getItemByIdentifier(Graph.class.getName() + ":" + graphFile.getPath()));
		assertEquals(graphFile.getPath(), made.getAttribute("sourcefile"));
		assertEquals(1, made.getComponents().size());
	}

	@Test
	void classLoaderKeepsItsClassesAndFindsNoMissingResource() throws Exception {
		File source = new File(dir, "Made.java");
		Util.saveFile(source, "public class Made {}");
		// Compiles Made.java into the folder that the loader reads; 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		ClassLoaderBase loader = new ClassLoaderBase(dir.getPath(), false);
		Class<?> made = loader.loadClass("Made");
		loader.reset();
		// reset keeps classes already loaded, so the same Class comes back.
		assertSame(made, loader.loadClass("Made"));
		assertNull(loader.loadBinary("Missing.png"));
	}

	@Test
	void extendedLibraryReadsItsOwnIndex() throws Exception {
		LibraryModel m = new LibraryModel();
		m.addComponent("Extra", LibraryXmlCodecTest.item("Pass", Passthrough.class.getName(), null));
		new File(dir, "library").mkdirs();
		LibraryXmlCodec.save(m, new File(dir, "library/index.xml"));

		// Reads library/index.xml under the given folder.
		ExtendedLibrary ext = new ExtendedLibrary(dir.getPath());
		ext.init();
		LibraryItem li = ext.getItemByIdentifier(Passthrough.class.getName());
		assertSame(ext, li.getLibrary());
		assertEquals("Passthrough", ext.manufactureComponent(li).getTypeName());
	}
}
