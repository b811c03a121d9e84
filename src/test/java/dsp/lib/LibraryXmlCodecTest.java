/*
 * Checks that LibraryXmlCodec round-trips a library model. A nested library is saved to its own
 * index.xml, and a main model with two sections plus that nested library is saved beside it. The
 * result is then loaded into a fresh ExtendedLibrary and compared through describe. Loaded items
 * must point back at the library they were loaded into, the nested library's items must be found
 * by class identifier, and a missing file must raise FileNotFoundException.
 */
package dsp.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryXmlCodecTest {
	@TempDir
	File dir;

	/**
	 * The built-in flag comes from the graph file: a null graph means built-in, so "Adder" is
	 * built-in and "Eq" with eq.xml is not.
	 */
	static LibraryItem item(String name, String clazz, String graph) {
		LibraryItem li = new LibraryItem();
		li.setComponentName(name);
		li.setComponentClazz(clazz);
		li.setComponentGraphFile(graph);
		li.setBuiltIn(graph == null);
		return li;
	}

	/**
	 * Flattens a model into strings: its name, one entry per item as
	 * section/name/class/graph/builtIn, then each included library's source with its section
	 * names. Comparing two such lists checks order as well as content.
	 */
	static List<String> describe(LibraryModel m) {
		List<String> out = new ArrayList<>();
		out.add(m.getLibraryName());
		for (String section : m.getSectionNames())
			for (LibraryItem li : m.getSection(section))
				out.add(section + "/" + li.getComponentName() + "/" + li.getComponentClazz() + "/"
						+ li.getComponentGraphFile() + "/" + li.isBuiltIn());
		for (Library l : m.getLibraries())
			out.add(l.getSource() + "=" + l.getModel().getSectionNames());
		return out;
	}

	@Test
	void savedModelLoadsBackTheSame() throws Exception {
		File included = new File(dir, "included");
		// Makes included/library so the inner index.xml has a folder to be written into.
		new File(included, "library").mkdirs();
		LibraryModel inner = new LibraryModel();
		inner.setLibraryName("Inner");
		inner.addComponent("Extra", item("Thing", "x.Thing", null));
		LibraryXmlCodec.save(inner, new File(included, "library/index.xml"));

		LibraryModel m = new LibraryModel();
		m.setLibraryName("Main");
		m.addComponent("Primitives", item("Adder", "dsp.graph.components.Adder", null));
		m.addComponent("Graphs", item("Eq", "dsp.graph.Graph", "eq.xml"));
		ExtendedLibrary includedLibrary = new ExtendedLibrary(included.getPath());
		includedLibrary.init();
		m.addLibrary(includedLibrary);
		File f = new File(dir, "index.xml");
		LibraryXmlCodec.save(m, f);

		ExtendedLibrary loaded = new ExtendedLibrary(dir.getPath());
		LibraryXmlCodec.load(loaded, f);
		assertEquals(describe(m), describe(loaded.getModel()));
		// The first item of a loaded section must carry the ExtendedLibrary passed to load.
		assertSame(loaded, loaded.getModel().getSection("Primitives").iterator().next().getLibrary());
		assertNotNull(loaded.getModel().getLibraries().iterator().next().getItemByIdentifier("x.Thing"));

		assertThrows(FileNotFoundException.class, () -> LibraryXmlCodec.load(loaded, new File(dir, "missing.xml")));
	}
}
