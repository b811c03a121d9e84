/*
 * Reads and writes a graph of components as XML in the "1.0.10" format. Saving walks the graph
 * through doSaveGraph and gives each component, port and junction a numeric ref from
 * getReferenceForWriting, so later elements can point back at earlier ones; embedded subgraphs
 * become nested graph elements written by the same method. Loading parses the XML, builds
 * components through the library manager, and fills a ref-to-object map as it goes: first
 * components and their ports, then graph inputs, controls and outputs, then attributes, and last
 * junctions, which look up both ends in that map to reconnect ports. Embedded subgraphs load
 * recursively into the same map.
 */
package dsp.graph;

import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.res.Resource;
import dsp.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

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
 * Keeps ref state only for writing, so one instance numbers one save; loading keeps its refs in
 * the map passed to doLoad instead.
 */
class GraphCodec_1_0_10 implements GraphCodec
{
	public static final String FORMAT_VERSION = "1.0.10";
	/**
	 * Maps each object already written to its ref string, so every later mention of the same port
	 * or component reuses that ref. Lookups use the objects' equals and hashCode.
	 */
	private HashMap<Object, String> references = new HashMap<Object, String>();
	/**
	 * Next ref to hand out; refs start at "1" and are never reset within an instance.
	 */
	private int referenceCounter = 1;

	public GraphCodec_1_0_10()
	{
	}

	@Override
	public GraphCodec newInstance()
	{
		// A fresh codec has an empty ref map and a counter at 1; reusing one instance for another
		// save continues the count and keeps the earlier refs.
		return new GraphCodec_1_0_10();
	}

	/**
	 * The format a save writes; formats read by this codec name their own.
	 */
	String getFormatVersion()
	{
		return FORMAT_VERSION;
	}

	/**
	 * Creates an empty-named ThreadSafeGraph and fills it; used for embedded subgraphs, whose name
	 * and overrideName then come from their own graph element.
	 */
	private Graph doLoad(HashMap<String, Object> references, InputStream in)
			throws Exception
	{
		Graph graph = new ThreadSafeGraph("");
		doLoad(references, graph, in);
		return graph;
	}

	@Override
	public void doLoad(HashMap<String, Object> references, Graph graph,
			InputStream in) throws Exception
	{
		// A caller may pass null to start with an empty map; embedded subgraphs get the caller's
		// map, so their refs are visible to the enclosing graph.
		if (references == null)
		{
			references = new HashMap<String, Object>();
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Malformed XML makes parse throw, and the exception leaves doLoad before the graph is
		// changed.
		Document doc = builder.parse(in);
		Element graphNode = doc.getDocumentElement();
		String graphName = graphNode.getAttribute("name");
		String overrideName = graphNode.getAttribute("overrideName");
		graph.setAssignedName(graphName);
		// An empty or absent overrideName attribute gives a null override, since the DOM
		// getAttribute returns an empty string for a missing attribute.
		graph.setOverrideName(overrideName.isEmpty() ? null : overrideName);
		NodeList componentsNodeList = graphNode.getElementsByTagName("components");
		// A components element is required: item(0) is null without one and the next line
		// dereferences it. In saved files the outer components element precedes any nested one in
		// document order, so item(0) is this graph's own.
		Element componentsNode = (Element) componentsNodeList.item(0);
		NodeList componentNodes = componentsNode.getElementsByTagName("component");
		for (int i = 0; i < componentNodes.getLength(); i++)
		{
			Node node = componentNodes.item(i);
			// getElementsByTagName searches all descendants, so it also returns components inside
			// embedded subgraphs; only direct children of this components element are loaded here,
			// and the nested ones are loaded by the recursive call.
			if (node.getParentNode().equals(componentsNode))
			{
				Element componentNode = (Element) node;
				String ref = componentNode.getAttribute("ref");
				String name = componentNode.getAttribute("name");
				String clazz = componentNode.getAttribute("class");
				String type = componentNode.getAttribute("type");
				String inbench = componentNode.getAttribute("inbench");
				Component component = null;

				// Manufacture component using library

				LibraryItem li = new LibraryItem();
				li.setComponentClazz(clazz);
				li.setComponentName(name);
				// The type attribute holds the component's type name from save time; a graph type
				// either carries its whole subgraph inline ("embed") or names a graph file.
				if ("graph".equalsIgnoreCase(type))
				{
					String graphLibRef = componentNode.getAttribute("graph");
					if (graphLibRef == null || "embed".equals(graphLibRef))
					{
						NodeList whereGraphShouldBe = componentNode.getElementsByTagName("graph");
						// The nested graph element is reloaded with the shared references map, so
						// the refs of the subgraph's own graph ports can be found by this graph's
						// junctions and port definitions.
						component = readEmbeddedGraph(references, whereGraphShouldBe.item(0));
						if ("true".equals(inbench))
						{
							// For an embedded subgraph the bench flag is set from "true" alone,
							// without asking canChangeBenchState.
							component.setBenchComponent(true);
						}
						references.put(ref, component);
						graph.addComponent(component);
						// Skips the attributes, resources and ports below, because an embedded
						// subgraph has already read those from inside its nested graph element.
						continue;
					}
					else
					{
						// A file-based graph is marked as not built in, and the library item
						// carries the graph file name into manufactureComponent.
						li.setBuiltIn(false);
						li.setComponentGraphFile(graphLibRef);
					}
				}

				if (component == null)
				{
					// The library manager creates the component from the saved class name and
					// component name.
					component = LibraryManagerBase.getInstance()
							.manufactureComponent(li);
				}
				// The saved name is applied after manufacture and replaces any name the library
				// gave the component.
				component.setAssignedName(name);
				// Bench state changes only for components that allow it, and only for the exact
				// strings "true" or "false"; any other value, or no attribute, keeps the
				// manufactured component's state.
				if (component.canChangeBenchState())
				{
					if ("true".equals(inbench))
					{
						component.setBenchComponent(true);
					}
					else if ("false".equals(inbench))
					{
						component.setBenchComponent(false);
					}
				}
				// The component is recorded under the ref that getReferenceForWriting gave it,
				// before its ports are read.
				references.put(ref, component);
				graph.addComponent(component);

				// Component node loaded - now load its parts

				readAttributes(componentNode, component);
				readResources(componentNode, component);

				NodeList portNodesOuter = componentNode.getElementsByTagName("inputs");
				// Only the first inputs element under the component is read; a non-embedded
				// component has no nested graph, so that element is its own.
				Element inputPortsNode = (Element) portNodesOuter.item(0);
				if (inputPortsNode != null)
				{
					NodeList portNodes = inputPortsNode.getElementsByTagName("input");
					for (int j = 0; j < portNodes.getLength(); j++)
					{
						Node portNode = portNodes.item(j);
						Element portElement = (Element) portNode;
						String portName = portElement.getAttribute("name");
						String refValue = portElement.getAttribute("ref");
						// Each port ref maps to the component's port of that name. If no port has
						// that name, null is stored, and a junction that names this ref is not
						// reconnected, because connecting needs both ends.
						Port thePort = component.getInputPort(portName);
						references.put(refValue, thePort);
					}
				}
				NodeList portNodesCrtlOuter = componentNode.getElementsByTagName("controls");
				Element controlPortsNode = (Element) portNodesCrtlOuter.item(0);
				if (controlPortsNode != null)
				{
					NodeList portNodes = controlPortsNode.getElementsByTagName("control");
					for (int j = 0; j < portNodes.getLength(); j++)
					{
						Node portNode = portNodes.item(j);
						Element portElement = (Element) portNode;
						String portName = portElement.getAttribute("name");
						String refValue = portElement.getAttribute("ref");
						String min = portElement.getAttribute("min");
						String max = portElement.getAttribute("max");
						String def = portElement.getAttribute("def");
						// Controls are looked up among the input ports, matching addControls,
						// which writes them from getInputs.
						Port thePort = component.getInputPort(portName);
						if (thePort instanceof ControlPort)
						{
							// Range and default attributes are applied only when non-empty; an
							// unparsable number throws NumberFormatException out of doLoad.
							if (max.length() > 0)
							{
								((ControlPort) thePort)
										.setMaximumValue(Float.parseFloat(max));
							}
							if (min.length() > 0)
							{
								((ControlPort) thePort)
										.setMinimumValue(Float.parseFloat(min));
							}
							if (def.length() > 0)
							{
								((ControlPort) thePort)
										.setDefaultValue(Float.parseFloat(def));
							}

							// A saved control value uses the attribute "value" and is left out
							// when the port was connected, so the port keeps its current value.
							String controlVal = portElement.getAttribute("value");
							if (controlVal != null && controlVal.length() != 0)
							{
								((ControlPort) thePort)
										.setValue(Float.parseFloat(controlVal));
							}
							String displayMode = portElement.getAttribute("displayMode");
							// displayMode must be the exact name of a DisplayMode constant;
							// valueOf throws IllegalArgumentException otherwise.
							if (displayMode != null && displayMode.length() != 0)
							{
								((ControlPort) thePort).setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
							}

							// A ref is stored only when the port really is a ControlPort;
							// otherwise the ref stays unmapped.
							references.put(refValue, thePort);
						}
					}
				}
				NodeList outportNodesOuter = componentNode.getElementsByTagName("outputs");
				Element outputPortsNode = (Element) outportNodesOuter.item(0);
				if (outputPortsNode != null)
				{
					NodeList portNodes = componentNode.getElementsByTagName("output");
					for (int j = 0; j < portNodes.getLength(); j++)
					{
						Node portNode = portNodes.item(j);
						Element portElement = (Element) portNode;
						String portName = portElement.getAttribute("name");
						String refValue = portElement.getAttribute("ref");
						references.put(refValue, component.getPort(portName));
					}
				}
			}
		}

		// load graph inputs
		NodeList graphInputNodes = graphNode.getElementsByTagName("inputs");
		// item(0) finds this graph's own inputs element because doSaveGraph writes it before the
		// components element, so component inputs elements come later in document order.
		Element graphInputPortsNode = (Element) graphInputNodes.item(0);
		if (graphInputPortsNode != null)
		{
			NodeList portNodes = graphInputPortsNode.getElementsByTagName("input");
			for (int i = 0; i < portNodes.getLength(); i++)
			{
				Node node = portNodes.item(i);
				Element elem = (Element) node;
				String ref = elem.getAttribute("ref");
				String wrappedRef = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");
				// A graph input is normally resolved through the ref of the component port it
				// wraps. The graph port that defineGraphInput returns is then stored under the
				// input's own ref, so junctions can name it.
				InputPort port = (InputPort) references.get(wrappedRef);
				if (port == null)
				{
					// Fall back to the port's own reference
					port = (InputPort) references.get(ref);
					if (port == null)
					{
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort " + wrappedRef);
					}
					else
					{
						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0)
						{
							// Use the name stored with the port
							name = graphLabel;
						}
						Port p = graph.defineGraphInput(name, port);
						// In the fallback the port found already sits under ref, so the new graph
						// port is stored under ref with an "x" prefix instead.
						references.put("x" + ref, p);
					}
				}
				else
				{
					Port p = graph.defineGraphInput(name, port);
					references.put(ref, p);
				}
			}
		}
		// load graph controls
		NodeList graphControlNodes = graphNode.getElementsByTagName("controls");
		Element graphControlPortsNode = (Element) graphControlNodes.item(0);
		if (graphControlPortsNode != null)
		{
			NodeList portNodes = graphControlPortsNode.getElementsByTagName("control");
			for (int i = 0; i < portNodes.getLength(); i++)
			{
				Node node = portNodes.item(i);
				Element elem = (Element) node;
				String ref = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");
				String min = elem.getAttribute("min");
				String max = elem.getAttribute("max");
				String def = elem.getAttribute("def");
				String val = elem.getAttribute("val");
				// Same two-step lookup as graph inputs: wrappedPortRef first, then the control's
				// own ref.
				ControlPort port = (ControlPort) references.get(ref);
				if (port == null)
				{
					// Fall back to the port's own reference
					ref = elem.getAttribute("ref");
					port = (ControlPort) references.get(ref);
					if (port == null)
					{
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort " + ref);
					}
					else
					{
						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0)
						{
							// Use the name stored with the port
							name = graphLabel;
						}
						// On this fallback path the new graph control port is configured but not
						// added to references.
						GraphControlPort p = (GraphControlPort) graph.defineGraphInput(name, port);
						String displayMode = elem.getAttribute("displayMode");
						if (displayMode != null && displayMode.length() != 0)
						{
							p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
						}
						// min, max, def and val are each applied only when present; graph controls
						// store their value under "val", while component controls use "value".
						if (min.length() > 0)
						{
							p.setMinimumValue(Float.parseFloat(min));
						}
						if (max.length() > 0)
						{
							p.setMaximumValue(Float.parseFloat(max));
						}
						if (def.length() > 0)
						{
							p.setDefaultValue(Float.parseFloat(def));
						}
						if (val.length() > 0)
						{
							p.setValue(Float.parseFloat(val));
						}

					}
				}
				else
				{
					GraphControlPort p = (GraphControlPort) graph.defineGraphInput(name, port);
					String displayMode = elem.getAttribute("displayMode");
					if (displayMode != null && displayMode.length() != 0)
					{
						p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
					}
					if (min.length() > 0)
					{
						p.setMinimumValue(Float.parseFloat(min));
					}
					if (max.length() > 0)
					{
						p.setMaximumValue(Float.parseFloat(max));
					}
					if (def.length() > 0)
					{
						p.setDefaultValue(Float.parseFloat(def));
					}
					if (val.length() > 0)
					{
						p.setValue(Float.parseFloat(val));
					}
					// The graph control port is registered under its own ref so junction lookups
					// can find it.
					String myref = elem.getAttribute("ref");
					references.put(myref, p);
				}
			}
		}
		// load graph outputs
		NodeList graphOutputNodes = graphNode.getElementsByTagName("outputs");
		Element graphOutputPortsNode = (Element) graphOutputNodes.item(0);
		if (graphOutputPortsNode != null)
		{
			NodeList portNodes = graphOutputPortsNode.getElementsByTagName("output");
			for (int i = 0; i < portNodes.getLength(); i++)
			{
				Node node = portNodes.item(i);
				Element elem = (Element) node;
				String ref = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");
				// Outputs use the same lookup, wrapped ref first and then own ref; only the normal
				// path registers the new graph output port.
				OutputPort port = (OutputPort) references.get(ref);
				if (port == null)
				{
					ref = elem.getAttribute("ref");
					port = (OutputPort) references.get(ref);
					if (port == null)
					{
						System.err.println(
								"Loading graph input error - graphPort ref not matched to graphPort "
										+ ref);
					}
					else
					{
						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0)
						{
							// Use the name stored with the port
							name = graphLabel;
						}
						graph.defineGraphOutput(name, port);
					}
				}
				else
				{
					Port p = graph.defineGraphOutput(name, port);
					String myref = elem.getAttribute("ref");
					references.put(myref, p);
				}
			}
		}
		// Graph attributes come from the first attributes element, which doSaveGraph writes before
		// the components, so it belongs to this graph.
		readAttributes(graphNode, graph);

		// Wire all the junctions together
		NodeList junctionNodesWrapper = graphNode.getElementsByTagName("junctions");
		// Junctions are read after every component and graph port has been registered, so both
		// ends of each link can be found by ref.
		Element junctionsNode = (Element) junctionNodesWrapper.item(0);
		if (junctionsNode != null) // Could have graph with no links of course!
		{
			NodeList junctionNodes = junctionsNode.getElementsByTagName("junction");
			for (int i = 0; i < junctionNodes.getLength(); i++)
			{
				Node node = junctionNodes.item(i);
				Element junctionNode = (Element) node;
				String sourceRef = junctionNode.getAttribute("source");
				// If the source ref resolves to nothing, outp is null and none of this junction's
				// drains is connected.
				OutputPort outp = (OutputPort) references.get(sourceRef);
				NodeList drainsNodeWrapper = junctionNode.getElementsByTagName("drains");
				Element drainsNode = (Element) drainsNodeWrapper.item(0);
				if (drainsNode != null)
				{
					NodeList drainNodes = drainsNode.getElementsByTagName("drain");

					for (int j = 0; j < drainNodes.getLength(); j++)
					{
						Node dn = drainNodes.item(j);
						Element de = (Element) dn;
						if (de != null)
						{
							String drainRef = de.getAttribute("ref");
							InputPort inp = (InputPort) references.get(drainRef);
							if (outp != null && inp != null)
							{
								try
								{
									// The link is made between the ports that getTargetPort
									// returns for each end, which need not be the mapped objects
									// themselves.
									graph.connect(((OutputPort) outp.getTargetPort()), (InputPort) inp.getTargetPort());
								}
								catch (Exception e)
								{
									// A failed connection is logged, and loading continues with
									// the next drain.
									Logger.log("Could not restore connection while loading : "
											+ e.getMessage());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds each saved resource from its type, name, design location and runtime version; only
	 * the first resources element under the component is read.
	 */
	private void readResources(Element componentNode, Component component)
	{
		NodeList resNodesOuter = componentNode.getElementsByTagName("resources");
		Element ressNode = (Element) resNodesOuter.item(0);
		if (ressNode != null)
		{
			NodeList resNodes = ressNode.getElementsByTagName("resource");
			for (int j = 0; j < resNodes.getLength(); j++)
			{
				Node rNode = resNodes.item(j);
				Element rElement = (Element) rNode;
				String rName = rElement.getAttribute("name");
				String rType = rElement.getAttribute("type");
				String rDesign = rElement.getAttribute("designLocation");
				String rRuntime = rElement.getAttribute("runtimeVersion");
				String rSize = rElement.getAttribute("size");
				Resource res = new Resource(rType, rName, rDesign, rRuntime);
				// Size is written only when positive, so a missing size leaves the Resource with
				// whatever size its constructor sets; a non-integer size throws
				// NumberFormatException.
				if (rSize != null && rSize.length() > 0)
				{
					res.setRuntimeSize(Integer.parseInt(rSize));
				}
				component.defineResource(res);
			}
		}

	}

	/**
	 * Copies each key/value pair onto the target. It is used for components and, because a Graph
	 * is passed in too, for graphs. Only the first attributes element under the node is read.
	 */
	private void readAttributes(Element componentNode, Component component)
	{
		NodeList attrNodesOuter = componentNode.getElementsByTagName("attributes");
		Element attrsNode = (Element) attrNodesOuter.item(0);
		if (attrsNode != null)
		{
			NodeList attrNodes = attrsNode.getElementsByTagName("attribute");
			for (int j = 0; j < attrNodes.getLength(); j++)
			{
				Node attrNode = attrNodes.item(j);
				Element attrElement = (Element) attrNode;
				String attrName = attrElement.getAttribute("key");
				String attrValue = attrElement.getAttribute("value");
				component.setAttribute(attrName, attrValue);
			}
		}

	}

	/**
	 * Writes the nested graph DOM node back out as bytes and parses them as a standalone document,
	 * so the subgraph loads through the same code as a top-level file. The indentation settings
	 * affect only these bytes.
	 */
	private Component readEmbeddedGraph(HashMap<String, Object> references, Node node)
			throws Exception
	{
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
	 * Returns the ref already given to o, or else hands out the next counter value. On a fresh
	 * codec, calls for a component, then a port, then the same component again return "1", "2" and
	 * "1".
	 */
	String getReferenceForWriting(Object o)
	{
		if (references.containsKey(o))
		{
			return references.get(o);
		}
		String ref = Integer.toString(referenceCounter++);
		references.put(o, ref);
		return ref;
	}

	@Override
	public void doSave(Graph graph, OutputStream out) throws Exception
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		dbFactory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();
		Element graphElement = doc.createElement("graph");
		graphElement.setAttribute("name", graph.getAssignedName());
		graphElement.setAttribute("overrideName", graph.getOverrideName());
		// The format attribute records getFormatVersion; doLoad here does not read it back.
		graphElement.setAttribute("format", getFormatVersion());
		doc.appendChild(graphElement);
		// The root is attached to the document before its children are filled in; doSaveGraph only
		// appends beneath graphElement.
		doSaveGraph(graph, doc, graphElement);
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
	 * Writes a graph's own inputs, controls, outputs, junctions and attributes before its
	 * components. The order matters on load, where getElementsByTagName(...).item(0) on the graph
	 * element takes the first match in document order, so the graph's wrappers must come before
	 * those nested in components. Called again for each embedded subgraph.
	 */
	void doSaveGraph(Graph graph, Document doc, Element graphElement)
	{
		Element inputsElement = doc.createElement("inputs");
		// Writing graph ports first also gives refs to the wrapped component ports, and the
		// component elements below then reuse those refs.
		addInputs(graph, doc, inputsElement);
		graphElement.appendChild(inputsElement);
		Element controlsElement = doc.createElement("controls");
		addControls(graph, doc, controlsElement);
		graphElement.appendChild(controlsElement);
		Element outputsElement = doc.createElement("outputs");
		addOutputs(graph, doc, outputsElement);
		graphElement.appendChild(outputsElement);
		Element junctionsElement = doc.createElement("junctions");
		addJunctions(graph, doc, junctionsElement);
		graphElement.appendChild(junctionsElement);
		Element attrsElement = doc.createElement("attributes");
		addAttributes(graph, doc, attrsElement);
		graphElement.appendChild(attrsElement);
		Element componentsElement = doc.createElement("components");
		for (Component component : graph.getComponents())
		{
			Element componentElement = doc.createElement("component");
			componentElement.setAttribute("name", component.getAssignedName());
			componentElement.setAttribute("ref", getReferenceForWriting(component));
			componentElement.setAttribute("type", component.getTypeName());
			// The runtime class name is stored so the loader can manufacture the same class
			// through the library.
			componentElement.setAttribute("class", component.getClass().getName());
			if (component.canChangeBenchState())
			{
				// inbench is written only when the component allows bench changes, matching the
				// loader's check.
				componentElement.setAttribute("inbench", "" + component.isBenchComponent());
			}

			// NOTE: Import/Graph could be an subgraph contained in its own file (we instruct via "sourcefile" attribute)
			if (LibraryManagerBase.isGraph(component.getClass()))
			{
				Graph g = (Graph) component;
				String graphFile = g.getAttribute("sourcefile");
				// With no sourcefile attribute, the whole subgraph is written inside this
				// component element. Otherwise the file name is stored with its ports and
				// attributes, and the loader hands it to the library to build the graph.
				if (graphFile == null)
				{
					componentElement.setAttribute("graph", "embed");

					Element embeddedGraph = doc.createElement("graph");
					embeddedGraph.setAttribute("name", g.getAssignedName());
					embeddedGraph.setAttribute("overrideName", g.getOverrideName());
					componentElement.appendChild(embeddedGraph);
					doSaveGraph(((Graph) component), doc, embeddedGraph);
				}
				else
				{
					componentElement.setAttribute("graph", graphFile);
				}
			}
			// An embedded subgraph's ports, attributes and resources are written inside its nested
			// graph element, so the component element repeats none of them; plain components and
			// file-based graphs get all five sections.
			if (!"embed".equals(componentElement.getAttribute("graph")))
			{
				Element cinputsElement = doc.createElement("inputs");
				addInputs(component, doc, cinputsElement);
				componentElement.appendChild(cinputsElement);
				Element ccontrolsElement = doc.createElement("controls");
				addControls(component, doc, ccontrolsElement);
				componentElement.appendChild(ccontrolsElement);
				Element coutputsElement = doc.createElement("outputs");
				addOutputs(component, doc, coutputsElement);
				componentElement.appendChild(coutputsElement);
				Element cattrsElement = doc.createElement("attributes");
				addAttributes(component, doc, cattrsElement);
				componentElement.appendChild(cattrsElement);
				Element cresElement = doc.createElement("resources");
				addResources(component, doc, cresElement);
				componentElement.appendChild(cresElement);
			}
			componentsElement.appendChild(componentElement);
		}

		graphElement.appendChild(componentsElement);
	}

	/**
	 * A null attribute map writes nothing and leaves the caller's attributes element empty.
	 */
	private void addAttributes(Component component, Document doc, Element attrsElement)
	{
		Map<String, String> attributes = component.getAttributes();
		if (attributes != null)
		{
			for (Object attributeObject : attributes.entrySet())
			{
				@SuppressWarnings("unchecked")
				Entry<String, String> entry = (Entry<String, String>) attributeObject;
				Element elem = doc.createElement("attribute");
				elem.setAttribute("key", entry.getKey());
				elem.setAttribute("value", entry.getValue());
				attrsElement.appendChild(elem);
			}
		}
	}

	/**
	 * Writes one resource element per entry; the loader rebuilds each one with the same attribute
	 * names.
	 */
	private void addResources(Component component, Document doc, Element reselement)
	{
		Set<Resource> resources = component.getResources();
		if (resources != null)
		{
			for (Resource resource : resources)
			{
				Element elem = doc.createElement("resource");
				elem.setAttribute("name", resource.getName());
				elem.setAttribute("type", resource.getType().toString());
				elem.setAttribute("designLocation", resource.getDesignLocation());
				elem.setAttribute("runtimeVersion", resource.getRuntimeVersion());
				if (resource.getRuntimeSize() > 0)
				{
					elem.setAttribute("size", "" + resource.getRuntimeSize());
				}
				reselement.appendChild(elem);
			}
		}
	}

	/**
	 * Each junction gets its own ref plus the refs of its source and drains. Because
	 * getReferenceForWriting reuses refs, these match the refs on the port elements. A junction
	 * without a source gets no source attribute, and doLoad never reads the junction's own ref.
	 */
	private void addJunctions(Graph graph, Document doc, Element junctionsElement)
	{
		for (Junction junction : graph.getJunctions())
		{
			Element junctionElement = doc.createElement("junction");
			junctionElement.setAttribute("ref", getReferenceForWriting(junction));
			if (junction.getSource() != null)
			{
				junctionElement.setAttribute("source", getReferenceForWriting(junction.getSource()));
			}

			Element drainsElement = doc.createElement("drains");
			for (Port port : junction.getDrains())
			{
				Element drainElement = doc.createElement("drain");
				drainElement.setAttribute("ref", getReferenceForWriting(port));
				drainsElement.appendChild(drainElement);
			}
			junctionElement.appendChild(drainsElement);
			junctionsElement.appendChild(junctionElement);
		}
	}

	/**
	 * Writes only non-control inputs, since ControlPorts from the same getInputs list are written
	 * by addControls. A graph input also records wrappedPortRef, which the loader uses to rebuild
	 * it with defineGraphInput.
	 */
	private void addInputs(Component graph, Document doc, Element inputsElement)
	{
		for (Port port : graph.getInputs())
		{
			if (port instanceof ControlPort)
			{
				continue;
			}
			if (port instanceof GraphInputPort)
			{
				GraphInputPort iport = (GraphInputPort) port;
				Port wrappedPort = iport.getWrappedPort();
				Element inputElement = doc.createElement("input");
				inputElement.setAttribute("name", iport.getName());
				inputElement.setAttribute("ref", getReferenceForWriting(iport));
				inputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				inputsElement.appendChild(inputElement);
			}
			else if (port instanceof InputPort)
			{
				InputPort iport = (InputPort) port;
				Element inputElement = doc.createElement("input");
				inputElement.setAttribute("name", iport.getName());
				inputElement.setAttribute("ref", getReferenceForWriting(iport));
				inputsElement.appendChild(inputElement);
			}
		}
	}

	/**
	 * GraphControlPort is tested before ControlPort, so graph controls get their wrappedPortRef
	 * and a "val" attribute; plain controls use "value" instead.
	 */
	private void addControls(Component graph, Document doc, Element controlsElement)
	{
		for (Port port : graph.getInputs())
		{
			if (port instanceof GraphControlPort)
			{
				GraphControlPort iport = (GraphControlPort) port;
				ControlPort wrappedPort = (ControlPort) iport.getWrappedPort();
				Element controlElement = doc.createElement("control");
				controlElement.setAttribute("name", iport.getName());
				controlElement.setAttribute("ref", getReferenceForWriting(iport));
				controlElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				controlElement.setAttribute("displayMode", iport.getDisplayMode().toString());
				controlElement.setAttribute("min", "" + iport.getMinimumValue());
				controlElement.setAttribute("max", "" + iport.getMaximumValue());
				controlElement.setAttribute("def", "" + iport.getDefaultValue());
				controlElement.setAttribute("val", "" + iport.getValue());
				controlsElement.appendChild(controlElement);
			}
			else if (port instanceof ControlPort)
			{
				ControlPort cport = (ControlPort) port;
				Element controlElement = doc.createElement("control");
				controlElement.setAttribute("name", cport.getName());
				controlElement.setAttribute("ref", getReferenceForWriting(cport));
				controlElement.setAttribute("min", "" + cport.getMinimumValue());
				controlElement.setAttribute("max", "" + cport.getMaximumValue());
				controlElement.setAttribute("def", "" + cport.getDefaultValue());
				controlElement.setAttribute("displayMode", cport.getDisplayMode().toString());
				if (cport.getJunction() == null)
				{
					// If connected then value will be set by input
					controlElement.setAttribute("value", "" + cport.getValue());
				}
				controlsElement.appendChild(controlElement);
			}
		}
	}

	/**
	 * Graph outputs record the ref of the port they wrap; plain output ports record only their
	 * name and ref.
	 */
	private void addOutputs(Component graph, Document doc, Element outputsElement)
	{
		for (Port port : graph.getOutputs())
		{
			if (port instanceof GraphOutputPort)
			{
				GraphOutputPort iport = (GraphOutputPort) port;
				Port wrappedPort = iport.getWrappedPort();
				Element outputElement = doc.createElement("output");
				outputElement.setAttribute("name", iport.getName());
				outputElement.setAttribute("ref", getReferenceForWriting(iport));
				outputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				outputsElement.appendChild(outputElement);
			}
			else if (port instanceof OutputPort)
			{
				OutputPort oport = (OutputPort) port;
				Element outputElement = doc.createElement("output");
				outputElement.setAttribute("name", oport.getName());
				outputElement.setAttribute("ref", getReferenceForWriting(oport));
				outputsElement.appendChild(outputElement);
			}
		}
	}

}
