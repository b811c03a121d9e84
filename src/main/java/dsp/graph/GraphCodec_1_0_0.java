/*
 * Reads and writes DSP graphs as XML tagged with format "1.0.0". Saving starts in doSave, which
 * builds a DOM and calls doSaveGraph; that method writes the graph's inputs, controls, outputs,
 * junctions and attributes, then its components, recursing into graphs that have no sourcefile
 * attribute. Every saved object is named by a numeric string from getReferenceForWriting, whose
 * map lives on the instance, so a port first written under a junction and later under its
 * component gets the same ref. Loading parses the XML, builds components through
 * LibraryManagerBase and records components and ports in a String-to-object map by ref; only then
 * does it define graph ports and reconnect junctions from that map.
 */
package dsp.graph;

import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This loads/saves DSP graphs, in built-in format. The format is XML.
 */
class GraphCodec_1_0_0 implements GraphCodec  {

	/**
	 * Written as the format attribute of the root graph element; the loader shown here does not
	 * read it back.
	 */
	public static final String FORMAT_VERSION = "1.0.0";
	
	// Maps saved objects to their short numeric references
	private HashMap<Object, String> references = new HashMap<Object, String>();
	/**
	 * Next ref to hand out; it starts at 1 and is never reset, so numbering runs on across every
	 * save made with the same instance, embedded graphs included, which keeps refs unique within
	 * one file.
	 */
	private int referenceCounter = 1;

	public GraphCodec_1_0_0() {
		
	}
	
	/* (non-Javadoc)
	 * @see dsp.graph.GraphCodec#newInstance()
	 */
	@Override
	public GraphCodec newInstance() {
		// A fresh codec has an empty reference map and a counter at 1, so a save through it
		// numbers objects from 1 again.
		return new GraphCodec_1_0_0();
	}
	
	/**
	 * Loads a standalone graph document into a new ThreadSafeGraph; the empty name given here is
	 * replaced by the name attribute in the overload it calls.
	 */
	private Graph doLoad(HashMap<String, Object> references, InputStream in)
			throws Exception {
		Graph graph = new ThreadSafeGraph("");
		doLoad(references, graph, in);
		return graph;
	}
	
	/* (non-Javadoc)
	 * @see dsp.graph.GraphCodec#doLoad(java.util.HashMap, dsp.graph.Graph, java.io.InputStream)
	 */
	@Override
	public void doLoad(HashMap<String, Object> references, Graph graph, InputStream in)
			throws Exception {

		// A null map is replaced by a local one, so loading still works but the caller cannot see
		// the refs collected.
		if (references == null) {
			references = new HashMap<String, Object>();
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(in);

		Element graphNode = doc.getDocumentElement();
		String graphName = graphNode.getAttribute("name");
		String overrideName = graphNode.getAttribute("overrideName");
		graph.setAssignedName(graphName);
		// getAttribute returns an empty string for a missing attribute, so an absent or empty
		// overrideName becomes null.
		graph.setOverrideName(overrideName.isEmpty() ? null : overrideName);

		NodeList componentsNodeList = graphNode.getElementsByTagName("components");
		// Takes the first components element in document order; doSaveGraph always writes one, and
		// nested ones sit inside it, so this is the top-level one. A document without it fails
		// with a NullPointerException on the next line.
		Element componentsNode = (Element) componentsNodeList.item(0);

		NodeList componentNodes = componentsNode.getElementsByTagName("component");

		//
		// Load components
		for (int i = 0; i < componentNodes.getLength(); i++) {
			Node node = componentNodes.item(i);
			// getElementsByTagName also returns components of embedded graphs, which are loaded by
			// their own recursive call; this check keeps only direct children.
			if (!node.getParentNode().equals(componentsNode)) {
				continue;
			}
			Element componentNode = (Element) node;
			String ref = componentNode.getAttribute("ref");
			String name = componentNode.getAttribute("name");
			String clazz = componentNode.getAttribute("class");
			String type = componentNode.getAttribute("type");
			Component component = null;
			LibraryItem li = new LibraryItem();
			li.setComponentClazz(clazz);
			li.setComponentName(name);
			// Graph components are either embedded, marked graph="embed" with a nested graph
			// element, or name a graph file, which is passed to the library item so the library
			// manager builds it like any other component.
			if ("graph".equalsIgnoreCase(type)) {
				String graphLibRef = componentNode.getAttribute("graph");
				if (graphLibRef == null || "embed".equals(graphLibRef)) {
					NodeList whereGraphShouldBe = componentNode.getElementsByTagName("graph");
					// The nested graph is loaded with the same map; since the saver numbers every
					// level from one counter, its refs do not clash with this level's.
					component = readEmbeddedGraph(references, whereGraphShouldBe.item(0));
					references.put(ref, component);
					graph.addComponent(component);
					// Embedded graphs are saved without component-level port or attribute lists,
					// so the rest of this loop body is skipped for them.
					continue;
				} else {
					li.setBuiltIn(false);
					li.setComponentGraphFile(graphLibRef);
				}
			}
			if (component==null) {
				// Built from the class and name only; attributes and port settings are applied
				// afterwards.
				component = LibraryManagerBase.getInstance().manufactureComponent(li);
			}
			component.setAssignedName(name);
			references.put(ref, component);
			graph.addComponent(component);
			
			// item(0) is this component's own element, because the saver writes no nested graph
			// inside non-embedded components.
			NodeList attrNodesOuter = componentNode.getElementsByTagName("attributes");
			Element attrsNode = (Element)attrNodesOuter.item(0);
			if (attrsNode != null) {
				NodeList attrNodes = attrsNode.getElementsByTagName("attribute");
				for (int j = 0; j < attrNodes.getLength(); j++) {
					Node attrNode = attrNodes.item(j);
					Element attrElement = (Element) attrNode;
					String attrName = attrElement.getAttribute("key");
					String attrValue = attrElement.getAttribute("value");
						component.setAttribute(attrName, attrValue);
				}
			}
			
			NodeList portNodesOuter = componentNode.getElementsByTagName("inputs");
			Element inputPortsNode = (Element)portNodesOuter.item(0);
				if (inputPortsNode != null) {
				NodeList portNodes = inputPortsNode.getElementsByTagName("input");
				for (int j = 0; j < portNodes.getLength(); j++) {
					Node portNode = portNodes.item(j);
					Element portElement = (Element) portNode;
					String portName = portElement.getAttribute("name");
					String refValue = portElement.getAttribute("ref");
					// Each input ref is mapped to the live port so that junction drains and graph
					// inputs saved under that ref can be resolved later.
					Port theport = component.getInputPort(portName);
					references.put(refValue, theport);
				}
			}

			NodeList portNodesCrtlOuter = componentNode.getElementsByTagName("controls");
			Element controlPortsNode = (Element)portNodesCrtlOuter.item(0);
			if (controlPortsNode != null) {
				NodeList portNodes = controlPortsNode.getElementsByTagName("control");
				for (int j = 0; j < portNodes.getLength(); j++) {
					Node portNode = portNodes.item(j);
					Element portElement = (Element) portNode;
					String portName = portElement.getAttribute("name");
					String refValue = portElement.getAttribute("ref");
					String min = portElement.getAttribute("min");
					String max = portElement.getAttribute("max");
					// Control ports are held among a component's inputs, as addControls reads them
					// from getInputs, so they are looked up the same way; a port here that is not
					// a ControlPort is neither configured nor mapped.
					Port theport = component.getInputPort(portName);
					if (theport instanceof ControlPort) {
						// Bad numeric text makes Float.parseFloat throw, and DisplayMode.valueOf
						// throws for an unknown name; either one ends the whole load.
						if (max.length()>0)
							((ControlPort)theport).setMaximumValue(Float.parseFloat(max));
						if (min.length()>0)
							((ControlPort)theport).setMinimumValue(Float.parseFloat(min));
						String controlVal = portElement.getAttribute("value");
						// The value is present only when the control was not attached to a
						// junction at save time; otherwise the port keeps its current value.
						if (controlVal != null && controlVal.length() != 0)
							((ControlPort)theport).setValue(Float.parseFloat(controlVal));
						String displayMode = portElement.getAttribute("displayMode");
						if (displayMode != null && displayMode.length()!=0) {
							((ControlPort)theport).setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
						}
						references.put(refValue, theport);
					}
				}
			}

			NodeList outportNodesOuter = componentNode.getElementsByTagName("outputs");
			Element outputPortsNode = (Element)outportNodesOuter.item(0);
			if (outputPortsNode != null) {
				NodeList portNodes = componentNode.getElementsByTagName("output");
				for (int j = 0; j < portNodes.getLength(); j++) {
					Node portNode = portNodes.item(j);
					Element portElement = (Element) portNode;
					String portName = portElement.getAttribute("name");
					String refValue = portElement.getAttribute("ref");
					// These output refs are what junction source attributes point to.
					references.put(refValue, component.getPort(portName));
				}
			}

		}

		//
		// Load graph inputs
		NodeList graphInputNodes = graphNode.getElementsByTagName("inputs");
		// Component loading must finish first, because graph inputs, controls and outputs name
		// component ports by ref. item(0) is the graph's own inputs element, since doSaveGraph
		// writes it before the components element that holds the components' ones.
		Element graphInputPortsNode = (Element)graphInputNodes.item(0);
		if (graphInputPortsNode != null) {
			NodeList portNodes = graphInputPortsNode.getElementsByTagName("input");
			for (int i = 0; i < portNodes.getLength(); i++) {
				Node node = portNodes.item(i);

				Element elem = (Element) node;
				String ref = elem.getAttribute("ref");
				String wrappedRef = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");

				// wrapped is the reference key
				InputPort port = (InputPort) references.get(wrappedRef);

				// With a matched wrappedPortRef the new graph port is stored under the element's
				// own ref; otherwise that own ref is tried as the port to wrap.
				if (port == null) {
					// Fall back to the port's own ref
					port = (InputPort) references.get(ref);
					if (port == null) {
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort "
								+ wrappedRef);
					} else {

						// graphLabel, when present and non-empty, replaces the name only in this
						// fallback branch; controls and outputs below do the same.
						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0) {
							name = graphLabel;
						}

						Port p = graph.defineGraphInput(name, port);
						// Stored under "x" plus the ref so the entry already held under that ref,
						// the wrapped port itself, is not overwritten.
						references.put("x" + ref, p);
					}
				} else {
					Port p = graph.defineGraphInput(name, port);
					references.put(ref, p);
				}
			}
		}


		//
		// Load graph control ports
		NodeList graphControlNodes = graphNode.getElementsByTagName("controls");
		Element graphControlPortsNode = (Element)graphControlNodes.item(0);
		if (graphControlPortsNode != null) {
			NodeList portNodes = graphControlPortsNode.getElementsByTagName("control");
			for (int i = 0; i < portNodes.getLength(); i++) {
				Node node = portNodes.item(i);

				Element elem = (Element) node;
				String ref = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");
				String min = elem.getAttribute("min");
				String max = elem.getAttribute("max");
				String def = elem.getAttribute("def");

				// wrapped is the reference key
				ControlPort port = (ControlPort) references.get(ref);
				// Same lookup order as graph inputs. In this fallback branch only the display mode
				// is applied and the new port is not put in the map; min, max and def are applied
				// only in the wrapped branch below.
				if (port == null) {
					ref = elem.getAttribute("ref");
					port = (ControlPort) references.get(ref);
					if (port == null) {
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort " + ref);
					} else {

						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0) {
							name = graphLabel;
						}

						GraphControlPort p = (GraphControlPort) graph.defineGraphInput(name, port);
						String displayMode = elem.getAttribute("displayMode");
						if (displayMode != null && displayMode.length()!=0) {
							p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
						}
					}
				} else {
					GraphControlPort p = (GraphControlPort)graph.defineGraphInput(name, port);
					String displayMode = elem.getAttribute("displayMode");
					if (displayMode != null && displayMode.length()!=0) {
						p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
					}
					
					// min, max and def appear only where the graph port differed from the port it
					// wraps at save time, so absent ones leave the port's current values.
					if (min.length() > 0) {
						p.setMinimumValue(Float.parseFloat(min));
					}
					if (max.length() > 0) {
						p.setMaximumValue(Float.parseFloat(max));
					}
					if (def.length() > 0) {
						p.setDefaultValue(Float.parseFloat(def));
					}
					String myref = elem.getAttribute("ref");
					// Stored under the graph control's own ref so junctions saved against it
					// resolve.
					references.put(myref, p);
				}
			}

		}

		
		//
		// Load graph outputs
		NodeList graphOutputNodes = graphNode.getElementsByTagName("outputs");
		Element graphOutputPortsNode = (Element)graphOutputNodes.item(0);
		if (graphOutputPortsNode != null) {
			NodeList portNodes = graphOutputPortsNode.getElementsByTagName("output");
			for (int i = 0; i < portNodes.getLength(); i++) {
				Node node = portNodes.item(i);

				Element elem = (Element) node;
				String ref = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");

				OutputPort port = (OutputPort) references.get(ref);
				// As for controls, a port defined in the fallback branch is not stored in the map.
				if (port == null) {
					ref = elem.getAttribute("ref");
					port = (OutputPort) references.get(ref);
					if (port == null) {
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort " + ref);
					} else {

						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0) {
							name = graphLabel;
						}

						graph.defineGraphOutput(name, port);
					}
				} else {
					Port p = graph.defineGraphOutput(name, port);
					String myref = elem.getAttribute("ref");
					references.put(myref, p);
				}
			}
		}
		
		// The first attributes element in document order is the graph's own, because doSaveGraph
		// writes it before the components element.
		NodeList attrNodesOuter = graphNode.getElementsByTagName("attributes");
		Element attrsNode = (Element)attrNodesOuter.item(0);
		if (attrsNode != null) {
			NodeList attrNodes = attrsNode.getElementsByTagName("attribute");
			for (int j = 0; j < attrNodes.getLength(); j++) {
				Node attrNode = attrNodes.item(j);
				Element attrElement = (Element) attrNode;
				String attrName = attrElement.getAttribute("key");
				String attrValue = attrElement.getAttribute("value");
					graph.setAttribute(attrName, attrValue);
			}
		}


		//
		// Load junctions
		
		NodeList junctionNodesWrapper = graphNode.getElementsByTagName("junctions");
		Element junctionsNode = (Element)junctionNodesWrapper.item(0);
		if (junctionsNode != null) {
			// Junctions come last so every port they name is already in the map. If the source ref
			// is unknown no drain is connected, and a drain whose ref is unknown is skipped.
			NodeList junctionNodes = junctionsNode.getElementsByTagName("junction");
			for (int i = 0; i < junctionNodes.getLength(); i++) {
				Node node = junctionNodes.item(i);
				Element junctionNode = (Element)node;
				String sourceRef = junctionNode.getAttribute("source");
				
				OutputPort outp = (OutputPort) references.get(sourceRef);
				
				NodeList drainsNodeWrapper = junctionNode.getElementsByTagName("drains");
				Element drainsNode = (Element)drainsNodeWrapper.item(0);
				if (drainsNode != null) {
					NodeList drainNodes = drainsNode.getElementsByTagName("drain");
					for (int j = 0; j < drainNodes.getLength(); j++) {
						Node dn = drainNodes.item(j);
						Element de = (Element)dn;
						if (de != null) {
							String drainRef = de.getAttribute("ref");
							InputPort inp = (InputPort)references.get(drainRef);
							if (outp != null && inp != null) {
								try {
									// The stored ports are resolved through getTargetPort before
									// connecting; a failed connection is logged and loading goes
									// on with the remaining drains.
									graph.connect((OutputPort) outp.getTargetPort(), (InputPort) inp.getTargetPort());
								} catch (Exception e) {
									Logger.log("Could not restore connection while loading : "+e.getMessage());
								}
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Turns a nested graph element back into a standalone XML document in memory and loads it
	 * through the private doLoad, so an embedded graph goes through the same parsing as a
	 * top-level file and its ports land in the shared map.
	 */
	private Component readEmbeddedGraph(HashMap<String, Object> references, Node node) throws Exception {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = transformerFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				
		DOMSource source = new DOMSource(node);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult res = new StreamResult(baos);
		
		transformer.transform(source, res);

		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

		return doLoad(references, bais);
	}

	/**
	 * Returns the same ref each time an equal object is passed; a new object gets the counter's
	 * current value as text, then the counter moves on. Example: a first port gives "1", a new
	 * component "2", and that first port again "1".
	 */
	String getReferenceForWriting(Object o){
		if (references.containsKey(o)){
			return references.get(o);
		} else {
		    String ref = Integer.toString(referenceCounter++);
			references.put(o, ref);
			return ref;
		}
	}
	
	/* (non-Javadoc)
	 * @see dsp.graph.GraphCodec#doSave(dsp.graph.Graph, java.io.OutputStream)
	 */
	@Override
	public void doSave(Graph graph, OutputStream out) throws Exception {
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		dbFactory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();
		
		Element graphElement = doc.createElement("graph");

		graphElement.setAttribute("name", graph.getAssignedName());
		graphElement.setAttribute("overrideName", graph.getOverrideName());
		graphElement.setAttribute("format", FORMAT_VERSION);	
		// Asks parsers to keep whitespace, matching the loader's
		// setIgnoringElementContentWhitespace(false).
		graphElement.setAttribute("xml:space","preserve");
		doc.appendChild(graphElement);
		
		// This can be called recursively ...
		doSaveGraph(graph, doc,graphElement);

		// Indentation is cosmetic: the loader finds elements by tag name, so the added whitespace
		// does not change what is read back.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = transformerFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				
		DOMSource source = new DOMSource(doc);
		StreamResult res = new StreamResult(out);
		
		transformer.transform(source, res);
	}

	/**
	 * Writes the graph-level lists before components, which the loader relies on: it takes the
	 * first element of each tag name in document order, and the components element is where nested
	 * graphs and per-component lists live. Refs given to ports in junctions here match those given
	 * to the same ports when their components are written later.
	 */
	void doSaveGraph(Graph graph,Document doc,Element graphElement){
		Element inputsElement = doc.createElement("inputs");
		addInputs(graph,doc,inputsElement);
		graphElement.appendChild(inputsElement);

		Element controlsElement = doc.createElement("controls");
		addControls(graph,doc,controlsElement);
		graphElement.appendChild(controlsElement);

		Element outputsElement = doc.createElement("outputs");
		addOutputs(graph,doc,outputsElement);
		graphElement.appendChild(outputsElement);

		Element junctionsElement = doc.createElement("junctions");
		addJunctions(graph,doc,junctionsElement);
		graphElement.appendChild(junctionsElement);

		Element attrsElement = doc.createElement("attributes");
		addAttributes(graph,doc,attrsElement);
		graphElement.appendChild(attrsElement);

		Element componentsElement = doc.createElement("components");
		for (Component component : graph.getComponents()) {
			Element componentElement = doc.createElement("component");
			componentElement.setAttribute("name", component.getAssignedName());
			componentElement.setAttribute("ref", getReferenceForWriting(component));	
			componentElement.setAttribute("type", component.getTypeName());		
			componentElement.setAttribute("class", component.getClass().getName());
			
			// Only graph components with no sourcefile attribute are embedded whole; for the
			// others the file path is recorded, and their ports and attributes are written as
			// for any other component.
			if (LibraryManagerBase.isGraph(component.getClass())){
				Graph g = (Graph)component;
				String graphFile = g.getAttribute("sourcefile");
				// A graph with no sourcefile attribute has no file to reload from, so its whole
				// structure is written inside the component and loaded back through
				// readEmbeddedGraph.
				if (graphFile==null){
						componentElement.setAttribute("graph", "embed");
						//Must be embedded in this
						Element embeddedGraph = doc.createElement("graph");
						embeddedGraph.setAttribute("name", g.getAssignedName());
						embeddedGraph.setAttribute("overrideName", g.getOverrideName());
						componentElement.appendChild(embeddedGraph);
						//Now recursively add the embedded graph
						doSaveGraph(g,doc,embeddedGraph);
					} else {
						componentElement.setAttribute("graph", graphFile);
					}				
				}
				// Per-component lists are skipped for embedded graphs, matching the loader, which
				// stops after the nested graph; their ports are listed inside the nested graph
				// element instead.
				if (!"embed".equals(componentElement.getAttribute("graph"))) {
				Element cinputsElement = doc.createElement("inputs");
				addInputs(component,doc,cinputsElement);
				componentElement.appendChild(cinputsElement);

				Element ccontrolsElement = doc.createElement("controls");
				addControls(component,doc,ccontrolsElement);
				componentElement.appendChild(ccontrolsElement);

				Element coutputsElement = doc.createElement("outputs");
				addOutputs(component,doc,coutputsElement);
				componentElement.appendChild(coutputsElement);
				Element cattrsElement = doc.createElement("attributes");
				addAttributes(component,doc,cattrsElement);
				componentElement.appendChild(cattrsElement);
			}			
			componentsElement.appendChild(componentElement);
		}

		graphElement.appendChild(componentsElement);
	}

	private void addAttributes(Component component, Document doc, Element attrsElement) {
		Map<String, String> attributes = component.getAttributes();
		// A component may return null attributes; then the element stays empty.
		if (attributes!=null){
			for (Map.Entry<String, String> entry: attributes.entrySet()){
				Element elem = doc.createElement("attribute");
				elem.setAttribute("key", entry.getKey());
				elem.setAttribute("value", entry.getValue());
				attrsElement.appendChild(elem);
			}
		}
	}

	private void addJunctions(Graph graph,final Document doc,Element junctionsElement){
		for (Junction junction : graph.getJunctions()) {
			Element junctionElement = doc.createElement("junction");
			junctionElement.setAttribute("ref", getReferenceForWriting(junction));
			// Source and drains are written as refs so the loader can connect them once all ports
			// are mapped; the source attribute is omitted when the junction has no source.
			if (junction.getSource() != null){
				junctionElement.setAttribute("source", getReferenceForWriting(junction.getSource()));
			}
			Element drainsElement = doc.createElement("drains");
			for (Port port : junction.getDrains()){
				Element drainElement = doc.createElement("drain");
				drainElement.setAttribute("ref", getReferenceForWriting(port));
				drainsElement.appendChild(drainElement);
			}
			junctionElement.appendChild(drainsElement);
			junctionsElement.appendChild(junctionElement);
		}
	}
	
	private void addInputs(Component graph,final Document doc,Element inputsElement){
		for (Port port : graph.getInputs()) {
			// Control ports are among the inputs but are written by addControls, so they are
			// skipped here to avoid listing them twice.
			if (port instanceof ControlPort) continue;
			// Graph-level input ports also record the ref of the port they wrap, which the loader
			// looks up first.
			if (port instanceof GraphInputPort) {
				GraphInputPort iport = (GraphInputPort)port;
				Port wrappedPort = iport.getWrappedPort();
				Element inputElement = doc.createElement("input");
				inputElement.setAttribute("name", iport.getName());
				inputElement.setAttribute("ref", getReferenceForWriting(iport));
				inputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				inputsElement.appendChild(inputElement);
			} else if (port instanceof InputPort){
				InputPort iport = (InputPort)port;
				Element inputElement = doc.createElement("input");
				inputElement.setAttribute("name", iport.getName());
				inputElement.setAttribute("ref", getReferenceForWriting(iport));
				inputsElement.appendChild(inputElement);
			} 
		}
	}

	private void addControls(Component graph,final Document doc,Element controlsElement){
		for (Port port : graph.getInputs()) {
			if (port instanceof GraphControlPort) {
				GraphControlPort iport = (GraphControlPort)port;
				ControlPort wrappedPort = (ControlPort)iport.getWrappedPort();
				Element controlElement = doc.createElement("control");
				controlElement.setAttribute("name", iport.getName());
				controlElement.setAttribute("ref", getReferenceForWriting(iport));
				controlElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				controlElement.setAttribute("displayMode", iport.getDisplayMode().toString());
				
				// Bounds and default are written only when they differ exactly (float !=) from the
				// wrapped port's. Example: wrapped min 0.0 and graph min 0.0 writes nothing; graph
				// min 0.5 writes min="0.5".
				if (iport.getMinimumValue()!=wrappedPort.getMinimumValue())
					controlElement.setAttribute("min", ""+iport.getMinimumValue());
				if (iport.getMaximumValue()!=wrappedPort.getMaximumValue())
					controlElement.setAttribute("max", ""+iport.getMaximumValue());
				if (iport.getDefaultValue()!=wrappedPort.getDefaultValue())
					controlElement.setAttribute("def", ""+iport.getDefaultValue());
				controlsElement.appendChild(controlElement);
			} else if (port instanceof ControlPort){
				ControlPort cport = (ControlPort)port;
				Element controlElement = doc.createElement("control");
				controlElement.setAttribute("name", cport.getName());
				controlElement.setAttribute("ref", getReferenceForWriting(cport));
				// Plain controls always carry min and max; value is left out when the port is
				// attached to a junction, so on load a connected control's value is not set from
				// the file.
				controlElement.setAttribute("min", ""+cport.getMinimumValue());
				controlElement.setAttribute("max", ""+cport.getMaximumValue());
				controlElement.setAttribute("displayMode", cport.getDisplayMode().toString());
				if (cport.getJunction()==null)
					controlElement.setAttribute("value", ""+cport.getValue());
				controlsElement.appendChild(controlElement);
			} 
		}
	}
	
	private void addOutputs(Component graph,final Document doc,Element outputsElement){
		for (Port port : graph.getOutputs()) {
			// Same scheme as addInputs: graph output ports add wrappedPortRef, which the loader
			// tries before the port's own ref.
			if (port instanceof GraphOutputPort) {
				GraphOutputPort iport = (GraphOutputPort)port;
				Port wrappedPort = iport.getWrappedPort();
				Element outputElement = doc.createElement("output");
				outputElement.setAttribute("name", iport.getName());
				outputElement.setAttribute("ref", getReferenceForWriting(iport));
				outputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				outputsElement.appendChild(outputElement);
			} else if (port instanceof OutputPort){
				OutputPort oport = (OutputPort)port;
				Element outputElement = doc.createElement("output");
				outputElement.setAttribute("name", oport.getName());
				outputElement.setAttribute("ref", getReferenceForWriting(oport));
				outputsElement.appendChild(outputElement);
			} 
		}
	}
}
