/*
 * Reads and writes a DSP graph as XML in format 1.0.1, turning components, ports, graph-level
 * inputs, controls, outputs, attributes and junctions into elements and back. Saving walks the
 * graph through doSaveGraph and recurses into embedded sub-graphs. Each written object gets a
 * numeric string id from getReferenceForWriting, whose map and counter live in the codec instance,
 * so ids stay unique across the whole document. Loading parses the stream and rebuilds the graph
 * in a fixed order: components and their ports first, each registered under its id in a
 * string-to-object map, then the graph ports that wrap those component ports, then attributes, and
 * last the junctions that connect ports by id. Embedded sub-graphs are turned back into XML text
 * and loaded recursively into the same map.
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
import java.util.Collection;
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
 * Holds per-save state in references and referenceCounter, so a fresh instance from newInstance
 * starts ids again at 1. Reusing one instance for a second save keeps the earlier objects' ids and
 * continues the count.
 */
class GraphCodec_1_0_1 implements GraphCodec {
	public final static String FORMAT_VERSION = "1.0.1";
	
	/**
	 * Maps each object already written (component, port or junction) to its id; lookups use the
	 * object's equals and hashCode.
	 */
	private HashMap<Object,String> references = new HashMap<Object,String>();
	/**
	 * Next id to hand out; the first object written gets "1".
	 */
	private int referenceCounter = 1;
	
	public GraphCodec_1_0_1() {}
	
	@Override
	public GraphCodec newInstance() {
		// Returns an instance with an empty reference map and its counter at 1, independent of
		// this one.
		return new GraphCodec_1_0_1();
	}
	
	/**
	 * Parses an embedded sub-graph into a new ThreadSafeGraph; the placeholder name given to the
	 * constructor is replaced by the name attribute read in the public doLoad.
	 */
	private Graph doLoad(HashMap<String,Object> references, InputStream in) throws Exception {
		Graph graph = new ThreadSafeGraph("");
		doLoad(references, graph, in);
		return graph;
	}
	
	/** Load a graph from an XML stream into the given graph. */
	@Override
	public void doLoad(HashMap<String,Object> references, Graph graph, InputStream in) throws Exception {
		// A caller may pass null to start with an empty id map. The recursive call for embedded
		// graphs passes the same map, so ids resolved inside a sub-graph stay visible to the outer
		// graph's ports and junctions.
		if (references == null) references = new HashMap<String,Object>();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// prevents external DTDs being loaded from the internet
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		// prevents external XMLSchemas being loaded from the internet
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA,"");
		// Whitespace text nodes are kept, but the loader only reads attributes and finds elements
		// by tag name, so they do not change the result.
		factory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
    
		// Any parse error propagates to the caller as an exception; nothing has been set on graph
		// at that point.
		Document doc =  builder.parse(in);
		Element graphNode = doc.getDocumentElement();
		String graphName = graphNode.getAttribute("name");
		String overrideName = graphNode.getAttribute("overrideName");
		graph.setAssignedName(graphName);
		// getAttribute returns an empty string for a missing attribute, so an absent or empty
		// overrideName becomes null.
		graph.setOverrideName(overrideName.isEmpty() ? null : overrideName);
		
		NodeList componentsNodeList = graphNode.getElementsByTagName("components");
		// getElementsByTagName searches all descendants in document order. Embedded graphs sit
		// inside component elements, so the top-level components element comes first and item(0)
		// is this graph's own list.
		Element componentsNode = (Element) componentsNodeList.item(0);
		NodeList componentNodes = componentsNode.getElementsByTagName("component");
		
		for (int i=0;i<componentNodes.getLength();i++) {
			Node node = componentNodes.item(i); 
			// Components of embedded graphs are also descendants of componentsNode. Only direct
			// children are handled here; nested ones are loaded by the recursive call.
			if(node.getParentNode().equals(componentsNode)) {
				Element componentNode = (Element) node;
				String ref = componentNode.getAttribute("ref");
				String name = componentNode.getAttribute("name");
				String clazz = componentNode.getAttribute("class");
				String type = componentNode.getAttribute("type");
				
				Component component = null;
				LibraryItem li = new LibraryItem();
				li.setComponentClazz(clazz);
				li.setComponentName(name);
				
				// The type check ignores case, so "Graph" and "graph" both select the sub-graph
				// path.
				if ("graph".equalsIgnoreCase(type)) {
					// This is where it gets complicated, we have a graph here!
					String graphLibRef = componentNode.getAttribute("graph");
					// A graph attribute of "embed" means the full sub-graph is stored inside this
					// component element. It is cut out, loaded recursively and added directly, and
					// the component-level attribute and port reading below is skipped. Save writes
					// none of those lists for embedded graphs, and the recursive load registers
					// the sub-graph's own ports under their ids.
					if (graphLibRef == null || "embed".equals(graphLibRef)) {
						// this is an embedded graph which we get with the node
						NodeList whereGraphShouldBe = componentNode.getElementsByTagName("graph");
						component = readEmbeddedGraph(references, whereGraphShouldBe.item(0));
						
						// We like to have it marked as a reference, so that component
						// reference resolution finds it later
						references.put(ref, component);
						graph.addComponent(component);
						continue;
					}
					else {
						// This graph is not built-in, it is manufactured from the
						// graph file named in the component's "graph" attribute
						li.setBuiltIn(false);
						// Any other value is taken as a graph file name and handed to the library
						// manager, along with the class and name, with built-in set to false.
						li.setComponentGraphFile(graphLibRef);
					}
				}
				
				if (component == null)	{
                    // Ordinary components and file-based graphs both reach this point with
                    // component still null, so every non-embedded component is created by the
                    // library manager from li.
                    component = LibraryManagerBase.getInstance().manufactureComponent(li);					
				}
				
				component.setAssignedName(name);
				references.put(ref, component);
				graph.addComponent(component);
	
				NodeList	attrNodesOuter = componentNode.getElementsByTagName("attributes");
				// Attributes are applied as strings before the ports are read; a component without
				// an attributes element keeps the attributes it was manufactured with.
				Element attrsNode = (Element) attrNodesOuter.item(0);								
				if (attrsNode != null) {
					NodeList attrNodes = attrsNode.getElementsByTagName("attribute");
					
					for (int j=0;j<attrNodes.getLength();j++) {
						Node attrNode = attrNodes.item(j);    					
						Element attrElement = (Element) attrNode;
						String attrName = attrElement.getAttribute("key");
						String attrValue= attrElement.getAttribute("value");
						component.setAttribute(attrName, attrValue);
					}
				}
	
				NodeList	portNodesOuter = componentNode.getElementsByTagName("inputs");
				Element inputPortsNode =(Element) portNodesOuter.item(0);								
				if (inputPortsNode != null) {
					NodeList portNodes = inputPortsNode.getElementsByTagName("input");
					
					for (int j=0;j<portNodes.getLength();j++) {
						Node portNode = portNodes.item(j);    					
						Element portElement = (Element) portNode;
						String portName = portElement.getAttribute("name");
						String refValue = portElement.getAttribute("ref");
						
						// Maps the saved id to the live port of the new component, so graph inputs
						// and junction drains that name this id resolve to it.
						Port theport = component.getInputPort(portName);
						references.put(refValue, theport);
					}
				}
				
				NodeList	portNodesCrtlOuter = componentNode.getElementsByTagName("controls");
				Element controlPortsNode =(Element) portNodesCrtlOuter.item(0);								
				if (controlPortsNode != null) {
					NodeList portNodes = controlPortsNode.getElementsByTagName("control");
					
					for (int j=0;j<portNodes.getLength();j++) {
						Node portNode = portNodes.item(j);    					
						Element portElement = (Element) portNode;
						String portName = portElement.getAttribute("name");
						String refValue = portElement.getAttribute("ref");
						String min = portElement.getAttribute("min");
						String max = portElement.getAttribute("max");
						
						// Controls are looked up among the input ports. Only ControlPort results
						// get their range, value and display mode restored and are registered; any
						// other match is left out of the map.
						Port theport = component.getInputPort(portName);
						
						if (theport instanceof ControlPort) {
							// Maximum is applied before minimum, then the value. For example, min
							// "0.0", max "1.0" and value "0.5" give a port ranged 0 to 1 holding
							// 0.5. Float.parseFloat throws NumberFormatException on malformed
							// text, which aborts the whole load.
							if (max.length()>0) ((ControlPort) theport).setMaximumValue(Float.parseFloat(max));
							if (min.length()>0) ((ControlPort) theport).setMinimumValue(Float.parseFloat(min));
							String controlVal = portElement.getAttribute("value");							
							// value is written only for controls with no junction, so connected
							// controls keep the value the component was built with.
							if (controlVal != null && controlVal.length() != 0) ((ControlPort) theport).setValue(Float.parseFloat(controlVal));
							String displayMode = portElement.getAttribute("displayMode");							
							// valueOf accepts only an exact constant name; an unknown name throws
							// IllegalArgumentException and ends the load.
							if (displayMode != null && displayMode.length() != 0) ((ControlPort) theport).setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
							
							references.put(refValue, theport);
						}
					}
				}
	
				NodeList	outportNodesOuter = componentNode.getElementsByTagName("outputs");
				Element outputPortsNode =(Element) outportNodesOuter.item(0);								
				if (outputPortsNode != null) {
					NodeList portNodes = componentNode.getElementsByTagName("output");
					
					for (int j=0;j<portNodes.getLength();j++) {
						Node portNode = portNodes.item(j);    					
						Element portElement = (Element) portNode;
						String portName = portElement.getAttribute("name");
						String refValue = portElement.getAttribute("ref");
						
						// Each saved output id is mapped to the component's port of that name
						// through getPort.
						references.put(refValue, component.getPort(portName));
					}
				}
			}
		}		

    	
		// Check graph's inputs
		NodeList	graphInputNodes = graphNode.getElementsByTagName("inputs");
		// The first inputs element in document order is the graph's own, because doSaveGraph
		// writes it before the components element; component-level inputs appear only later.
		Element graphInputPortsNode =(Element) graphInputNodes.item(0);
		if (graphInputPortsNode != null) {
			NodeList portNodes = graphInputPortsNode.getElementsByTagName("input");
			
			for (int i=0;i<portNodes.getLength();i++) {
				Node node = portNodes.item(i);    					
				Element elem = (Element) node;
				String ref = elem.getAttribute("ref");
				String wrappedRef = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");
				// wrappedPortRef names a component port registered above. The graph input that
				// wraps it is stored under this element's own ref, so junctions can find it.
				InputPort port = (InputPort) references.get(wrappedRef);
				if (port == null) {
					// When wrappedPortRef does not resolve, the element's own ref is tried as the
					// port to wrap. The resulting graph port is stored under "x" plus that ref, so
					// ref "7" becomes "x7" and the entry for "7" keeps pointing at the original
					// port.
					port = (InputPort) references.get(ref);
					if (port == null) {
						// An unresolvable entry is reported and skipped, and loading goes on.
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort " + wrappedRef);
					}
					else {
						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0)
							name = graphLabel;
						Port p = graph.defineGraphInput(name, port);
						references.put("x"+ref, p);
					}
				}
				else {
					Port p = graph.defineGraphInput(name, port);
					references.put(ref, p);
				}
			}				
		}
				
		// Check graph's control inputs
		NodeList	graphControlNodes = graphNode.getElementsByTagName("controls");
		Element graphControlPortsNode =(Element) graphControlNodes.item(0);
		if (graphControlPortsNode != null) {
			NodeList portNodes = graphControlPortsNode.getElementsByTagName("control");
			
			for (int i=0;i<portNodes.getLength();i++) {
				Node node = portNodes.item(i);    					
				Element elem = (Element) node;
				String ref = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");
				String min = elem.getAttribute("min");
				String max = elem.getAttribute("max");
				String def = elem.getAttribute("def");
				// Uses the same two-step lookup as the inputs: the wrapped port first, then the
				// element's own ref. If the object under that id is not a ControlPort, the cast
				// throws ClassCastException.
				ControlPort port = (ControlPort) references.get(ref);
				if (port == null) {
					// Fall back to the port's own ref
					ref = elem.getAttribute("ref");
					port = (ControlPort) references.get(ref);
					if (port == null) {
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort " + ref);
					}
					else {
						String graphLabel = elem.getAttribute("graphLabel");						
						if (graphLabel != null && graphLabel.length() > 0)
							name = graphLabel;
						// In this fallback branch the new graph control is not stored in the map,
						// so junctions naming this element's ref reach the wrapped port instead.
						GraphControlPort p =  (GraphControlPort) graph.defineGraphInput(name, port);
						String displayMode = elem.getAttribute("displayMode");
						if (displayMode != null && displayMode.length() != 0) p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
						// min, max and def are present only when they differed from the wrapped
						// port on save; absent ones leave whatever defineGraphInput set.
						if (min.length()>0) p.setMinimumValue(Float.parseFloat(min));
						if (max.length()>0) p.setMaximumValue(Float.parseFloat(max));
						if (def.length()>0) p.setDefaultValue(Float.parseFloat(def));
					}
				}
				else {
					// The result is cast to GraphControlPort, so defineGraphInput has to return
					// one for a control port, or ClassCastException ends the load.
					GraphControlPort p =  (GraphControlPort) graph.defineGraphInput(name, port);
					String displayMode = elem.getAttribute("displayMode");
					if (displayMode != null && displayMode.length() != 0) p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
					if (min.length()>0) p.setMinimumValue(Float.parseFloat(min));
					if (max.length()>0) p.setMaximumValue(Float.parseFloat(max));
					if (def.length()>0) p.setDefaultValue(Float.parseFloat(def));
					
					String myref = elem.getAttribute("ref");
					// Stored under the element's ref, so junction drains that named the graph
					// control resolve to it.
					references.put(myref, p);
				}
			}				
		}

    	
		// Check graph's outputs
		NodeList	graphOutputNodes =  graphNode.getElementsByTagName("outputs");
		Element graphOutputPortsNode =(Element) graphOutputNodes.item(0);
		if (graphOutputPortsNode != null) {
			NodeList portNodes = graphOutputPortsNode.getElementsByTagName("output");
			
			for (int i=0;i<portNodes.getLength();i++) {
				Node node = portNodes.item(i);    		
				Element elem = (Element) node;
				String ref = elem.getAttribute("wrappedPortRef");
				String name = elem.getAttribute("name");
				// Outputs follow the same pattern: the wrapped component port first, then the
				// element's own ref.
				OutputPort port = (OutputPort) references.get(ref);
				if (port == null) {
					// Fall back to the port's own ref
					ref = elem.getAttribute("ref");
					port = (OutputPort) references.get(ref);
					if (port == null) {
						System.err.println("Loading graph input error - graphPort ref not matched to graphPort " + ref);
					}
					else {
						String graphLabel = elem.getAttribute("graphLabel");
						if (graphLabel != null && graphLabel.length() > 0)
							name = graphLabel;
						// As with controls, the fallback output port is defined but not
						// registered, so later lookups of this ref still return the port it wraps.
						graph.defineGraphOutput(name, port);
					}
				}
				else {
					Port p = graph.defineGraphOutput(name, port);
					
					String myref = elem.getAttribute("ref");
					references.put(myref, p);
				}				
			}				
		}
		
    	NodeList attrNodesOuter = graphNode.getElementsByTagName("attributes");
    	// Read after all port lists. The first attributes element in document order is the graph's
    	// own, since doSaveGraph writes it before the components.
    	Element attrsNode = (Element) attrNodesOuter.item(0);								
    	
		if (attrsNode != null) {
    		NodeList attrNodes = attrsNode.getElementsByTagName("attribute");

    		for (int j=0;j<attrNodes.getLength();j++) {
    			Node attrNode = attrNodes.item(j);    					
    			Element attrElement = (Element) attrNode;
    			String attrName = attrElement.getAttribute("key");
    			String attrValue= attrElement.getAttribute("value");
    			// A key that appears twice is set twice, in file order.
    			graph.setAttribute(attrName, attrValue);
    		}
    	}

    	// Finally lets get the connections from the graph
    	NodeList junctionNodesWrapper = graphNode.getElementsByTagName("junctions");
    	// Junctions come last because both ends must already be in the map: component ports from
    	// the first pass and graph ports from the port sections.
    	Element junctionsNode = (Element) junctionNodesWrapper.item(0);								    	
		if (junctionsNode != null) {
    		NodeList junctionNodes = junctionsNode.getElementsByTagName("junction");

    		for (int i=0;i<junctionNodes.getLength();i++) {
    			Node node = junctionNodes.item(i);    					
    			Element junctionNode = (Element) node;
    			String sourceRef = junctionNode.getAttribute("source");
    			// A junction whose source id does not resolve gets no connections; its drains are
    			// read and skipped.
    			OutputPort outp= (OutputPort) references.get(sourceRef);
    			
    			NodeList drainsNodeWrapper = junctionNode.getElementsByTagName("drains");
    			Element drainsNode = (Element) drainsNodeWrapper.item(0);    				

    			if (drainsNode != null) {
    				NodeList drainNodes = drainsNode.getElementsByTagName("drain");
    				
    				for (int j=0;j<drainNodes.getLength();j++) {
    					Node dn = drainNodes.item(j);    					
    					Element de = (Element) dn;
    					if (de != null) {
    						String drainRef = de.getAttribute("ref");
    						// Each drain is connected on its own, so one unresolved drain does not
    						// stop the others.
    						InputPort inp= (InputPort) references.get(drainRef);    							
    						if (outp != null && inp != null) {
    							// Connect the underlying target ports
    							try {
        							// connect is given each port's target port rather than the
        							// referenced port itself. A failure is logged with its
        							// message, and the remaining junctions still load.
        							graph.connect((OutputPort) outp.getTargetPort(), (InputPort) inp.getTargetPort());
    							} catch (Exception e) {
    								Logger.log("Could not restore connection while loading : " + e.getMessage());
    							}
    						}
    					}
					}
				}
    		}
    	}
	}	

	
	/**
	 * Round-trips a DOM subtree through bytes. The nested graph element is written out as XML text
	 * and parsed by doLoad into a fresh graph, sharing the caller's id map so its components and
	 * ports become resolvable outside it.
	 */
	private Component readEmbeddedGraph(HashMap<String,Object> references, Node node) throws Exception {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // prevents external DTDs being loaded from the internet
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // prevents external XSLTs being loaded from the internet
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indentation settings only shape the intermediate text, which is read straight back.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource source = new DOMSource(node);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        StreamResult res = new StreamResult(baos);

        transformer.transform(source, res);

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return doLoad(references, bais);

	}
	

    /**
     * Returns the existing id for an object already seen, otherwise allocates the next counter
     * value. Writing component A, then port P, then A again yields "1", "2", "1". A port written
     * both in a port list and as a junction end therefore shares one id, which lets the loader
     * connect them.
     */
    String getReferenceForWriting(Object o) {
      if (references.containsKey(o)) {
        return references.get(o);
      }
      String ref = Integer.toString(referenceCounter++);
      references.put(o, ref);
      return ref;
    }

    
	/**
	 * Directly construct DOM
	 */
	@Override
	public void doSave(Graph graph, OutputStream out) throws Exception {
		// Builds the whole document in memory under a root graph element, fills it through
		// doSaveGraph, and only then writes it to out with two-space indentation.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// prevents external DTDs being loaded from the internet
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		// prevents external XMLSchemas being loaded from the internet
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA,"");
		dbFactory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();

		Element graphElement = doc.createElement("graph");
		graphElement.setAttribute("name", graph.getAssignedName());
		graphElement.setAttribute("overrideName", graph.getOverrideName());
		// The format attribute carries FORMAT_VERSION; the nested graph elements written for
		// embedded sub-graphs get no format attribute.
		graphElement.setAttribute("format", FORMAT_VERSION);
		// Marks whitespace in the document as significant for XML processors.
		graphElement.setAttribute("xml:space", "preserve");
		
		doc.appendChild(graphElement);
		
		doSaveGraph(graph, doc, graphElement);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // prevents external DTDs being loaded from the internet
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // prevents external XSLTs being loaded from the internet
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");
        
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        
	    DOMSource source = new DOMSource(doc);
	    StreamResult res = new StreamResult(out);
	    
	    transformer.transform(source, res);
	}

	/**
	 * Writes one graph level into graphElement and recurses for embedded sub-graphs in the same
	 * document, sharing the codec's id map. Inputs, controls, outputs, junctions and attributes
	 * come before components because doLoad takes the first element of each name in document order
	 * and would otherwise pick up a component's own lists.
	 */
	void doSaveGraph(Graph graph, Document doc, Element graphElement ) {
		Element inputsElement = doc.createElement("inputs");
		
	    addInputs(graph, doc,inputsElement);
	    							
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
		

		
		// write out the components
		Element componentsElement = doc.createElement("components");

		Set<Component> components = graph.getComponents();
		
		for (Component component : components) {
			Element componentElement = doc.createElement("component");
			componentElement.setAttribute("name", component.getAssignedName());
			// Component ids come from the same counter as port and junction ids, so numbers are
			// unique across the document. If the graph's own inputs and junctions already used 1
			// to 5, the first new component gets 6.
			componentElement.setAttribute("ref", getReferenceForWriting(component));
			componentElement.setAttribute("type", component.getTypeName());
			componentElement.setAttribute("class", component.getClass().getName());
			if (LibraryManagerBase.isGraph(component.getClass())) {
				Graph g = (Graph) component;
				// Find the graph originator...
				String graphFile = g.getAttribute("sourcefile"); 
				// A graph component with no "sourcefile" attribute is written out in full.
				// Otherwise the file name is stored with its ports and attributes, and loading
				// manufactures it again from that file.
				if (graphFile == null) {
					// The nested graph element goes inside the component element, which is why
					// doLoad handles only direct children of components.
					componentElement.setAttribute("graph", "embed");
					Element embeddedGraph = doc.createElement("graph");
					embeddedGraph.setAttribute("name", g.getAssignedName());
					embeddedGraph.setAttribute("overrideName", g.getOverrideName());
					componentElement.appendChild(embeddedGraph);
					doSaveGraph(g, doc, embeddedGraph);
				}
				else {
					componentElement.setAttribute("graph", graphFile);
				}
			}
			// Embedded graphs skip component-level port and attribute lists, since the nested
			// graph element already carries its own. File-based graphs and ordinary components get
			// all four lists.
			if (!"embed".equals(componentElement.getAttribute("graph"))) {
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
			}
			componentsElement.appendChild(componentElement);
		}	
		
		graphElement.appendChild(componentsElement);
	}

	private void addAttributes(Component component, Document doc,
			Element attrsElement) {
    	// A null attribute map leaves the attributes element empty.
    	Map<String,String> hm = component.getAttributes();
    	if (hm != null) {
    		for (Map.Entry<String,String> ent : hm.entrySet()) {
    			Element elem = doc.createElement("attribute");
    			elem.setAttribute("key", ent.getKey());
    			elem.setAttribute("value", ent.getValue());
    			attrsElement.appendChild(elem);
    		}
    	}
	}

	private void addJunctions(Graph graph, Document doc,
			Element junctionsElement) {
		// Each junction gets its own id, though doLoad does not read it back. The source and drain
		// ids are the same ones used for the ports elsewhere, so they match on load.
		for	(Junction junction : graph.getJunctions())	{
			Element junctionElement = doc.createElement("junction");
			junctionElement.setAttribute("ref", getReferenceForWriting(junction));
			    				
			// A junction without a source is written with no source attribute.
			if (junction.getSource() != null) {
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
	 * Writes only non-control inputs, since addControls writes the controls. A GraphInputPort also
	 * records the id of the port it wraps, which the loader tries first.
	 */
	private void addInputs(Component	graph,Document doc, Element inputsElement) {
		Collection<InputPort> graphInputs = graph.getInputs();
		for (Port port : graphInputs) {
			if (port instanceof ControlPort)
				continue;
			else if (port instanceof GraphInputPort) {
				GraphInputPort iport = (GraphInputPort) port;
				Port wrappedPort = iport.getWrappedPort();
				Element inputElement = doc.createElement("input");
				inputElement.setAttribute("name",iport.getName());
				inputElement.setAttribute("ref",getReferenceForWriting(iport));					
				inputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				inputsElement.appendChild(inputElement);
			}
			else if (port instanceof InputPort) {
				InputPort iport = (InputPort) port;
				Element inputElement = doc.createElement("input");
				inputElement.setAttribute("name",iport.getName());
				inputElement.setAttribute("ref",getReferenceForWriting(iport));					
				inputsElement.appendChild(inputElement);
			}
		}
	}
	
	
	private void addControls(Component	graph,Document doc, Element controlsElement) {
		Collection<InputPort> graphInputs = graph.getInputs();
		for (Port port : graphInputs) {
			// Checked before the plain ControlPort case, so graph-level controls are written in
			// the wrapper form with wrappedPortRef.
			if (port instanceof GraphControlPort) {
				GraphControlPort iport = (GraphControlPort) port;
				ControlPort	wrappedPort = (ControlPort)iport.getWrappedPort();				
				Element controlElement = doc.createElement("control");
				controlElement.setAttribute("name",iport.getName());
				controlElement.setAttribute("ref",getReferenceForWriting(iport));					
				controlElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				controlElement.setAttribute("displayMode", iport.getDisplayMode().toString());
				// Range and default are written only when they differ from the wrapped port. A
				// wrapper limited to 0..10 over a port ranged 0..100 writes max="10.0" and no min.
				if (iport.getMinimumValue() != wrappedPort.getMinimumValue())
					controlElement.setAttribute("min", ""+iport.getMinimumValue());
				if (iport.getMaximumValue() != wrappedPort.getMaximumValue())
					controlElement.setAttribute("max", ""+iport.getMaximumValue());
				if (iport.getDefaultValue() != wrappedPort.getDefaultValue())
					controlElement.setAttribute("def", ""+iport.getDefaultValue());
				controlsElement.appendChild(controlElement);
			}	else if (port instanceof ControlPort) {
				ControlPort	cport = (ControlPort) port;
				Element controlElement = doc.createElement("control");
				controlElement.setAttribute("name",cport.getName());
				controlElement.setAttribute("ref",getReferenceForWriting(cport));					
				// Plain controls always write min and max, plus value only when no junction is
				// attached. Numbers use Float's string form, such as "0.25", which parseFloat
				// reads back.
				controlElement.setAttribute("min", ""+cport.getMinimumValue());
				controlElement.setAttribute("max", ""+cport.getMaximumValue());
				controlElement.setAttribute("displayMode", cport.getDisplayMode().toString());
				if (cport.getJunction() == null) controlElement.setAttribute("value", ""+cport.getValue());
				controlsElement.appendChild(controlElement);
			}
		}
	}
	/**
	 * Mirrors addInputs for outputs: a GraphOutputPort also records the id of the port it wraps,
	 * and any other OutputPort records just its name and id.
	 */
	private void addOutputs(Component	graph,Document doc, Element outputsElement) {
		Collection<OutputPort> graphInputs = graph.getOutputs();
		for (Port port : graphInputs) {
			if (port instanceof GraphOutputPort) {				
				GraphOutputPort iport = (GraphOutputPort) port;
				Port wrappedPort = iport.getWrappedPort();
				Element outputElement = doc.createElement("output");
				outputElement.setAttribute("name",iport.getName());
				outputElement.setAttribute("ref",getReferenceForWriting(iport));					
				outputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
				outputsElement.appendChild(outputElement);
			}
			else if (port instanceof OutputPort) {
				OutputPort oport = (OutputPort) port;
				Element outputElement = doc.createElement("output");
				outputElement.setAttribute("name",oport.getName());
				outputElement.setAttribute("ref",getReferenceForWriting(oport));					
				outputsElement.appendChild(outputElement);
			}
		}
	}
}
