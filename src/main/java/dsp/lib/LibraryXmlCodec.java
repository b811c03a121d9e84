/*
 * Converts between a LibraryModel and XML. load parses with DOM, builds a new model of sections,
 * items and included libraries, and hands it to the library in a single setModel call at the end.
 * save builds a DOM from the model and writes it, indented, through a Transformer. The optional
 * icon, symbol and graph attributes read as null when absent and are left out when null, so a null
 * survives a save and reload.
 */
package dsp.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a library model as XML: the library name, its sections in order with their
 * items, and the libraries it includes, by source.
 *
 * <pre>
 * &lt;library name="..."&gt;
 *   &lt;section name="..."&gt;&lt;item name="" class="" icon="" symbol="" graph="" builtin=""/&gt;&lt;/section&gt;
 *   &lt;include source="..."/&gt;
 * &lt;/library&gt;
 * </pre>
 */
public class LibraryXmlCodec {

	/**
	 * @throws FileNotFoundException when the file does not exist
	 */
	public static void load(Library library, File file) throws Exception {
		// Checking first gives a FileNotFoundException naming the path, rather than a parser
		// error.
		if (!file.exists())
			throw new FileNotFoundException(file.getPath());
		try (InputStream in = new FileInputStream(file)) {
			load(library, in);
		}
	}

	/**
	 * Gives the library a new model read from the stream; its items belong to that library and
	 * each included library is made and initialised from its source.
	 */
	public static void load(Library library, InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The empty access lists stop the parser fetching external DTDs and schemas.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();

		LibraryModel model = new LibraryModel();
		model.setLibraryName(root.getAttribute("name"));
		// getElementsByTagName matches descendants at any depth, not only direct children, and the
		// same holds for item and include below.
		NodeList sections = root.getElementsByTagName("section");
		for (int i = 0; i < sections.getLength(); i++) {
			Element section = (Element) sections.item(i);
			// An empty section is still recorded, and a second section with the same name does not
			// replace the set of the first.
			model.getItems().putIfAbsent(section.getAttribute("name"), new LinkedHashSet<>());
			NodeList items = section.getElementsByTagName("item");
			for (int j = 0; j < items.getLength(); j++) {
				Element e = (Element) items.item(j);
				LibraryItem li = new LibraryItem();
				// A DOM getAttribute on a missing attribute returns "", so a missing name or class
				// becomes an empty string rather than null.
				li.setComponentName(e.getAttribute("name"));
				li.setComponentClazz(e.getAttribute("class"));
				li.setComponentIcon(optional(e, "icon"));
				li.setComponentSymbol(optional(e, "symbol"));
				li.setComponentGraphFile(optional(e, "graph"));
				// parseBoolean is true only for "true" in any case; a missing attribute reads as
				// "" and so as false.
				li.setBuiltIn(Boolean.parseBoolean(e.getAttribute("builtin")));
				li.setLibrary(library);
				model.addComponent(section.getAttribute("name"), li);
			}
		}
		NodeList includes = root.getElementsByTagName("include");
		for (int i = 0; i < includes.getLength(); i++) {
			// Each include is built and initialised during load, so one that fails throws before
			// setModel and the library keeps its old model.
			ExtendedLibrary included = new ExtendedLibrary(((Element) includes.item(i)).getAttribute("source"));
			included.init();
			model.addLibrary(included);
		}
		library.setModel(model);
	}

	public static void save(LibraryModel model, File file) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("library");
		// An omitted name reads back as "" on load, not null.
		if (model.getLibraryName() != null)
			root.setAttribute("name", model.getLibraryName());
		doc.appendChild(root);
		for (String sectionName : model.getSectionNames()) {
			Element section = doc.createElement("section");
			section.setAttribute("name", sectionName);
			for (LibraryItem li : model.getSection(sectionName)) {
				Element e = doc.createElement("item");
				e.setAttribute("name", li.getComponentName());
				e.setAttribute("class", li.getComponentClazz());
				setOptional(e, "icon", li.getComponentIcon());
				setOptional(e, "symbol", li.getComponentSymbol());
				setOptional(e, "graph", li.getComponentGraphFile());
				// Writes "true" or "false", which parseBoolean reads back.
				e.setAttribute("builtin", "" + li.isBuiltIn());
				section.appendChild(e);
			}
			root.appendChild(section);
		}
		for (Library l : model.getLibraries()) {
			Element include = doc.createElement("include");
			// An included library is saved only by its source; load rebuilds it from that source.
			include.setAttribute("source", l.getSource());
			root.appendChild(include);
		}
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Asks for two-space indentation from transformers that recognise this property.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		// StreamResult writes to the file, replacing what was there.
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}

	/**
	 * A missing attribute reads as null, as the item had it before saving.
	 */
	private static String optional(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static void setOptional(Element e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}
}
