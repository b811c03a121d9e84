package dsp.graph;

import dsp.DspContext;
import dsp.DspContextListener;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.OrderedSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>
 * Component is the base-most abstraction of the node in design graph. It can be
 * hosted inside of a Graph. 
 * </p>
 * <p>
 *  during initialization, storage is bound via declaring {@link InputPort} and {@link OutputPort} objects to meet the data 
 *  needs of your node.
 *  </p>
 *  <p>
 * Extend this class in order to create a node type for your {@link Graph} object. The 
 * implementer of derived class <strong>must</strong> call {@link #definePort(Port)}, 
 * {@link #defineInputPort(String)}, and/or {@link #defineOutputPort(String)}.
 * </p>
 * <p>
 * Most importantly, the implementing class must provide an implementation of 
 * {@link #init(DspContext)} and {@link #execute()}. Similarly it can optionally provide
 * an implementation of {@link #end(DspContext)}.  
 * </p>
 * <p>
 * {@link #init(DspContext)} is where the work of allocating storage 
 * for inputs and outputs via the {@link #definePort(Port)}, {@link #defineInputPort(String)}, and/or 
 * {@link #defineOutputPort(String)} methods of this class is performed. Input port accessor methods 
 * are not valid for use until they have been created by the derived class.
 * </p>
 */
public abstract class Component implements DspContextListener, Exportable
{
	protected OrderedSet<InputPort> inputs = new OrderedSet<InputPort>();
	protected OrderedSet<OutputPort> outputs = new OrderedSet<OutputPort>();
	
	
	protected String assignedName; 
	protected String typeName;

	protected String description;
	protected TreeMap<String, String> attributes = null;
	protected Set<Resource> resources = null;
	transient HashMap<String, Port> portIndex = new HashMap<String, Port>();// lookup of ports by name
	protected boolean isBenchComponent = false;
	protected boolean canChangeBenchState = true;
	protected boolean isClocked = false;
	protected Graph parent = null;
	
	protected gcontext graphicsContext = null;

	// ==========================================================================
	// Methods used for initialization

	/**
	 * Derived constructor representing the named component, this sounds reduntant
	 * however it is important to parameterize this, so any renaming of packages
	 * or components doesn't become more hassle than necessary.
	 * 
	 * @param typeName
	 * @param assignedName
	 */
	protected Component(String typeName, String assignedName)
	{
		this.typeName = typeName;
		this.assignedName = assignedName;
	}


	/**
	 * Allows a port to be defined by implementing classes
	 * 
	 * @param p the port to define
	 * @return the port
	 */
	protected Port definePort(Port p)
	{
		// check for existence of port with this name. Fail if port already defined in this component. 
		String portKey = p.getName();
		// Port names are unique within a component; defining a second port with the same name
		// throws and leaves the index and lists unchanged.
		if(portIndex.containsKey(portKey))
			throw new RuntimeException("Cannot redefine Port "+portKey);
		portIndex.put(portKey,p);
		// Only INPUT and OUTPUT port types are added to the lists; any other type is indexed by
		// name but does not appear in inputs or outputs.
		switch(p.getType()){
			case INPUT : inputs.add((InputPort)p); break;
			case OUTPUT : outputs.add((OutputPort)p); break;
		}
		return p;
	}
	
	protected gcontext defineViewport(int w, int h){
		if(graphicsContext != null)
			throw new RuntimeException("Only one viewport per component allowed.");
		graphicsContext = new gcontext(w,h);
		graphicsContext.parent = this;
		return graphicsContext;
	}
	
	/**
	 * 
	 * @return Graph (if this is an exported Composite) containing this, up as many levels of sub-ness that it takes to find the top-most parent.
	 */
	public Graph getDesign(){
		Graph parent = getParent();
		if(parent==null)
			return null;	 
		// Climbs to the top-most Graph, so nested composites resolve to the outermost design, not
		// the direct parent.
		while(parent.getParent()!=null){
			parent=parent.getParent();
		}
		return parent;
	}
	
	/**
	 * To reverse the impact of defining a <code>Port</code> on the parent graph, the component
	 * can unregister the port from the Graph parent.  
	 * @param port
	 */
	protected void undefinePort(Port port)
	{
		if(parent!=null)
			// Ask my parent - hope your not in the middle of adding multiple undefine ports 
			parent.disconnect(port);
		
		portIndex.remove(port.getName());
		switch(port.getType()){
			case INPUT : inputs.remove(port); break;
			case OUTPUT : outputs.remove(port); break;
		}
		if(port instanceof PortWrapper){
			
			((PortWrapper)port).unwrap();
		}
	}

	/**
	 * Defines a control port and adds it to the inputs of the component
	 * @param n
	 */
	protected ControlPort defineControlPort(String n)
	{
		ControlPort p = new ControlPort(n,this);
		definePort(p);
		return p;
	}
	/**
	 * Defines an input port and adds it to the inputs of the component
	 * @param n
	 */
	protected InputPort defineInputPort(String n)
	{ 
		InputPort p = new InputPort(n,this);
		definePort(p);
		return p;
	}
	/**
	 * Defines an output port and adds it to the outputs of the component
	 * @param n
	 */
	protected OutputPort defineOutputPort(String n)
	{
		OutputPort p = new OutputPort(n,this);
		definePort(p);
		return p;
	}
	
	// ==========================================================================
	// These public utility accessors are so you don't have to remember which get method for data goes with which component puts

	/**
	 * @return name of this implementation
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * @return name of this node
	 */
	public String getAssignedName() {
		return assignedName;
	}
	
	/**
	 * @return list of inputs and controls. Order is important - input or control port object at an index will be same as port wired to external
	 */
	public Collection<InputPort> getInputs(){
		// Returns the live internal set, cast without copying, so callers see later port changes;
		// controls are included because ControlPorts are stored among the inputs.
		return inputs;
	}
	
	/**
	 * @return list of inputs only. Order is important - input port object at an index will be same as port wired to external
	 */
	public Collection<InputPort> getInputsOnly(){
		LinkedHashSet<InputPort> list = new LinkedHashSet<InputPort>();
		for(Port p:inputs){
			if(!p.isControl())
				list.add((InputPort)p);
		}
		return list;
	}
	
	/**
	 * @return list of controls only. Order is important - control port object at an index will be same as control wired to external
	 */
	public Collection<ControlPort> getControlsOnly(){
		LinkedHashSet<ControlPort> list = new LinkedHashSet<ControlPort>();
		for(Port p:inputs){
			if(p.isControl())
				list.add((ControlPort)p);
		}
		return list;
	}
	public Collection<ControlPort> getModifiableControlsOnly(){
		LinkedHashSet<ControlPort> list = new LinkedHashSet<ControlPort>();
		for(Port p:inputs){
			if(p.isControl() && ((ControlPort)p).getDisplayMode() != ControlPort.DisplayMode.AUTOEXPORT)
				list.add((ControlPort)p);
		}
		return list;
	}
	
	public Set<ControlPort> getAutoExportControls(){
		LinkedHashSet<ControlPort> list = new LinkedHashSet<ControlPort>();
		for(Port p:inputs){
			if(p.isControl() && ((ControlPort)p).getDisplayMode() == ControlPort.DisplayMode.AUTOEXPORT)
				list.add((ControlPort)p);
		}
		return list;
	}

	/**
	 * @return list of outputs. Order is important - output port object at an index will be same as port wired to external
	 */
	public Collection<OutputPort> getOutputs(){
		return outputs;
	}
	/**
	 * Get an input port as defined in the init() method of this Component.
	 * @param index position of the port among the inputs
	 * @return requested Port
	 */
	public InputPort getInputPort(int index)
	{
		return inputs.get(index);
	}
	/**
	 * @return the requested output port
	 * @param index position of the port among the outputs
	 */
	public OutputPort getOutputPort(int index)
	{
		return outputs.get(index);
	}
	
	/**
	 * 
	 * @param index
	 * @return Junction at the end of this object's InputPort number index.
	 */
	public Junction getJunctionAtInput(int index){
		InputPort ip = getInputPort(index);
		if(ip!=null)
			return ip.getJunction();
		return null;
	}
	/**
	 * 
	 * @param index
	 * @return Junction at the end of this object's OutputPort number index.
	 */
	public Junction getJunctionAtOutput(int index)
	{
		OutputPort ip = getOutputPort(index);
		if(ip!=null)
			return ip.getJunction();
		return null;
	}
	/**
	 * Generic message table for node. Typical use would be to store persisted data, like say the value of a expression, json dumps 
	 * of complex arrays, etc.. may even store things like labels, for much the same reason
	 * 
	 * @param key
	 * @return the attribute value with backslashes turned into forward slashes, or null if absent
	 */
	public String getAttribute(String key)
	{
		if(attributes == null)
			return null;
		String result = attributes.get(key);
		if(result == null)
			return null;
		// Every backslash in a stored value is turned into a forward slash when read, so values
		// must not rely on backslashes surviving.
		return result.replace("\\", "/");// on linux this is harmless, on windows, this fixes the platform strangeness
	}
	/**
	 * 
	 * @param key
	 * @param val
	 */
	public void setAttribute(String key, String val)
	{
		if(attributes == null)
			attributes = new TreeMap<String, String>();
		attributes.put(key, val);
	}
	
	public void removeAttribute(String key){
		if(attributes == null)
			return;
		attributes.remove(key);
	}
	

	/**
	 * @return list of input names in definition order.
	 */
	public List<String> getInputNames()
	{
		ArrayList<String> inputNames = new ArrayList<String>();
		for(Port p:inputs) inputNames.add(p.getName());
		return inputNames;
	}	

	/**
	 * @return list of output names in definition order.
	 */
	public List<String> getOutputNames(){
		ArrayList<String> outputNames = new ArrayList<String>();
		for(Port p:outputs) outputNames.add(p.getName());
		return outputNames;
	}	

	// ==========================================================================
	// Methods for reading and writing to/from buffers

	/**
	 * Get the port with the supplied name
	 * @param name the name of the port
	 * @return the Port object
	 */
	public Port getPort(String name)
	{
		return portIndex.get(name);
	}
	
	/**
	 * Get the output port with the supplied name
	 * @param portKey the name of the output port
	 * @return the Components current output state 
	 */
	public float getOutputValue(String portKey)
	{
		OutputPort p = (OutputPort)portIndex.get(portKey);
		return p.getValue();
	}
	
	/**
	 * Get the value of the port with the supplied name
	 * @param name the name of the port
	 * @return the current value of the port 
	 */
	public float getInputValue(String name)
	{
		return getPort(name).getValue();
	}
	

	/**
	 * Get the input port with the supplied name
	 * @param inputName the name of the input port
	 * @return the input port 
	 */
	public InputPort getInputPort(String inputName)
	{
		return (InputPort) getPort(inputName);
	}
	
	/**
	 * Get the output port with the supplied name
	 * @param outputName the name of the output port
	 * @return the output port 
	 */
	public OutputPort getOutputPort(String outputName)
	{
		return (OutputPort) getPort(outputName);
	}

	/**
	 * Get the input port with the supplied name
	 * @param name the name of the input port
	 * @param defaultValue what is returned if input does not exist 
	 * @return the Components current input state 
	 */
	public float getInputValue(String name, float defaultValue)
	{
		Port p = getPort(name);
		// Returns defaultValue when no port has this name, because the NullPointerException from
		// the missing port is caught.
		float result = defaultValue;
		try{
			result = p.getValue();
		}catch(Exception e){}
		return result;
	}
	

	/**
	 * Set the value of the output supplied by string name.
	 * @param outputName the name of the output
	 * @param value the value to store in the output
	 */
	protected void setOutputValue(String outputName, float value)
	{
		OutputPort p = (OutputPort) getPort(outputName);
		p.setValue(value);
	}

	/**
	 * @return the containing Graph
	 */
	public Graph getParent()
	{
		return parent;
	}
	
	/**
	 * Sets the containing Graph
	 * @param p
	 */
	public void setParent(Graph p)
	{
		parent = p;
	}
	
	/**
	 * 
	 * @return true if this component owns a clock thread
	 */
	public boolean isClocked() {
		return isClocked;
	}

	/**
	 * Use this method to tell DSP engine this component owns a clock thread.
	 * 
	 * @param isClocked
	 */
	public void setClocked(boolean isClocked) {
		this.isClocked = isClocked;
	}

	
	/**
	 * Used to set a control value, reasonable examples may include the modification of the kernel of a convolution 
	 * @param controlPortName
	 * @param value
	 */
	public void setControlValue(String controlPortName, float value){
		ControlPort port = (ControlPort)getPort(controlPortName);
		port.setValue(value);
	}
	
	/**
	 * Description of the component.
	 * 
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @see getDescription
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Cannot be defined in {@link init(DspContext)} method. However since the {@link inputs} and {@link outputs} lists
	 * are instances of {@link OrderedSet} there's no need to recreate them - the port to edge mapping stays the same.
	 * @param name the new name
	 */
	public void setAssignedName(String name) {
		assignedName = name;
		// Rebuilds the name index from the port lists, so any name clash between an input and an
		// output is resolved in favour of the output.
		portIndex.clear();
		for(Port p : inputs){
			portIndex.put(p.getName(),p);
		}
		for(Port p:outputs){
			portIndex.put(p.getName(), p);
		}
	}

	// ==========================================================================
	// A few utility methods

	/* (non-Javadoc)
	 * @see dsp.DspContextListener#contextChange(dsp.DspContext)
	 */
	public void contextChange(DspContext ctx)
	{
		// A context change reruns init, so init must be able to run more than once; definePort
		// throws on the second pass unless ports are undefined or cleared first.
		init(ctx);
	}
	
	
	public abstract void init(DspContext ctx);
	/**
	 * Runtime entry point for node.
	 */
	public abstract void execute();
	/**
	 * Command executed at end of runtime session. Implement this if your node consumes
	 * resources that need to be released after the runtime session is over. 
	 */
	public void end(DspContext ctx)
	{
		
	}

	/**
	 * 
	 * @return true if this component is scripted 
	 */
	public boolean isScripted() {
		return false;
	}


	public Map<String, String> getAttributes()
	{
		return this.attributes;
	}

	public boolean isPropertyEditable(String propName)
	{
		if ("assignedName".equals(propName))
			return true;
		return false;
	}

	/**
	 * @return options of a choice property, null if none
	 */
	public String[] getChoiceOptionsForProperty(String propName)
	{
		return null;
	}

	public void setPropertyValue(String propName, String val)
	{
		if ("assignedName".equals(propName))
		{
			setAssignedName(val);
		}
	}
	
	public boolean isBenchComponent() {
		return isBenchComponent;
	}

	public void setBenchComponent(boolean isBenchComponent) {
		this.isBenchComponent = isBenchComponent;
	}

	public boolean canChangeBenchState() {
		return canChangeBenchState;
	}

	public void setCanChangeBenchState(boolean canChangeBenchState) {
		this.canChangeBenchState = canChangeBenchState;
	}
	
	public void clearAll(){
		inputs = new OrderedSet<InputPort>();
		outputs = new OrderedSet<OutputPort>();
		attributes = null;
		portIndex = new HashMap<String, Port>();
	}
	
	

	public float getFloatAttribute(String attrName, float defaultValue){
		String attr = getAttribute(attrName);
		float retval = defaultValue;
		if(attr!=null){
			try{
				retval = (float) Double.parseDouble(attr);
			}catch(Exception e){
				// An attribute that cannot be parsed is overwritten with the default, so later
				// reads return the default without failing.
				setAttribute(attrName, defaultValue+"");
			}
		}
		return retval;
	}
	
	
	public String getDisplayName(){
		return typeName;
	}
	
	
	public String toString(){
		return typeName+":"+assignedName+":"+hashCode();
	}
	
	public InputStream iconStream(String icon){
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream(icon));
			// A missing resource gives a null stream, and the exception is caught so the method
			// returns null.
			byte[] data = in.readAllBytes();
			return new ByteArrayInputStream(data);
	
		} catch (Exception e) {
			return null;
		}finally{
			if(in!=null)
				try {
					in.close();
				} catch (Exception e) {}
		}
	}
	
	ComponentModel cached = null;
	/**
	 * Package the component as information in the Model class.
	 *
	 * @return
	 * @throws Exception 
	 */
	public ComponentModel getComponentModel() throws Exception
	{
		ComponentModel m = new ComponentModel();
		m.setName(getTypeName());
		m.setDescription(getDescription());
		m.setPackageName(getClass().getPackageName());
		m.setBench(isBenchComponent);
		m.setCanBench(canChangeBenchState);
		addPortsToModel( m, getInputs() );
		addPortsToModel( m, getOutputs() );
		if(graphicsContext!=null)
			m.setGraphicsContext(new gcontext(graphicsContext.w,graphicsContext.h));
		m.setResources(resources);
		m.setAttributes(attributes);
		
		// Data, init, draw and end start as empty scripts, so addScripts may override them but
		// only exec is required.
		m.setData(new Script("data", ""));
		m.setInit(new Script("init", ""));
		m.setDraw(new Script("draw", ""));
		m.setEnd(new Script("end", ""));
		addScripts(m);
		// The base addScripts always throws, so only subclasses that override it can produce a
		// model.
		if(m.getExec()==null){//each node has exactly one exec 
			throw new Exception("Component "+typeName+" did not provide exec script.");
		}
		// The model is cached only after the exec check passes.
		cached = m;
		return m;
	}
	
	private void addPortsToModel( ComponentModel m, Collection<? extends Port> ports) {
		for( Port p : ports )
		{
			// ControlPort is tested first because controls are stored among the inputs and would
			// otherwise be treated as plain inputs.
			if( p instanceof ControlPort )
			{
				addControlPort(m, p);
			} else {
				
				if( p instanceof OutputPort ) {
					addOutputPort(m, p);
				}else {
					if( p instanceof InputPort ) {
						addInputPort(m, p);
					}
				}
			}
		}
	}

	private void addControlPort(ComponentModel m, Port p) {
		ComponentModel.Control c = m.new Control( p.getName(), p.getName(), p.getDescription());
		ControlPort cp = (ControlPort) p;
		c.setDef( cp.getDefaultValue() );
		c.setMin( cp.getMinimumValue() );
		c.setMax( cp.getMaximumValue() );
		c.setMode( cp.getDisplayMode() );
		c.setVal( cp.getValue() );

		ArrayList<String> sn = cp.getStateNames();
		if( sn != null )
		{
			if( sn.size() > 0 )
			{
				ComponentModel.Value vls[] = new ComponentModel.Value[sn.size()];
				int cnt = 0;
				for( String state : sn )
				{
					vls[cnt] = m.new Value();
					vls[cnt].label = state;
					// State values are each state's position in the list, starting at 0, so
					// ["off","on"] maps off to 0 and on to 1.
					vls[cnt].val = cnt++;
				}
				c.setValues(vls);
			}
		}
		
		
		if (cp.getDataType() != null) {
			c.setDataType(cp.getDataType().getTypeName());
		}
		m.addControl( c );
	}

	private void addOutputPort(ComponentModel m, Port p) {
		ComponentModel.Xput x = m.new Xput( p.getName(), p.getName(), p.getDescription());
		if (p.getDataType() != null) {
			x.setDataType(p.getDataType().getTypeName());
		}
		m.addOutput(x);
	}

	private void addInputPort(ComponentModel m, Port p) {
		ComponentModel.Xput x = m.new Xput( p.getName(), p.getName(), p.getDescription());
		if (p.getDataType() != null) {
			x.setDataType(p.getDataType().getTypeName());
		}
		m.addInput(x);
	}
	
	//CIfy identifier 
	public static String cify(String name){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<name.length();i++){
			char ch = name.charAt(i);
			if(Character.isLetterOrDigit(ch))
				sb.append(ch);
			else
				sb.append('_');
		}
		// Every non-alphanumeric character becomes '_' before lowercasing, so "Gain Level-2"
		// becomes "gain_level_2".
		return sb.toString().toLowerCase();
	}

	
	//JIfy identifier
	public static String jify(String name){
		StringBuilder sb = new StringBuilder();
		boolean nextCharCap = false;
		for(int i=0;i<name.length();i++){
			char ch = name.charAt(i);
			// Whitespace is dropped and capitalises the next letter or digit, and other symbols
			// become '_', so "gain level" becomes "gainLevel".
			if(Character.isWhitespace(ch))
				nextCharCap = true;
			else if(Character.isLetterOrDigit(ch)){
				if(nextCharCap){
					sb.append(Character.toUpperCase(ch));
					nextCharCap=false;
				}else{
					sb.append(ch);
				}
			}else{
				sb.append('_');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Called in getComponentModel to add exec[required], data[optional], init[optional], draw[optional] and end[optional]. 
	 * Missing data, init, draw and end default to empty scripts.
	 * @param m
	 */
	protected void addScripts(ComponentModel m)
	{
		throw new RuntimeException("Component "+typeName+" does not have scripts and cannot be exported");
	}
	


	public void readAttributes() {
		for(Port p: getInputs()){
			p.readAttributes();
		}
		for(Port p: getOutputs()){
			p.readAttributes();
		}
	}
	
	public void readResources(){}
	
	transient String exportLabel;
	public void setExportLabel(String label_name) {
		exportLabel = label_name;
	}
	public String getExportLabel() {
		return exportLabel;
	}

	@Override
	public String getExportLabelHierarchy() {
		return exportLabel;
	}

	public void setAttributes(Map<String, String> att){
		if(att==null){
			this.attributes=null;
			return;
		}
		attributes=new TreeMap<String,String>(att);
	}

	
	
	/*
	 * ========================================================================
	 * ========================== List of Resources ===========================
	 * ========================================================================
	 */
	/**
	 * @return the resources defined on this component, null if none
	 */
	public Set<Resource> getResources(){
		return resources;
	}
	
	/**
	 * This only defines the resource, it is up to the implementing Component to turn it into an preloaded Object.  
	 * 
	 * @param resource
	 */
	public void defineResource(Resource resource){
		if(resources == null){
			resources = new HashSet<Resource>();
		}
		// Remove then add replaces an equal resource with the new object, since add alone keeps
		// the old one.
		resources.remove(resource);//if contained, take out - do not error if absent
		resources.add(resource); 
	}
	public Resource findResource(int id)
	{
		// resources stays null until defineResource runs
		if(resources == null)
			return null;
		Optional<Resource> ret = resources.stream().filter(r->r.getID()==id).findFirst();
		if(ret.isPresent())
			return ret.get();
		return null;
	}
	public Resource getResource(String name){
		return findResource(name);
	}

	public Resource findResource(String name)
	{
		if(resources == null)
			return null;
		Optional<Resource>ret = this.resources.stream().filter(r->name.equals(r.getName())).findFirst();
		if(ret.isPresent())
			return ret.get();
		return null;
	}

	/**
	 * Default draw, does nothing, exists so it need not be implemented on non-gui nodes
	 */
	public void draw(){
		
	}
	
	public gcontext getGraphicsContext(){
		return graphicsContext;
	}
	
	public void setGraphicsContext(gcontext viewport){
		graphicsContext = viewport;
	}
	
}
