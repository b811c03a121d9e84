/*
 * Reads and writes a processing graph as XML. Loading parses the document, builds each component
 * listed under "components", and files every component and port under its "ref" string in one
 * shared map. It then defines the graph-level inputs, controls and outputs by looking those refs
 * up, applies the graph attributes, and finally reconnects junctions from a source ref to its
 * drain refs. Saving walks the graph the other way and gives each object a numeric ref from a
 * per-instance map, so a port first written in a junction gets the same ref when its component is
 * written later. On load, components must be read before graph ports and junctions, because those
 * only resolve refs that are already in the map.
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
import java.util.Iterator;
import java.util.Map;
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

class GraphCodec_1_0_14  implements GraphCodec {

	
    /**
     * Written by doSave into the root element's "format" attribute through getFormatVersion.
     */
    public static final String FORMAT_VERSION = "1.0.14";
    
    /**
     * Maps each object written during a save to its ref string. It lives as long as this codec
     * instance, so repeated lookups of one object, including from nested graphs, return the same
     * ref.
     */
    private HashMap<Object, String> references = new HashMap<Object, String>();
    /**
     * Next ref to hand out. The first object gets "1", the next "2", and so on, with no reuse.
     */
    private int referenceCounter = 1;


    public GraphCodec_1_0_14() {
	
    }

    @Override
    public GraphCodec newInstance() {
	// A fresh instance starts with an empty reference map and a counter of 1, so refs from an
	// earlier save do not leak into a new document.
	return new GraphCodec_1_0_14();
    }

    /**
     * The format a save writes; formats read by this codec name their own.
     */
    String getFormatVersion() {
	return FORMAT_VERSION;
    }

    /**
     * Used for embedded graphs. It creates an empty-named ThreadSafeGraph and fills it through the
     * public doLoad with the same references map, so ports inside the nested graph stay resolvable
     * by ref from the enclosing document.
     */
    private Graph doLoad(HashMap<String, Object> references, InputStream in) throws Exception {
    	   Graph graph = new ThreadSafeGraph("");
    	    doLoad(references, graph, in);
    	    return graph;
    }

    @Override
    public void doLoad(HashMap<String, Object> references, Graph graph, InputStream in) throws Exception {
	// Callers may pass null. Ref lookups then only see what this load itself registers.
	if (references == null) references = new HashMap<String, Object>();
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
	factory.setIgnoringElementContentWhitespace(false);
	DocumentBuilder builder = factory.newDocumentBuilder();
	Document doc = builder.parse(in);

	// A missing DOM attribute reads as an empty string, so an absent "overrideName" ends up as a
	// null override on the graph.
	Element graphNode = doc.getDocumentElement();
	String graphName = graphNode.getAttribute("name");
	String overrideName = graphNode.getAttribute("overrideName");
	graph.setAssignedName(graphName);
	graph.setOverrideName(overrideName.isEmpty() ? null : overrideName);
	
	// getElementsByTagName searches all descendants in document order. The root's own "components"
	// element is an ancestor of any nested one, so item(0) is the root's. The code expects this
	// element to exist.
	NodeList  componentsNodeList = graphNode.getElementsByTagName("components");
	Element componentsNode = (Element)componentsNodeList.item(0);
	NodeList componentNodes = componentsNode.getElementsByTagName("component");
	
	for (int i = 0; i < componentNodes.getLength(); i ++) {
	    Node node = componentNodes.item(i);

	    // The descendant search also returns components of embedded graphs. Only direct children
	    // of this "components" element are handled here, and nested ones are loaded by the
	    // recursive doLoad of their own graph.
	    if (!node.getParentNode().equals(componentsNode)) continue;
	
	    Element componentNode = (Element)node;
	
	    String ref = componentNode.getAttribute("ref");
	    String name = componentNode.getAttribute("name");
	    
	    
    	    String clazz = componentNode.getAttribute("class");
    	    
    	    String type =  componentNode.getAttribute("type");
    	    String inbench = componentNode.getAttribute("inbench");
    	    
    	    Component component = null;
    	    // Describes the component for the library manager by class and name. Graph components
    	    // loaded from a file also get the built-in flag cleared and the file path set.
    	    LibraryItem li=new LibraryItem();
    	    li.setComponentClazz(clazz);
    	    li.setComponentName(name);
    	    
    	    // The type check ignores case, so "Graph" and "GRAPH" are both treated as graphs.
    	    if ("graph".equalsIgnoreCase(type)) {
        	        //get graph reference
        	  
        	        String graphLibRef = componentNode.getAttribute("graph");
        	        
        	        // "embed" means the nested graph is stored inline under this component. Any
        	        // other value is taken as a graph file path for the library manager.
        	        if (graphLibRef == null || "embed".equals(graphLibRef)) {
        	            //read embedded graph
        	            NodeList whereGraphShouldBe = componentNode.getElementsByTagName("graph");
        	            // The first descendant "graph" element is the inline graph. It is
        	            // serialized and parsed again, so the recursive load sees it as a whole
        	            // document.
        	            component = readEmbeddedGraph(references, whereGraphShouldBe.item(0));
        	            if ("true".equals(inbench)) {
        	            	component.setBenchComponent(true);
        	            }
        	            // For an embedded graph, the nested load has already read its ports and
        	            // attributes, so the loop skips the attribute, resource and port steps
        	            // below. Here "inbench" can only switch bench state on, never off.
        	            references.put(ref, component);
        	            graph.addComponent(component);
        	            //atts have been read already
        	            continue;
        	        } else {
        	           //lookup graph
        	            li.setBuiltIn(false);
        	            li.setComponentGraphFile(graphLibRef);
        	        }
    	    }
    	   
    	    
    	    
    	    // Non-embedded components, including graphs referenced by file, are built by the
    	    // library manager from the LibraryItem filled in above.
    	    if (component == null) component = LibraryManagerBase.getInstance().manufactureComponent(li);
    	    component.setAssignedName(name);
    	    // Bench state is applied only when the component allows a change, and only for the
    	    // exact strings "true" or "false". Any other value leaves the manufactured default.
    	    if (component.canChangeBenchState()) {
    	    	if ("true".equals(inbench)) {
                	component.setBenchComponent(true);
                } else if ("false".equals(inbench)) {
                	component.setBenchComponent(false);
                }
    	    }
    	    references.put(ref, component);
    	    graph.addComponent(component);

    	    // Attributes and resources are read before the ports. That way port lookups by name
    	    // run on a component that has its attributes set.
    	    readAttributes(componentNode, component);
    	    readResources(componentNode, component);

    	  
    	    
	    // The first "inputs" descendant of this component holds its plain input ports. Each one is
	    // registered under its ref by looking the port up by name.
	    NodeList portNodesOuter = componentNode.getElementsByTagName("inputs");
	    
	    Element inputPortsNode = (Element)portNodesOuter.item(0);
	    if (inputPortsNode != null) {
	    NodeList portNodes = inputPortsNode.getElementsByTagName("input");
	    
	    for (int j = 0; j < portNodes.getLength(); j++) {
		Node portNode = portNodes.item(j);
		Element portElement = (Element)portNode;
		String portName = portElement.getAttribute("name");
		String refValue = portElement.getAttribute("ref");
		// The port is found by name on the newly built component and stored under its ref even if
		// the lookup yields null. A later junction whose drain resolves to null is then skipped.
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
		Element portElement = (Element)portNode;
		String portName = portElement.getAttribute("name");
		String refValue = portElement.getAttribute("ref");
		String min = portElement.getAttribute("min");
		String max = portElement.getAttribute("max");
		String def = portElement.getAttribute("def");
		String forceExport = portElement.getAttribute("forceExport");
		// Control ports are stored among the inputs. Only a port that really is a ControlPort gets
		// limits and values applied and is registered under its ref.
		Port theport = component.getInputPort(portName);
		if (theport instanceof ControlPort) {
		    // Empty attributes are skipped and leave the port's own limit. Text that is not a
		    // number makes Float.parseFloat throw, which aborts the whole load.
		    if (max.length() > 0) ((ControlPort)theport).setMaximumValue(Float.parseFloat(max));
		    if (min.length() > 0) ((ControlPort)theport).setMinimumValue(Float.parseFloat(min));
		    if (def.length() > 0) ((ControlPort)theport).setDefaultValue(Float.parseFloat(def));
		    // "value" is written only for controls that had no junction when saved. A connected
		    // control therefore keeps whatever value it gets from its construction.
		    String controlVal = portElement.getAttribute("value");
		    if (controlVal != null && controlVal.length() != 0) {
		    		((ControlPort)theport).setValue(Float.parseFloat(controlVal));
		    }
		     String displayMode = portElement.getAttribute("displayMode");
		    if (displayMode != null && displayMode.length() != 0) {
		    		((ControlPort)theport).setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
		    }
		    // A missing attribute reads as an empty string, which Boolean.parseBoolean turns into
		    // false.
		    if (forceExport != null) {
		    	 ((ControlPort)theport).setForceExport(Boolean.parseBoolean(forceExport));
		    }
		    references.put(refValue, theport);
		}
		
		
		
	    }
	    }
	    
	   
	    
	    NodeList outportNodesOuter = componentNode.getElementsByTagName("outputs");
	    
	    Element outputPortsNode = (Element)outportNodesOuter.item(0);
	    if (outputPortsNode != null) {
	    // Each output element's ref is mapped to the port that getPort returns for its name on
	    // this component.
	    NodeList portNodes = componentNode.getElementsByTagName("output");
	    for (int j = 0; j < portNodes.getLength(); j++) {
		Node portNode = portNodes.item(j);
		Element portElement = (Element)portNode;
		String portName = portElement.getAttribute("name");
		String refValue = portElement.getAttribute("ref");
		references.put(refValue, component.getPort(portName));
	    }
	    }
	}

	// The root's own "inputs" element is written before its "components" element, so it comes
	// first in document order and item(0) picks it over any nested component's inputs.
	NodeList graphInputNodes = graphNode.getElementsByTagName("inputs");
	Element graphInputPortsNode = (Element)graphInputNodes.item(0);
	if (graphInputPortsNode != null) {
	NodeList portNodes = graphInputPortsNode.getElementsByTagName("input");
	for (int i = 0; i < portNodes.getLength(); i++) {
	
	    Node node = portNodes.item(i);
	    Element elem = (Element)node;
	    String ref = elem.getAttribute("ref");
	    String wrappedRef = elem.getAttribute("wrappedPortRef");
	    String name = elem.getAttribute("name");
	    // First the wrapped component port is tried. If it resolves, a graph input is defined
	    // around it and the new port is stored under the element's own ref for junction lookups.
	    InputPort port = (InputPort)references.get(wrappedRef);
	    if (port == null) {
	    	// Fallback when the wrapped ref is unknown: the element's own ref is tried. A match is
	    	// stored under "x" plus that ref, for example "x12" for ref "12", so the port already
	    	// stored under "12" is not replaced.
	    	port = (InputPort)references.get(ref);
	    	if (port == null) {
	    	    // Neither ref resolved. The entry is reported on stderr and skipped, and loading
	    	    // goes on.
	    	    System.err.println("Loading graph input error - graphPort ref not matched to graphPort "+wrappedRef);
	    	} else {
	    	// In this fallback branch only, a non-empty "graphLabel" replaces the saved name as
	    	// the graph input's name.
	    	String graphLabel = elem.getAttribute("graphLabel");
	    	if (graphLabel != null && graphLabel.length() > 0) {
	    	    name = graphLabel;
	    	}
	    	Port p = graph.defineGraphInput(name, port);
	    	references.put("x"+ref, p);
	    	}
	    } else {
	    	Port p = graph.defineGraphInput(name, port);
	    	references.put(ref, p);
	    }
	}
	}

	// Graph controls follow the same wrapped-ref-then-own-ref lookup as graph inputs. The casts to
	// ControlPort and GraphControlPort throw ClassCastException if a ref resolves to some other
	// kind of object.
	NodeList graphControlNodes = graphNode.getElementsByTagName("controls");
	Element graphControlPortsNode = (Element)graphControlNodes.item(0);
	if (graphControlPortsNode != null) {
	NodeList portNodes = graphControlPortsNode.getElementsByTagName("control");
	for (int i = 0; i < portNodes.getLength(); i++) {
	
	    Node node = portNodes.item(i);
	    Element elem = (Element)node;
	    String ref = elem.getAttribute("wrappedPortRef");
	    String name = elem.getAttribute("name");
	    String min = elem.getAttribute("min");
	    String max = elem.getAttribute("max");
	    String def = elem.getAttribute("def");
	    // Graph-level controls store their current value under "val", while component controls use
	    // "value".
	    String val = elem.getAttribute("val");
	    ControlPort port = (ControlPort)references.get(ref);
	    if (port == null) {
	    	ref = elem.getAttribute("ref");
	    	port = (ControlPort)references.get(ref);
	    	if (port == null) {
	    	    System.err.println("Loading graph input error - graphPort ref not matched to graphPort " +ref);
	    	} else {
	    	String graphLabel = elem.getAttribute("graphLabel");
	    	if (graphLabel != null && graphLabel.length() > 0) {
	    	    name = graphLabel;
	    	}
	    	// The port that defineGraphInput returns is cast to GraphControlPort so that display
	    	// mode, limits and value can be restored on it. In this branch it is not registered
	    	// under any ref.
	    	GraphControlPort p = (GraphControlPort)graph.defineGraphInput(name, port);
	    	    String displayMode = elem.getAttribute("displayMode");
	    	    if (displayMode != null && displayMode.length() != 0) {
	    	    	p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
	    	    }
	    	    if (min.length() > 0) p.setMinimumValue(Float.parseFloat(min));
	    	    if (max.length() > 0) p.setMaximumValue(Float.parseFloat(max));
	    	    if (def.length() > 0) p.setDefaultValue(Float.parseFloat(def));
	    	    if (val.length() > 0) p.setValue(Float.parseFloat(val));
	    	}
	    } else {
	    	// Normal branch: the wrapping port is configured, then stored under the element's own
	    	// ref, so junctions saved with that ref can reach it.
	    	GraphControlPort p = (GraphControlPort)graph.defineGraphInput(name, port);
	    	 String displayMode = elem.getAttribute("displayMode");
	    	    if (displayMode != null && displayMode.length() != 0) {
	    	    	p.setDisplayMode(ControlPort.DisplayMode.valueOf(displayMode));
	    	    }
	    	    if (min.length() > 0) p.setMinimumValue(Float.parseFloat(min));
	    	    if (max.length() > 0) p.setMaximumValue(Float.parseFloat(max));
	    	    if (def.length() > 0) p.setDefaultValue(Float.parseFloat(def));
	    	    if (val.length() > 0) p.setValue(Float.parseFloat(val));
	    	String myref = elem.getAttribute("ref");
	    	references.put(myref, p);
	    }
	}
	}
	
	
	// Graph outputs use the same two-step lookup. Only ports defined from a resolved wrapped ref
	// are registered under the element's own ref.
	NodeList graphOutputNodes = graphNode.getElementsByTagName("outputs");
	Element graphOutputPortsNode = (Element)graphOutputNodes.item(0);
	if (graphOutputPortsNode != null) {
	NodeList portNodes = graphOutputPortsNode.getElementsByTagName("output");
	for (int i = 0; i < portNodes.getLength(); i++) {
	
	    Node node = portNodes.item(i);
	    Element elem = (Element)node;
	    String ref = elem.getAttribute("wrappedPortRef"); //saved with different name, whose ref has been actually saved !
	    String name = elem.getAttribute("name");
	    OutputPort port = (OutputPort)references.get(ref);
	    if (port == null) {
	    	ref = elem.getAttribute("ref");
	    	port = (OutputPort)references.get(ref);
	    	if (port == null) {
	    	    System.err.println("Loading graph input error - graphPort ref not matched to graphPort "+ref);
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

	// Graph attributes are applied after its ports. The root's "attributes" element precedes its
	// "components" element, so the first match is the root's own.
	readAttributes(graphNode, graph);
    
	
	// Junctions come last, because every component port and graph port they name must already be
	// in the references map.
	NodeList junctionNodesWrapper = graphNode.getElementsByTagName("junctions");
	
	Element junctionsNode = (Element)junctionNodesWrapper.item(0);
	if (junctionsNode != null) {
	NodeList junctionNodes = junctionsNode.getElementsByTagName("junction");
	for (int i = 0; i < junctionNodes.getLength(); i ++) {
	    Node node = junctionNodes.item(i);
	    Element junctionNode = (Element)node;
	    
	    String sourceRef = junctionNode.getAttribute("source");
	    // A junction saved without a source has an empty "source" attribute. The lookup then gives
	    // null and none of its drains are connected.
	    OutputPort outp = (OutputPort)references.get(sourceRef);
	    NodeList drainsNodeWrapper = junctionNode.getElementsByTagName("drains");
	    Element drainsNode = (Element)(drainsNodeWrapper.item(0));
	    if (drainsNode !=null) {
		NodeList drainNodes = drainsNode.getElementsByTagName("drain");
	    for (int j = 0; j < drainNodes.getLength(); j++) {
		Node dn = drainNodes.item(j);
		Element de = (Element)dn;
		if (de == null) continue;
		String drainRef = de.getAttribute("ref");
		InputPort inp = (InputPort)references.get(drainRef);
		// A connection is made only when both ends resolve, and it goes between the two ports'
		// getTargetPort results. A failed connect is logged and skipped, so the rest of the graph
		// still loads.
		if (outp != null && inp != null) {
		    try {
			graph.connect((OutputPort)outp.getTargetPort(), (InputPort)inp.getTargetPort());
		    } catch (Exception e) {
			Logger.log("Could not restore connection while loading : "+e.getMessage());
		    }
		}
	    }
	    }
	}
	}
    }
    /**
     * Builds one Resource per "resource" element under the first "resources" descendant and
     * defines it on the component. A non-empty "size" must parse as an int, or Integer.parseInt
     * throws and aborts the load.
     */
    private void readResources(Element componentNode, Component component) {
	NodeList resNodesOuter = componentNode.getElementsByTagName("resources");
	Element ressNode = (Element)resNodesOuter.item(0);
	if (ressNode != null) {
	NodeList resNodes = ressNode.getElementsByTagName("resource");
	for (int j = 0; j < resNodes.getLength(); j++) {
	    Node rNode = resNodes.item(j);
	    Element rElement = (Element)rNode;
	    String rName = rElement.getAttribute("name");
	    String rType = rElement.getAttribute("type");
	    String rDesign = rElement.getAttribute("designLocation");
	    String rRuntime = rElement.getAttribute("runtimeVersion");
	    String rSize = rElement.getAttribute("size");
	    Resource res = new Resource(rType, rName, rDesign, rRuntime);
	    if (rSize != null && rSize.length() > 0) res.setRuntimeSize(Integer.parseInt(rSize));

	    component.defineResource(res);
	}
	}
    }
	

    /**
     * Copies every key/value pair under the first "attributes" descendant onto the component.
     * Missing keys or values read as empty strings. The same method serves components and the
     * graph itself.
     */
    private void readAttributes(Element componentNode, Component component) {
	NodeList attrNodesOuter = componentNode.getElementsByTagName("attributes");
	Element attrsNode = (Element)attrNodesOuter.item(0);
	if (attrsNode != null) {
	NodeList attrNodes = attrsNode.getElementsByTagName("attribute");
	for (int j = 0; j < attrNodes.getLength(); j++) {
	    Node attrNode = attrNodes.item(j);
	    Element attrElement = (Element)attrNode;
	    String attrName = attrElement.getAttribute("key");
	    String attrValue = attrElement.getAttribute("value");
	    component.setAttribute(attrName ,attrValue);
	}
	}
    }

    /**
     * Serializes the given DOM node to bytes and parses them again through the private doLoad
     * overload. The embedded graph then becomes the root of its own document, and the nested load
     * shares the caller's references map.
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
     * Hands out refs lazily. For example, the first call with object A returns "1", a first call
     * with B returns "2", and a later call with A returns "1" again. Key matching goes through the
     * map's equals and hashCode.
     */
    String getReferenceForWriting(Object o) {
	if (references.containsKey(o)) {
	    return references.get(o);
	} else {
	    String ref = Integer.toString(referenceCounter++);
	    references.put(o, ref);
	    return ref;
	}
    }

    @Override
    public void doSave(Graph graph, OutputStream out) throws Exception {
	// Builds a new DOM with a root "graph" element that carries name, overrideName and the format
	// version. doSaveGraph fills it, and the transformer writes it to the stream with two-space
	// indentation.
	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
	dbFactory.setIgnoringElementContentWhitespace(false);
	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	Document doc = dBuilder.newDocument();
	Element graphElement = doc.createElement("graph");
	graphElement.setAttribute("name", graph.getAssignedName());
	graphElement.setAttribute("overrideName", graph.getOverrideName());
	graphElement.setAttribute("format", getFormatVersion());
	doc.appendChild(graphElement);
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
     * Writes sections in this order: inputs, controls, outputs, junctions, attributes, components.
     * Because each graph's own sections come before its components, the item(0) lookups in doLoad
     * find the graph-level elements before nested ones.
     */
    void doSaveGraph(Graph graph, Document doc, Element graphElement) {
	
	Element inputsElement = doc.createElement("inputs");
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
	
	for (Component component: graph.getComponents()) {
	    Element componentElement = doc.createElement("component");
	    componentElement.setAttribute("name", component.getAssignedName());
	    // The ref comes from the shared counter, so it matches any ref this component was already
	    // given while writing ports or junctions above.
	    componentElement.setAttribute("ref", getReferenceForWriting(component));
	    componentElement.setAttribute("type", component.getTypeName());
	    componentElement.setAttribute("class", component.getClass().getName());
	    // "inbench" is written only when the bench state can change, and load applies it only
	    // under that same check.
	    if (component.canChangeBenchState()) {
	    	componentElement.setAttribute("inbench", ""+component.isBenchComponent());
	    }
	    // Only components that the library manager reports as graphs get a "graph" attribute,
	    // either "embed" or a source file path.
	    if (LibraryManagerBase.isGraph(component.getClass())) {
        	        //Add graph reference
		
		Graph g = (Graph)component;
        	        String graphFile = g.getAttribute("sourcefile");
        	        // A graph without a sourcefile attribute is written inline under
        	        // "graph"="embed". One with a sourcefile is saved by path, with its ports and
        	        // attributes, and the library rebuilds it on load.
        	        if (graphFile == null) {
        	           
        	        	componentElement.setAttribute("graph", "embed");
        	            
        	        	Element embeddedGraph = doc.createElement("graph");
        	        	embeddedGraph.setAttribute("name", g.getAssignedName());
        	        	embeddedGraph.setAttribute("overrideName", g.getOverrideName());
        	        	componentElement.appendChild(embeddedGraph);
        	        	// Recursion writes the nested graph's ports, junctions, attributes and
        	        	// components inside its own "graph" element. Refs come from the same
        	        	// counter, so they stay unique across the whole document.
        	        	doSaveGraph(g, doc, embeddedGraph);
        	        } else {
        	        	componentElement.setAttribute("graph", graphFile);
        	        }
        	    }
        	    // For non-graph components getAttribute returns an empty string here, so their
        	    // sections are written. Embedded graphs skip them, since their nested "graph"
        	    // element already holds them.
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
    	    
    	    Element cresElement = doc.createElement("resources");
    	    addResources(component, doc, cresElement);
    	    componentElement.appendChild(cresElement);
    	    
        	    }
	    componentsElement.appendChild(componentElement);
	}
	graphElement.appendChild(componentsElement);
    }

    /**
     * Writes one "attribute" element per map entry, in the map's iteration order. A null map
     * writes an empty "attributes" element.
     */
    private void addAttributes(Component component, Document doc, Element attrsElement) {
	Map<String, String> hm = component.getAttributes();
	if (hm != null) {
	Iterator<Map.Entry<String, String>> it = hm.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry<String, String> ent = it.next();
	    Element elem = doc.createElement("attribute");
	    elem.setAttribute("key", ent.getKey());
	    elem.setAttribute("value", ent.getValue());
	    attrsElement.appendChild(elem);
	}
	}
    }

    /**
     * Writes one "resource" element per entry. "size" is written only when it is positive, and on
     * load a missing size leaves the Resource's runtime size unset.
     */
    private void addResources(Component component, Document doc, Element reselement) {
	Set<Resource> hm = component.getResources();
	if (hm != null) {
	Iterator<Resource> it = hm.iterator();
	while (it.hasNext()) {
	    Resource ent = it.next();
	    Element elem = doc.createElement("resource");
	    elem.setAttribute("name", ent.getName());
	    elem.setAttribute("type", ent.getType().toString());
	    elem.setAttribute("designLocation", ent.getDesignLocation());
	    elem.setAttribute("runtimeVersion", ent.getRuntimeVersion());
	    if (ent.getRuntimeSize() > 0) elem.setAttribute("size", ""+ent.getRuntimeSize());
	    reselement.appendChild(elem);
	}
	}
    }

    /**
     * Each junction records its source port ref, when it has a source, and a "drains" list of port
     * refs. Load uses these to call graph.connect for each source and drain pair.
     */
    private void addJunctions(Graph graph, Document doc, Element junctionsElement) {
	for (Junction junction: graph.getJunctions()) {
	    Element junctionElement = doc.createElement("junction");
	    junctionElement.setAttribute("ref", getReferenceForWriting(junction));
	    if (junction.getSource()!=null) junctionElement.setAttribute("source", getReferenceForWriting(junction.getSource()));
	    Element drainsElement = doc.createElement("drains");
	    for (Port port: junction.getDrains()) {
		Element drainElement = doc.createElement("drain");
		drainElement.setAttribute("ref", getReferenceForWriting(port));
		drainsElement.appendChild(drainElement);
	    }
	    junctionElement.appendChild(drainsElement);
	    junctionsElement.appendChild(junctionElement);
	}
    }

    /**
     * Control ports are skipped here and written by addControls instead. GraphInputPort is tested
     * first, so graph inputs also record the ref of the port they wrap.
     */
    private void addInputs(Component graph, Document doc, Element inputsElement) {
	for (Port port: graph.getInputs()) {
	    if (port instanceof ControlPort) continue; //handled elsewhere
	    if (port instanceof GraphInputPort) {
		GraphInputPort iport  = (GraphInputPort)port;
		Port wrappedPort = iport.getWrappedPort();
		Element inputElement = doc.createElement("input");
		inputElement.setAttribute("name", iport.getName());
		inputElement.setAttribute("ref", getReferenceForWriting(iport));
		inputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
		inputsElement.appendChild(inputElement);
	    } else if (port instanceof InputPort) {
		InputPort iport  = (InputPort)port;
		Element inputElement = doc.createElement("input");
		inputElement.setAttribute("name", iport.getName());
		inputElement.setAttribute("ref", getReferenceForWriting(iport));
		inputsElement.appendChild(inputElement);
	    } 
	}
    }
    
    /**
     * Graph controls always write their value under "val" and record their wrapped port's ref.
     * Plain controls also write "forceExport", and write "value" only when the port has no
     * junction.
     */
    private void addControls(Component graph, Document doc, Element controlsElement) {
		for (Port port: graph.getInputs()) {
		    if (port instanceof GraphControlPort) {
			GraphControlPort iport  = (GraphControlPort)port;
			ControlPort wrappedPort = (ControlPort)iport.getWrappedPort();
			Element controlElement = doc.createElement("control");
			controlElement.setAttribute("name", iport.getName());
			controlElement.setAttribute("ref", getReferenceForWriting(iport));
			controlElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
			controlElement.setAttribute("displayMode", iport.getDisplayMode().toString());
			controlElement.setAttribute("min", ""+iport.getMinimumValue());
			controlElement.setAttribute("max", ""+iport.getMaximumValue());
			controlElement.setAttribute("def", ""+iport.getDefaultValue());
			controlElement.setAttribute("val", ""+iport.getValue());
			controlsElement.appendChild(controlElement);
		    } else if (port instanceof ControlPort) {
			ControlPort cport = (ControlPort)port;
			Element controlElement = doc.createElement("control");
			controlElement.setAttribute("name", cport.getName());
			controlElement.setAttribute("ref", getReferenceForWriting(cport));
			controlElement.setAttribute("min", ""+cport.getMinimumValue());
			controlElement.setAttribute("max", ""+cport.getMaximumValue());
			controlElement.setAttribute("def", ""+cport.getDefaultValue());
			controlElement.setAttribute("displayMode", ""+cport.getDisplayMode().toString());
			controlElement.setAttribute("forceExport", ""+(cport.isForceExport()));
			if (cport.getJunction() == null) controlElement.setAttribute("value", ""+cport.getValue());
			controlsElement.appendChild(controlElement);
		    } 
		}
	    }
    
    /**
     * Graph outputs record the ref of the port they wrap, and plain outputs record only name and
     * ref. Load uses the wrapped ref to call defineGraphOutput again.
     */
    private void addOutputs(Component graph, Document doc, Element outputsElement) {
		for (Port port: graph.getOutputs()) {
		    if (port instanceof GraphOutputPort) {
			GraphOutputPort iport  = (GraphOutputPort)port;
			Port wrappedPort = iport.getWrappedPort();
			Element outputElement = doc.createElement("output");
			outputElement.setAttribute("name", iport.getName());
			outputElement.setAttribute("ref", getReferenceForWriting(iport));
			outputElement.setAttribute("wrappedPortRef", getReferenceForWriting(wrappedPort));
			outputsElement.appendChild(outputElement);
		    } else if (port instanceof OutputPort) {
			OutputPort oport  = (OutputPort)port;
			Element outputElement = doc.createElement("output");
			outputElement.setAttribute("name", oport.getName());
			outputElement.setAttribute("ref", getReferenceForWriting(oport));
			outputsElement.appendChild(outputElement);
		    } 
		}
	    }
    
    

}
