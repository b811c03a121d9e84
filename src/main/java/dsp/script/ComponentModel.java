/*
 * Describes a scripted processing component (its ports, controls, five script sections, resources,
 * viewport and bench flags) and converts it to and from an XML document. fromXml reads the root
 * element's attributes first. It then reads the input and output lists, the data, init, exec, draw
 * and end script text, the controls and the resources, and finally tells registered listeners
 * through fireModelChange. toXml walks the same fields back into an indented XML string, and the
 * backup and restore methods route through these two. resolveDependencies expands the functions in
 * requiredFunctions and gathers the structs those functions need.
 */
package dsp.script;

import dsp.func.Function;
import dsp.func.FunctionDependent;
import dsp.func.Struct;
import dsp.graph.ControlPort.DisplayMode;
import dsp.model.DataModel;
import dsp.model.DataModelChangeListener;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

public class ComponentModel implements FunctionDependent, DataModel {
	/**
	 * Kept only through setSource and getSource; neither fromXml nor toXml reads or writes it.
	 */
	String source;
	
	String name;
	String description;
	String symbol;
	String category;
	String packageName;
	/**
	 * Like source, this is not part of the XML form.
	 */
	String iconLocation;
	
	List<Xput> inputs = new ArrayList<Xput>();
	List<Xput> outputs= new ArrayList<Xput>();
	List<Control> controls = new ArrayList<Control>();
	/**
	 * fromXml sets all five together, each holding its section's text; toXml needs all five to be
	 * non-null.
	 */
	Script data;
	Script init;
	Script exec;
	Script draw;
	Script end;
	/**
	 * Direct function dependencies; resolveDependencies expands them transitively without changing
	 * this set.
	 */
	Set<Function> requiredFunctions = new HashSet<Function>();
	/**
	 * Grows each time resolveDependencies runs and is never cleared in this class.
	 */
	Set<Struct> requiredStructs = new HashSet<Struct>();

	boolean isBench = false;
	boolean canBench = true;
	/**
	 * Null until a load or setResources; after fromXml it is a new set, empty when the XML has no
	 * resources element.
	 */
	Set<Resource> resources;
	/**
	 * Not written to or read from XML; setAttributes stores a copy.
	 */
	Map<String,String> attributes;
	
	/**
	 * Created only when the XML carries a usable viewport attribute; otherwise the previous value
	 * stays.
	 */
	gcontext graphicsContext;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public void setCategory(String category) {
		this.category=category;
	}
	public List<Xput> getInputs() {
		return inputs;
	}
	public void setInputs(List<Xput> inputs) {
		this.inputs = inputs;
	}
	public List<Xput> getOutputs() {
		return outputs;
	}
	public void setOutputs(List<Xput> outputs) {
		this.outputs = outputs;
	}
	public List<Control> getControls() {
		return controls;
	}
	public void setControls(List<Control> controls) {
		this.controls = controls;
	}
	public Script getData() {
		return data;
	}
	public void setData(Script data) {
		this.data = data;
	}
	public Script getInit() {
		return init;
	}
	public void setInit(Script init) {
		this.init = init;
	}
	public Script getExec() {
		return exec;
	}
	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public void setExec(Script exec) {
		this.exec = exec;
	}
	public Script getEnd() {
		return end;
	}
	public void setEnd(Script end) {
		this.end = end;
	}
	public Script getDraw() {
		return draw;
	}
	public void setDraw(Script draw) {
		this.draw = draw;
	}
	public boolean isBench() {
		return isBench;
	}
	public void setBench(boolean isBench) {
		this.isBench = isBench;
	}
	public boolean isCanBench() {
		return canBench;
	}
	public void setCanBench(boolean canBench) {
		this.canBench = canBench;
	}
	@Override
	public Set<Function> getRequiredFunctions() {
		return requiredFunctions;
	}
	/**
	 * A named port with an optional data type; the label argument is not stored, so getLabel
	 * returns the name.
	 */
	public class Xput {
		String name;
		String description;
		String dataType;
		public Xput(String name, String label, String description) {
			this.name = name;
			this.description = description;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getLabel() {
			return name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getDataType() {
			return dataType;
		}
		public void setDataType(String dataType) {
			this.dataType = dataType;
		}
	}
	/**
	 * A control port with a min..max range, a default, a current value, a display mode, optional
	 * discrete values and an optional change script.
	 */
	public class Control extends Xput {
		float max = 1, min = 0, def = 1;
		/**
		 * Takes def's starting value of 1 when the object is built; later changes to def do not
		 * move val.
		 */
		float val = def;
		DisplayMode mode = DisplayMode.POT;
		Value[] values;
		Script change;
		public Control(String name, String label, String description) {
			super(name, label, description);
		}
		public float getMax() {
			return max;
		}
		public void setMax(float max) {
			this.max = max;
		}
		public float getMin() {
			return min;
		}
		public void setMin(float min) {
			this.min = min;
		}
		public float getDef() {
			return def;
		}
		public void setDef(float def) {
			this.def = def;
		}
		public DisplayMode getMode() {
			return mode;	
		}
		public void setMode(DisplayMode mode) {
			this.mode = mode;
		}
		public Value[] getValues() {
			// Replaces a null field with an empty array, so callers can iterate without a null
			// check.
			if(values==null)values=new Value[0];
			return values;
		}
		public void setValues(Value[] values) {
			this.values = values;
		}
		public Script getChange() {
			return change;
		}
		public void setChange(Script change) {
			this.change = change;
		}
		public float getVal() {
			return val;
		}
		public void setVal(float val) {
			this.val = val;
		}
	}
	/**
	 * One discrete choice of a control: an integer value and its display label.
	 */
	public class Value {
		public int val;
		public String label;
	}
	/**
	 * The whole stream is parsed before any field changes, so a malformed document leaves the
	 * model as it was. A missing name, though, throws only after name, description, category and
	 * package have been overwritten.
	 */
	public void fromXml(InputStream xml) throws IOException, ParseException, Exception {	
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(xml);
		Element compNode = doc.getDocumentElement();
		
		// DOM returns an empty string for an absent attribute, which is why the checks below test
		// for emptiness.
		name = compNode.getAttribute("name");
		description = compNode.getAttribute("description");
		category = compNode.getAttribute("category");
		packageName = compNode.getAttribute("package");
		String vportStr = compNode.getAttribute("viewport");
		// Example: "320,240,autoredraw" gives w 320, h 240 and autoredraw, and "320,240" leaves
		// redraw at gcontext's default. A single number leaves graphicsContext as it was, and a
		// non-integer part throws NumberFormatException.
		if(vportStr!=null && vportStr.split(",").length>=2) {
			String[] wh = vportStr.split(",");
			graphicsContext = new gcontext();
			graphicsContext.w = Integer.parseInt(wh[0].trim());
			graphicsContext.h = Integer.parseInt(wh[1].trim());
			if(wh.length>2) {
				if("autoredraw".equals(wh[2].trim())) { 
					graphicsContext.redraw = gcontext.mode.autoredraw;
				}
			}
		}
		
		// Only the name is mandatory; category and package fall back to "Scripted" and
		// "dsp.script" with a logged warning.
		checkValueProvided("name",name);
		category = checkValueProvided("category",category,"Scripted");
		packageName = checkValueProvided("packageName",packageName,"dsp.script");
		this.symbol = compNode.getAttribute("symbol");
		
		// Any value other than "true" or "false", including absence, keeps the current flag, so a
		// fresh instance keeps canBench true and isBench false.
		if("true".equals(compNode.getAttribute("canbench"))) {
			canBench = true;
		} else if("false".equals(compNode.getAttribute("canbench"))) {
			canBench = false;
		}
		if("true".equals(compNode.getAttribute("isbench"))) {
			isBench = true;
		} else if("false".equals(compNode.getAttribute("isbench"))) {
			isBench = false;
		}
		this.symbol = compNode.getAttribute("symbol");
		// An empty symbol is stored as null, which also keeps toXml from writing the attribute.
		if("".equals(this.symbol)) this.symbol=null;
		
		// Ports and controls replace those of an earlier load into the same instance.
		inputs.clear();
		outputs.clear();
		controls.clear();
		readXput(compNode, "inputs","input",inputs);		
		readXput(compNode, "outputs","output",outputs);
		
		// One timestamp is shared by all the script names built here, e.g. a model named gain gets
		// gain.data. followed by the millisecond time.
		long millis = System.currentTimeMillis();
		// A missing section yields a script with empty text rather than null.
		data = new Script(name+".data."+millis,getScript(compNode, "data"));
		init = new Script(name+".init."+millis,getScript(compNode, "init"));
		exec = new Script(name+".exec."+millis,getScript(compNode, "exec"));
		draw = new Script(name+".end."+millis,getScript(compNode, "draw"));
		end = new Script(name+".end."+millis,getScript(compNode, "end"));
		
		readControls(compNode);
		readResources(compNode);
		
		
		// Listeners hear only of a complete load; an exception in any earlier step skips the
		// notification.
		fireModelChange();
	}
	/**
	 * Only direct children of the first resources element count; a size attribute, when present,
	 * must parse as an int.
	 */
	private void readResources(Element compNode) {
		resources = new HashSet<>();
		NodeList resourcesNodeList = compNode.getElementsByTagName("resources");
		if(resourcesNodeList == null || resourcesNodeList.getLength()==0)return;
	
		Element resourcesNode = (Element) resourcesNodeList.item(0);
		NodeList resourceNodes = resourcesNode.getElementsByTagName("resource");
		
		for(int i=0;i<resourceNodes.getLength();i++) {
			Node node = resourceNodes.item(i);
			// getElementsByTagName returns all descendants, so this parent check drops resource
			// elements nested deeper.
			if(node.getParentNode().equals(resourcesNode)) {
				Element resourceNode = (Element) node;
				String name = resourceNode.getAttribute("name");
				String type = resourceNode.getAttribute("type");
				String design = resourceNode.getAttribute("designLocation");
				String runtime = resourceNode.getAttribute("runtimeLocation");
				String runtimeSize = resourceNode.getAttribute("size");
				Resource res = new Resource(type, name, design, runtime);
				if(runtimeSize!=null && runtimeSize.length()>0) {
					res.setRuntimeSize(Integer.parseInt(runtimeSize));
				}
				resources.add(res);
			}
		}
	}
	/**
	 * Lenient form: logs a warning and returns the default for a null or empty value, else returns
	 * the value unchanged.
	 */
	private String checkValueProvided(String varName, String varToCheck, String defaultValue) {
		if(varToCheck==null || varToCheck.length()==0) {
			Logger.log("Warning: Property "+varName+" not specified for component script "+name+", defaulting to "+defaultValue);
			return defaultValue;
		}
		return varToCheck;
	}
	/**
	 * Strict form: a null or empty value aborts the load with a ParseException at offset 0.
	 */
	private void checkValueProvided(String varName, String varToCheck) throws ParseException {
		if(varToCheck==null || varToCheck.length()==0) {
			throw new ParseException("Component property "+varName + " " + " not specified ",0);
		}
	}
	/**
	 * Returns the text of the first element with this tag anywhere below compNode in document
	 * order, or an empty string when there is none. getTextContent joins all nested text.
	 */
	private String getScript(Element compNode, String section) {
		NodeList dataNodeList = compNode.getElementsByTagName(section);
		if(dataNodeList == null) return "";
		Element dataNode = (Element) dataNodeList.item(0);
		if(dataNode == null) return "";
		return dataNode.getTextContent();
	}
	/**
	 * Appends one Xput per direct elemTag child of the first elementsTag element, setting a
	 * datatype only when it is non-empty. store is appended to, so fromXml clears the lists first.
	 */
	private void readXput(Element compNode, String elementsTag, String elemTag, List<Xput> store) throws ParseException {
		NodeList inputsNodeList = compNode.getElementsByTagName(elementsTag);
		if(inputsNodeList == null || inputsNodeList.getLength()==0)return;
	
		Element inputsNode = (Element) inputsNodeList.item(0);
		NodeList inputNodes = inputsNode.getElementsByTagName(elemTag);
		
		for(int i=0;i<inputNodes.getLength();i++) {
			Node node = inputNodes.item(i);
			if(node.getParentNode().equals(inputsNode)) {
				Element xputNode = (Element) node;
				String name = xputNode.getAttribute("name");
				if(name==null) {
					throw new ParseException("While parsing component : "+elemTag,0);
				}
				String label = name;
				String description = xputNode.getAttribute("description");
				Xput xput = new Xput(name, label, description);
				String dataType = xputNode.getAttribute("datatype");
				if(dataType!=null && dataType.length()>0) xput.setDataType(dataType);
				store.add(xput);
			}
		}
	}
	/**
	 * Builds a Control from each direct control child of the first controls element. Numeric
	 * attributes parse as double and then narrow to float, e.g. min="0.25" gives 0.25f, and absent
	 * ones keep the Control defaults.
	 */
	private void readControls(Element compNode) throws ParseException {
		NodeList controlsNodeList = compNode.getElementsByTagName("controls");
		if(controlsNodeList == null || controlsNodeList.getLength()==0)return;
	
		Element controlsNode = (Element) controlsNodeList.item(0);
		NodeList controlNodes = controlsNode.getElementsByTagName("control");
		
		for(int i=0;i<controlNodes.getLength();i++) {
			Node node = controlNodes.item(i);
			if(node.getParentNode().equals(controlsNode)) {
				Element controlNode = (Element) node;
				String name = controlNode.getAttribute("name");
				if(name==null) {
					throw new ParseException("Missing name for control ",0);
				}
				String description = controlNode.getAttribute("description");
				Control ctrl = new Control(name,name,description);
				String min = controlNode.getAttribute("min");
				if(min!=null && min.length()>0) {
					ctrl.min = (float)Double.parseDouble(min);
				}
				String max = controlNode.getAttribute("max");
				if(max!=null && max.length()>0) {
					ctrl.max = (float)Double.parseDouble(max);
				}
				String def = controlNode.getAttribute("def");
				if(def!=null && def.length()>0) {
					ctrl.def = (float)Double.parseDouble(def);
				}
				String val = controlNode.getAttribute("val");
				if(val!=null && val.length()>0) {
					ctrl.val = (float)Double.parseDouble(val);
				}
				String dm = controlNode.getAttribute("displayMode");
				if(dm!=null && dm.length()>0) {
					// valueOf needs the exact enum constant name and throws
					// IllegalArgumentException otherwise.
					ctrl.mode = DisplayMode.valueOf(dm);
				}
				String dataType = controlNode.getAttribute("datatype");
				if(dataType!=null && dataType.length()>0) {
					ctrl.setDataType(dataType);
				}
				String change = getScript(controlNode,"change");
				if(change!=null && change.length()>0) {
					// Only a non-empty change section creates a script; otherwise change stays
					// null.
					ctrl.change = new Script("change"+System.currentTimeMillis(),change);
				}
				//read in values for switch mode described by the control
				NodeList switchModeValues = controlNode.getElementsByTagName("value");
				if(switchModeValues.getLength()>0) {
					Value vals[] = new Value[switchModeValues.getLength()];
					for(int j=0;j<switchModeValues.getLength();j++) {
						Node valueItem = switchModeValues.item(j);
						if(!valueItem.getParentNode().equals(controlNode)) continue;
						Element valNode = (Element)valueItem;
						vals[j] = new Value();
						String s = valNode.getAttribute("val");
						// Parsed as a double and truncated toward zero, e.g. "2.7" gives 2 and
						// "-1.5" gives -1; an absent val throws NumberFormatException.
						vals[j].val = (int)(Double.parseDouble(s));
						vals[j].label = valNode.getAttribute("label");
					}
					ctrl.values = vals;
				}
				
				controls.add(ctrl);
			}
		}
	}
	public String getCategory() {
		return category;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public void addControl(Control c) {
		controls.add(c);
	}
	public void addOutput(Xput x) {
		outputs.add(x);
	}
	public void addInput(Xput x) {
		inputs.add(x);
	}
	public String getIconLocation() {
		return iconLocation;
	}
	public void setIconLocation(String iconLocation) {
		this.iconLocation = iconLocation;
	}
	/**
	 * Linear search returning the first control whose name matches, or null; a null argument
	 * throws NullPointerException.
	 */
	public Control getControl(String name) {
		for(Control c : controls) {
			if(name.equals(c.getName())) return c;
		}
		return null;
	}
	/**
	 * Builds a DOM tree with component as root, adding ports, controls, the five scripts and
	 * resources in that order. It then serialises the tree with two-space indentation and turns
	 * the bytes into a String with the platform default charset.
	 */
	public String toXml() throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		dbFactory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();
		
		Element componentElement = doc.createElement("component");
		componentElement.setAttribute("name", name);
		componentElement.setAttribute("description", description);
		componentElement.setAttribute("category", category);
		componentElement.setAttribute("package", packageName);
		componentElement.setAttribute("isbench", ""+isBench);
		componentElement.setAttribute("canbench", ""+canBench);
		// Written as width and height only, e.g. "320,240".
		if(graphicsContext!=null) componentElement.setAttribute("viewport", (graphicsContext.w +","+ graphicsContext.h));
		if(symbol!=null) componentElement.setAttribute("symbol", symbol);
		
		doc.appendChild(componentElement);
		
		writeXputs(doc, componentElement, "inputs", "input", inputs);
		writeXputs(doc, componentElement, "outputs", "output", outputs);
		
		writeControls(doc,componentElement);
		
		writeScript(doc,componentElement,"data",data);
		writeScript(doc,componentElement,"init",init);
		writeScript(doc,componentElement,"exec",exec);
		writeScript(doc,componentElement,"draw",draw);
		writeScript(doc,componentElement,"end",end);
		
		writeResources(doc,componentElement);
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(doc);
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        StreamResult res = new StreamResult(byteStream);
        transformer.transform(source, res);  
		return new String(byteStream.toByteArray());
    }
	
	/**
	 * Skipped when resources is null, while an empty set still yields an empty resources element.
	 * size is always written from getRuntimeSize.
	 */
	private void writeResources(Document doc, Element componentElement) {
		if(resources==null) return;
		Element resourcesE = doc.createElement("resources");
		
		for(Resource res : resources) {
			Element resourceE = doc.createElement("resource");
			resourceE.setAttribute("name", res.getName());
			resourceE.setAttribute("type", res.getType().toString());
			resourceE.setAttribute("designLocation", res.getDesignLocation());
			resourceE.setAttribute("runtimeLocation", res.getRuntimeVersion());
			resourceE.setAttribute("size", ""+res.getRuntimeSize());
			resourcesE.appendChild(resourceE);
		}
		
		componentElement.appendChild(resourcesE);
	}
	
	/**
	 * Writes each control's numbers in Float.toString form, e.g. 1.0, which readControls parses
	 * back. The value children and any change section are nested inside each control element.
	 */
	private void writeControls(Document doc, Element componentElement) {
		Element scrE = doc.createElement("controls");
		for(Control c : controls) {
			Element ce = doc.createElement("control");
			ce.setAttribute("name",c.getName());
			ce.setAttribute("label",c.getName());
			ce.setAttribute("description",c.getDescription());
			if(c.getDataType()!=null) {
				ce.setAttribute("datatype", c.getDataType());
			}
			ce.setAttribute("min", ""+c.getMin());
			ce.setAttribute("max", ""+c.getMax());
			ce.setAttribute("def", ""+c.getDef());
			ce.setAttribute("val", ""+c.getVal());
			ce.setAttribute("displayMode",c.getMode().toString());
			
			Value[]values = c.getValues();
			if(values!=null) {
				for(int i=0;i<values.length;i++) {
					Element ve = doc.createElement("value");
					ve.setAttribute("label", values[i].label);
					ve.setAttribute("val", ""+values[i].val);
					ce.appendChild(ve);
				}
			}
			if(c.getChange()!=null) {
				Script changeScript = c.getChange();
				String raw = changeScript.getRaw();
				
				// A change script with null or empty text is left out, so it reloads as null.
				if(raw!=null && raw.length()>0) {
					writeScript(doc,ce,"change",changeScript);
				}
			}
			scrE.appendChild(ce);
		}
		componentElement.appendChild(scrE);
	}
	
	/**
	 * script must be non-null; its raw text becomes the element's text, and the serialiser escapes
	 * it.
	 */
	private void writeScript(Document doc, Element componentElement, String sectionName, Script script) {
		Element scrE = doc.createElement(sectionName);
		scrE.setTextContent(script.getRaw());
		componentElement.appendChild(scrE);
	}
	
	private void writeXputs(Document doc, Element componentElement, String sectionName, String objName, List<Xput> xputs) {
		Element xputsElement = doc.createElement(sectionName);
		for(Xput x : xputs) {
			Element xputE = doc.createElement(objName);
			xputE.setAttribute("name",x.getName());
			xputE.setAttribute("label",x.getName());
			xputE.setAttribute("description",x.getDescription());
			if(x.getDataType()!=null) {
				xputE.setAttribute("datatype", x.getDataType());
			}
			xputsElement.appendChild(xputE);
		}
		componentElement.appendChild(xputsElement);
	}
	
	
	/**
	 * The model is the root of its own dependency chain, so it has no parent and is its own
	 * invoking model.
	 */
	@Override
	public FunctionDependent getParent() {
		return null;
	}
	@Override
	public ComponentModel findInvokingModel() {
		return this;
	}
	/**
	 * Example: if the model requires A and A resolves to {B, C}, the result is {A, B, C}, and the
	 * structs of A, B and C join requiredStructs. Each call returns a new set.
	 */
	@Override
	public Set<Function> resolveDependencies() {
		//resolve the dependencies down to the primitive layer
		Set<Function> result = new HashSet<Function>();
		result.addAll(requiredFunctions);
		for(Function f : requiredFunctions) {
			result.addAll(f.resolveDependencies());
		}
		for(Function f : result) {
			requiredStructs.addAll(f.getRequiredStructs());
		}
		return result;
	}
	
	
	@Override
	public Set<Struct> getRequiredStructs() {
		return requiredStructs;
	}
	/**
	 * Both backup forms serialise through toXml, so they fail under the same conditions.
	 */
	@Override
	public String backupToString() throws Exception {
		return toXml();
	}
	@Override
	public void backupToStream(OutputStream os) throws Exception {
		os.write(toXml().getBytes());
	}
	/**
	 * Restoring behaves like fromXml: ports and controls are replaced and listeners are told.
	 */
	@Override
	public void restoreFromString(String backup) throws Exception {
		fromXml(new ByteArrayInputStream(backup.getBytes()));
	}
	@Override
	public void restoreFromStream(InputStream is) throws Exception {
		fromXml(is);
	}
	public void setResources(Set<Resource> resources) {
		this.resources = resources;
	}
	public Set<Resource> getResources() {
		return resources;
	}
	public Map<String, String> getAttributes() {
		return attributes;
	}
	/**
	 * Copies the map, so later changes to the caller's map are not seen; null clears the
	 * attributes.
	 */
	public void setAttributes(Map<String,String> map) {
		if(map!=null)
			attributes = new HashMap<String,String>(map);
		else attributes = null;
	}
	
	//LISTENER MANAGEMENT
	Set<DataModelChangeListener> changeListeners = new HashSet<DataModelChangeListener>();
	@Override
	public void addChangeListener(DataModelChangeListener l) {
		changeListeners.add(l);
	}
	@Override
	public void removeChangeListener(DataModelChangeListener l) {
		changeListeners.remove(l);
	}
	/**
	 * Calls modelLoaded on each registered listener; set iteration gives no fixed order.
	 */
	void fireModelChange() {
		for(DataModelChangeListener l :changeListeners) {
			l.modelLoaded();
		}
	}
	public void setGraphicsContext(gcontext context) {
		this.graphicsContext=context;
	}
	public gcontext getGraphicsContext() {
		return this.graphicsContext;
	}
}
