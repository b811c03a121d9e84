/*
 * Holds child components and the junctions that carry values from one output port to any number of
 * input ports, and runs the children in an order where feeders come first. Every structural change
 * clears built, and execute or addScripts rebuilds executionOrder from it lazily. addScripts also
 * turns the children's scripts into one combined model, renaming each $variable to a junction,
 * graph port, control or per-component name. labelAll must run before translateScript, because the
 * renaming reads the export labels it sets.
 */
package dsp.graph;

import dsp.DspContext;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.Logger;
import dsp.util.OrderedSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

public class Graph extends Component {
	public final static String GRAPH_TYPE_NAME ="Graph"; 

	/**
	 * Holds the assigned name of the single child whose draw script goes into the generated model;
	 * setActiveViewport writes it and addScripts reads it.
	 */
	public final static String ATTR_DRAW_COMPONENT = "draw.component";

	protected Set<Component> components = new OrderedSet<Component>();

	protected Set<Junction> junctions = new OrderedSet<Junction>();

	/**
	 * When false, executionOrder is stale and build recomputes it; both fields are transient, so
	 * Java serialization skips them.
	 */
	transient boolean built=false;
	transient LinkedList<Component> executionOrder=null;
	
	/**
	 * When true, connect adds any component owning either port that has no parent yet.
	 */
	boolean implicitComponentAdd=true;

	/**
	 * When non-null, replaces the assigned name both as display name and as the generated model's
	 * name.
	 */
	String overrideName;
	
	public Graph(String name) {
		super(GRAPH_TYPE_NAME,name);
	}

	
	@Override
	/**
	 * Init all components, report possible errors, but do not stop completely
	 */
	public void init(DspContext ctx) {
		// A failing child is logged and printed, and the loop goes on so the remaining children
		// still initialize.
		Iterator<Component> it = components.iterator();
		while (it.hasNext()) {
			Component c = it.next();
			try {
				c.init(ctx);
			} catch(Exception e) {
				Logger.log(e);
				e.printStackTrace();
			}
		}
	}



	public void addComponent(Component c) {
		if (c==this) throw new RuntimeException("Cannot recursively add graph to itself");
		// Names are compared with equals against every child, so a component already present is
		// rejected here as a duplicate name.
		for (Component x: components) {
			if (x.getAssignedName().equals(c.getAssignedName()))
				throw new RuntimeException("Cannot add component to graph. Component with name "+c.getAssignedName()+" already present");
		}
		if (components.contains(c)) return;
		// The parent is set before insertion, and the resource union is refreshed right after so
		// it includes the new child's resources.
		c.setParent(this);
		components.add(c);
		rebuildResources();	
		built=false;
	}
	
	/**
	 * Exports each of c's auto-export controls as a graph input, skipping any control that a
	 * defined graph control already wraps or is.
	 */
	public void addAutoExportPorts(Component c) {
		for (ControlPort cp: c.getAutoExportControls()) {
			if (!graphInputExistsFor(cp))
				defineGraphInput(cp);
		}
	}


	/**
	 * Every defined graph control is cast to GraphControlPort, so any other control type there
	 * would raise ClassCastException.
	 */
	private boolean graphInputExistsFor(ControlPort cp) {
		for (InputPort p: getDefinedGraphControls()) {
			GraphControlPort gcp = (GraphControlPort)p;
			if (gcp.getWrappedPort()==cp)
				return true;
			if (p==cp)
				return true;
		}			
		return false;
	}

	/**
	 * componentResources ends up as the union of every child's resources plus this graph's own;
	 * the HashSet collapses duplicates.
	 */
	private void rebuildResources() {
		componentResources.clear();
		for (Component c: components) {
			if (c.getResources()!=null)
				componentResources.addAll(c.getResources());
		}
		if (resources!=null)
			componentResources.addAll(resources);
	}
	
	/**
	 * The returned set is the same object that the next rebuild clears and refills, so it changes
	 * under a caller that keeps it.
	 */
	public Set<Resource> getGraphResources() {
		rebuildResources();
		return componentResources;
	}

	/**
	 * Detaches the child, drops the graph ports exporting it, then for each of its ports
	 * disconnects and undefines the graph-level peer before disconnecting the port itself; a
	 * non-member is only logged.
	 */
	public void removeComponent(Component c) {
		if (components.contains(c)) {
			c.setParent(null);
			undefineExports(c);
			components.remove(c);
			Iterator<InputPort> ip = c.getInputs().iterator();
			while (ip.hasNext()) {
				InputPort p = ip.next();
				InputPort gp = (InputPort)p.getPeer();
				if (gp!=null) {
					disconnect(gp);
					undefineGraphInput(gp);
				}
				disconnect(p);
			}
			Iterator<OutputPort> op = c.getOutputs().iterator();
			while (op.hasNext()) {
				OutputPort p = op.next();
				OutputPort gp = (OutputPort)p.getPeer();
				if (gp!=null) {
					disconnect(gp);
					undefineGraphOutput(gp);
				}
				disconnect(p);
			}
			built=false;
			rebuildResources();
		} else {
			Logger.log("removeComponent called but the component isn't in this graph");
		}
	}
	
	public void undefineExports(Component c) {
		for (Port p: findExportedPorts(c)) {
			undefinePort(p);
		}
	}

	/**
	 * Graph ports are linked to c in two ways, as peers of c's ports and as wrappers whose wrapped
	 * port belongs to c; the HashSet keeps one entry when both match.
	 */
	public Set<Port> findExportedPorts(Component c) {
		Set<Port> ports = new HashSet<Port>();
		for (InputPort i: c.getInputs()) {
			if (i.getPeer()!=null)
				ports.add(i.getPeer());
		}
		for (OutputPort i: c.getOutputs()) {
			if (i.getPeer()!=null)
				ports.add(i.getPeer());
		}
		for (InputPort i: inputs) {
			if (i instanceof GraphInputPort) {
				GraphInputPort p = (GraphInputPort)i;
				if (p.getWrappedPort().getParent()==c)
					ports.add(p);
			}
		}
		for (OutputPort i: outputs) {
			if (i instanceof GraphOutputPort) {
				GraphOutputPort p = (GraphOutputPort)i;
				if (p.getWrappedPort().getParent()==c)
					ports.add(p);
			}
		}
		return ports;
	}

	public Set<Component> getComponents() {
		return components;
	}


	public void addJunction(Junction c) {
		junctions.add(c);
		built=false;
	}

	public void removeJunction(Junction c) {
		junctions.remove(c);
		built=false;
	}

	public Set<Junction> getJunctions() {
		return junctions;		
	}

	/**
	 * The order is rebuilt lazily; junction updates run only after every child has executed in
	 * this pass.
	 */
	@Override
	public void execute() {
		if (!built || executionOrder==null)
			build();
		for (Component c: executionOrder) {
			c.execute();
		}
		for (Junction j: junctions) {
			j.update();
		}
	}
	
	@Override
	public void end(DspContext ctx) {
		for(Component c: components) {
			c.end(ctx);
		}
	}

	

	/**
	 * Orders components so that each one runs after every component feeding it through a junction.
	 * A component is inserted just before the first already-placed component it is a source of and
	 * that is not a source of it, otherwise appended. The result is rebuilt only when built is false
	 * or no order exists yet.
	 */
	void build() {
		if (built && executionOrder!=null) return;

		executionOrder = new LinkedList<Component>();

		for (Component c: components) {
			int index=-1;
			int cnt=0;
			// Example: components [C, A, B] with A feeding B and B feeding C. C gives [C]. A feeds
			// C through B, so it goes before C, giving [A, C]. B feeds C but not A, giving [A, B,
			// C]. Two components that feed each other both pass the first test and fail the
			// second, so the later one is appended.
			for (Component x: executionOrder) {
				if (isSourceOf(x,c) && !isSourceOf(c,x)) {
					index=cnt;
					break;
				}
				cnt++;
			}
			if (index!=-1)
				executionOrder.add(index, c);
			else
				executionOrder.addLast(c);
		}

		built=true;
	}

	/**
	 * True when b feeds a, directly or through a chain of junction sources. Only input ports are
	 * followed, from each junction source back to its parent component; a source inside b counts as
	 * b.
	 */
	private boolean isSourceOf(Component a, Component b) {
		// A fresh visited set per query, so the results of one query never affect the next.
		HashSet<Component> traversed = new HashSet<Component>();
		Iterator<InputPort> it = a.getInputs().iterator();
		while (it.hasNext()) {
			InputPort ai = it.next();
			Junction j = ai.getJunction();
			if (j!=null && j.getSource()!=null) {
				Component c = j.getSource().getParentComponent();
				// isWithin lets a source port that sits inside b's nested graph count as b.
				if (isWithin(c,b) || isSourceOf(traversed,c,b)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The traversed set stops endless recursion on cyclic wiring: an already visited component is
	 * skipped, not matched.
	 */
	private boolean isSourceOf(Set<Component> traversed, Component a, Component b) {
		traversed.add(a);
		Iterator<InputPort> it = a.getInputs().iterator();
		while (it.hasNext()) {
			InputPort ai = it.next();
			Junction j = ai.getJunction();
			if (j!=null && j.getSource()!=null) {
				Component c = j.getSource().getParentComponent();
				if (isWithin(c,b) || (!traversed.contains(c) && isSourceOf(traversed,c,b))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when c is b or its parent chain reaches b.
	 */
	private static boolean isWithin(Component c, Component b) {
		for (; c!=null; c=c.getParent()) {
			if (c==b) return true;
		}
		return false;
	}


	public void connect(Component source, String outputName, Component target, String inputName) {
		OutputPort outp = (OutputPort)source.getPort(outputName);
		InputPort inp = (InputPort)target.getPort(inputName);
		connect(outp,inp);
	}
	


	/**
	 * The output's junction is reused only when the output is its source, so one junction fans out
	 * to every drain. An input already on another junction throws, and one already on this
	 * junction is accepted.
	 */
	public void connect(OutputPort outp, InputPort inp) {
		Junction oldInJunc = inp.getJunction();
		Junction j = outp.getJunction();
		if (j!=null) {
			if (j.getSource()!=outp) {
				j=null;
			}
		}
		if (oldInJunc!=null && oldInJunc!=j) {
			throw new RuntimeException("Input port "+inp.getName()+" already connected.");
		}
		if (j==null) {
			j = new Junction();
		}
		// Adding a junction that is already in the Set leaves the Set unchanged.
		junctions.add(j);
		j.connect(inp);
		j.connect(outp);
		
		// Components that already have a parent, in this or another graph, are not added.
		if(implicitComponentAdd) {
			if (inp.getParentComponent().getParent()==null)
				addComponent(inp.getParentComponent());
			if (outp.getParentComponent().getParent()==null)
				addComponent(outp.getParentComponent());
		}
		
		built=false;
	}

	/**
	 * The returned wrapper may carry a different name from the one requested when that name is
	 * already taken by a port.
	 */
	public InputPort defineGraphInput(String name, InputPort port) {
		InputPort p=(InputPort)definePort(name,port);
		built=false;
		return p;
	}

	public OutputPort defineGraphOutput(String name, OutputPort port) {
		OutputPort p = (OutputPort)definePort(name,port);
		built=false;
		return p;
	}

	public InputPort defineGraphInput(InputPort port) {
		InputPort p=(InputPort)definePort(port);
		built=false;
		return p;
	}

	public OutputPort defineGraphOutput(OutputPort port) {
		OutputPort p = (OutputPort)definePort(port);
		built=false;
		return p;
	}

	@Override
	protected Port definePort(Port port) {
		return definePort(port.getName(),port);
	}

	/**
	 * Static, so the suffix counter is shared by all graphs and keeps growing; it is never reset
	 * or reused.
	 */
	private static int graphPortRenamerCounter=0;

	/**
	 * Control inputs get a GraphControlPort, other inputs a GraphInputPort and outputs a
	 * GraphOutputPort; a type other than INPUT or OUTPUT returns null and defines nothing.
	 */
	protected Port definePort(String name, Port port) {
		name=makeUniqueName(name);
		Port wrapper = null;
		switch (port.getType()) {
		case INPUT: 
			if (port instanceof ControlPort) {
				wrapper = new GraphControlPort(name, this, (ControlPort)port);
				super.definePort(wrapper);
			} else {
				wrapper = new GraphInputPort(name, this, (InputPort)port);
				super.definePort(wrapper);
			}
			break;
		case OUTPUT: 
			wrapper = new GraphOutputPort(name, this, (OutputPort)port);
			super.definePort(wrapper);
			break;
		}
		return wrapper;
	}

	/**
	 * Example: "out" is taken and the counter is 5, so "out5" is tried and the counter becomes 6;
	 * if "out5" is taken too, "out6" follows.
	 */
	private String makeUniqueName(String name) {
		String newName = name;
		while(getPort(newName)!=null) {
			newName=name+(graphPortRenamerCounter++);
		}
		return newName;
	}


	public void undefineGraphInput(InputPort port) {
		undefinePort(port);
	}

	public void undefineGraphOutput(OutputPort port) {
		undefinePort(port);
	}
	
	/**
	 * Overridden so every undefine through this graph, including undefineExports, also clears
	 * built.
	 */
	@Override
	protected void undefinePort(Port port) {
		super.undefinePort(port);
		built=false;
	}

	public Collection<InputPort> getDefinedGraphInputs() {
		return getInputsOnly();
	}

	public Collection<OutputPort> getDefinedGraphOutputs() {
		return getOutputs();
	}
	
	public Collection<ControlPort> getDefinedGraphControls() {
		return getControlsOnly();
	}
	
	public void disconnect(Component source, String outputName, Component target, String inputName) {
		OutputPort outp = (OutputPort)source.getPort(outputName);
		InputPort inp = (InputPort)target.getPort(inputName);
		disconnect(inp,outp);
	}

	/**
	 * Works through the output's junction. The output is detached once no drains remain, and the
	 * junction is dropped once nothing is connected. The argument order is the reverse of connect.
	 */
	public void disconnect(InputPort inp, OutputPort outp) {
		Junction j = outp.getJunction();
		if (j==null) return;
		j.disconnect(inp);
		if (!j.hasDrains())
			j.disconnect(outp);
		if (!j.hasConnections()) {
			junctions.remove(j);
		}
		built=false;
	}

	/**
	 * Disconnecting an output strips every drain from its junction; disconnecting the last drain
	 * of a junction also detaches its source.
	 */
	public void disconnect(Port port) {
		Junction j = port.getJunction();
		if (j==null) return;
		j.disconnect(port);
		if (port.isOutput()) {
			// The drains are copied first so that j.disconnect can change the junction's drains
			// while the loop runs.
			Set<Port> dr = new OrderedSet<Port>();
			dr.addAll(j.getDrains());
			for (Port p: dr) {
				j.disconnect(p);
			}
		}
		if (port.isInput() && j.getDrains().isEmpty() && j.hasSource())
			j.disconnect(j.getSource());
		if (!j.hasConnections()) {
			junctions.remove(j);
		}
		built=false;
	}

	@Override
	public void clearAll() {
		super.clearAll();
		components=new OrderedSet<Component>();
		junctions = new OrderedSet<Junction>();
		built=false;
		executionOrder=null;
		implicitComponentAdd=true;
	}
	
	public boolean isImplicitComponentAdd() {
		return implicitComponentAdd;
	}

	public void setImplicitComponentAdd(boolean implicitComponentAdd) {
		this.implicitComponentAdd = implicitComponentAdd;
	}

	public String getOverrideName() {
		return overrideName;
	}

	public void setOverrideName(String overrideName) {
		this.overrideName = overrideName;
	}
	
	@Override
	public String getDisplayName() {
		if (overrideName!=null)
			return overrideName;
		return super.getDisplayName();
	}

	@Override
	public ComponentModel getComponentModel() throws Exception {
		cached = null;
		return super.getComponentModel();
	}
	
	/**
	 * Rebuilt by rebuildResources and handed to the model in addScripts.
	 */
	Set<Resource> componentResources = new HashSet<Resource>();
	
	@Override
	protected void addScripts(ComponentModel m) {		
		// Forces a fresh order, because the init, exec and draw sections below iterate
		// executionOrder.
		built=false;
		build();
		rebuildResources();		
		HashMap<Exportable, String> exportLabels = new HashMap<Exportable,String>();
		labelAll(exportLabels);
		m.setResources(componentResources);
		addScripts(m, exportLabels);
	}
	
	/**
	 * Labels this graph by its assigned name and its junctions "<label>_junc_<n>" in iteration
	 * order; a graph "g" with two junctions gives g_junc_0 and g_junc_1. Child graphs recurse with
	 * the same map, so a repeated hierarchical junction label anywhere in the nested tree throws.
	 */
	private void labelAll(HashMap<Exportable, String> exportLabels) {
		setExportLabel(getAssignedName());
		int i=0;
		for (Junction j: junctions) {
			j.setExportLabel(exportLabel+"_junc_"+i);
			i++;
		}
		for (Component c: components) {
			c.setExportLabel(c.getAssignedName());
		}
		for (Component c: components) {
			if (c instanceof Graph) {
				Graph cg = (Graph)c;
				cg.labelAll(exportLabels);
			}			
		}
		for (Component c: components) {
			for (Port p: c.getInputs()) {
				p.setExportLabel(p.getName());
			}
			for (Port p: c.getOutputs()) {
				p.setExportLabel(p.getName());
			}
		}
		for (Port p: getDefinedGraphInputs())
			p.setExportLabel(p.getName());
		
		for (Port p: getDefinedGraphOutputs())
			p.setExportLabel(p.getName());
		
		for (Port p: getDefinedGraphControls())
			p.setExportLabel(p.getName());
		
		for (Junction j: junctions) {
			String label = j.getExportLabelHierarchy();
			if (exportLabels.containsValue(label))
				throw new RuntimeException("Duplicate label "+label);
			exportLabels.put(j, label);
		}
	}
	
	/**
	 * Builds five sections. Data declares junction and child variables in component order. Init
	 * zeroes the junctions, then handles each child in execution order, exec follows execution
	 * order, draw covers only one child, and end uses component order. Any failure is rethrown
	 * wrapped in a RuntimeException.
	 */
	protected void addScripts(ComponentModel m, HashMap<Exportable, String> labelMap) {
		if (overrideName!=null)
			m.setName(overrideName);
		else
			m.setName(assignedName);
		try {
			StringBuilder dataB = new StringBuilder();			
			for (Junction j: junctions) {
				String jid = j.getExportLabelHierarchy();
				dataB.append(" float $"+cify(jid)+" ;\r\n");			
			}
			for (Component c: components) {
				Script dataS = c.getComponentModel().getData();			
				translateScript(c, dataS, labelMap);
				dataB.append(" "+dataS.getTranslation("graph")+"\r\n");
				for (ControlPort cp: c.getControlsOnly()) {
					// A control that has no junction, is not a graph control and is not wrapped by
					// one gets its own ctrl_ variable, initialized below from its current value.
					if (cp.getJunction()==null && !getControlsOnly().contains(cp) && !getControlsOnly().contains(cp.getPeer()))
						dataB.append(" float $ctrl_"+cify(cp.getExportLabelHierarchy())+";\r\n");
				}
			}
			
			StringBuilder initB = new StringBuilder();
			// the junction variables are zeroed first, so an init script may set them
			for (Junction j: junctions) {
				initB.append("\t$"+cify(j.getExportLabelHierarchy())+" = 0.f ;\r\n");
			}
			 for (Component c: executionOrder) {
				 Script initS = c.getComponentModel().getInit();
				translateScript(c, initS, labelMap);
				for (ControlPort cp: c.getControlsOnly()) {
					if (cp.getJunction()==null && !getControlsOnly().contains(cp) && !getControlsOnly().contains(cp.getPeer()))
						initB.append("\t$ctrl_"+cify(cp.getExportLabelHierarchy())+" = (float)"+cp.getValue()+" ;\r\n");
				}
				// the control variables are set before the init script, which may read them
				initB.append(" "+initS.getTranslation("graph")+"\r\n");
			}
			
			StringBuilder execB = new StringBuilder();
			for (Component c: executionOrder) {
				Script execS = c.getComponentModel().getExec();
				translateScript(c, execS, labelMap);
				execB.append("\t// "+c.getTypeName()+", "+c.getAssignedName()+"\r\n");
				execB.append(" "+execS.getTranslation("graph")+"\r\n");
			}
			

			String drawAttribute = getAttribute(ATTR_DRAW_COMPONENT);
			StringBuilder drawB = new StringBuilder();
			// The break leaves after the first name match, even when that child has no graphics
			// context or a non-positive width or height, which leaves the draw section empty.
			findComponentToDraw: if (drawAttribute!=null) {
				for (Component c : executionOrder)
					if (drawAttribute.equals(c.getAssignedName())) {
						if (c.graphicsContext!=null && c.graphicsContext.w>0 && c.graphicsContext.h>0) {
							// The model's view tag here is the bare assigned name, whereas
							// getViewports tags views with an "_view" suffix.
							gcontext mctx = new gcontext(c.graphicsContext.w,c.graphicsContext.h);
							mctx.viewTag=c.getAssignedName();
							m.setGraphicsContext(mctx);
							Script drawS = c.getComponentModel().getDraw();
							translateScript(c, drawS, labelMap);
							drawB.append("\t// "+c.getTypeName()+", "+c.getAssignedName()+"\r\n");
							drawB.append(" "+drawS.getTranslation("graph")+"\r\n");
						}
						break findComponentToDraw;
					}
			} 
			
			StringBuilder endB = new StringBuilder();
			for (Component c: components) {
				Script endS = c.getComponentModel().getEnd();
				translateScript(c, endS, labelMap);
				endB.append(" "+endS.getTranslation("graph")+"\r\n");
			}

			m.setData(new Script("data",dataB.toString()));
			m.setInit(new Script("init",initB.toString()));
			m.setExec(new Script("exec",execB.toString()));
			m.setDraw(new Script("draw",drawB.toString()));
			m.setEnd(new Script("end",endB.toString()));					
		} catch(Exception e) {
			throw new RuntimeException(e);
		}

	}


	/**
	 * Splits the raw script on semicolons, tokenizes each statement with its delimiters kept, and
	 * rewrites each $token. Text after the first dot is kept as a suffix. Names that are not c's
	 * ports are left as they are when they contain "junc_", start with "ctrl_" or equal
	 * sampleRate; "resource" becomes the assigned name without a $, and anything else becomes
	 * private as $v_<component>_name.
	 */
	private void translateScript(Component c, Script script, HashMap<Exportable, String> labelMap) throws Exception {		
		HashSet<Port> hangingPortsDefined = new HashSet<Port>();
		
		StringBuilder result = new StringBuilder();
		StringTokenizer statements = new StringTokenizer(script.getRaw(),";"); 
		while (statements.hasMoreElements()) {
			String statement = statements.nextToken();
			StringTokenizer tokens = new StringTokenizer(statement,"<>=*/+-,&|? []()\t{}\r\n\"",true);	
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				if (token.startsWith("$")) {
					String prefix="$";
					String suffix="";
					String varName = token.substring(1);
					int dotIdx = varName.indexOf('.');
					if (dotIdx!=-1) {
						suffix=varName.substring(dotIdx);
						varName=varName.substring(0, dotIdx);
					}
					Port varPort = findPortInComponent(c, varName);
						if (varPort==null) {
							// maybe it's a junction
							if (varName.indexOf("junc_")!=-1 
									|| varName.startsWith("ctrl_")
									|| "sampleRate".equals(varName)) {
								// no rewiring
							} else if ("resource".equals(varName)) {
								varName=c.getAssignedName();
								prefix="";
								suffix="";
							} else {
								prefix="$v_"+cify(c.getAssignedName())+"_";
							}						
						} else {			
							// A connected port takes the graph port's label, or the graph output's
							// label when an exported port is its junction's source, or else the
							// junction's label; an unconnected port takes a graph port, a ctrl_ or
							// a private variable name.
							Junction j = varPort.getJunction();
							if (j==null) {
								// port may not be connected
								if (isDefinedGraphInput(varPort) || isDefinedGraphOutput(varPort)) {
									varName=cify(varPort.getPeer().getExportLabel());
								} else if (varPort instanceof ControlPort){
									varName="ctrl_"+cify(varPort.getExportLabelHierarchy());
								} else {
									prefix="$v_"+cify(c.getAssignedName())+"_";
									if (!hangingPortsDefined.contains(varPort)) {						
										StringBuilder decl = new StringBuilder("// hanging port \n");
										decl.append("float ");
										decl.append(prefix);
										decl.append(varName);
										decl.append("=0;\n");
										// Inserted at the front so the zero declaration precedes
										// every statement of this script; the set limits it to
										// once per port per call.
										result.insert(0, decl.toString());
										hangingPortsDefined.add(varPort);											
									}
								}
							} else {
								if (isDefinedGraphInput(varPort) || isDefinedGraphOutput(varPort)) {
									varName=cify(varPort.getPeer().getExportLabel());
								} else if (j.getSource()!=null && isDefinedGraphOutput(j.getSource())) {
									// its writer assigns the graph output's variable
									varName=cify(j.getSource().getPeer().getExportLabel());
								} else {
									if (labelMap.containsKey(j)) {
										varName=cify(j.getExportLabelHierarchy());
									} else {
										varName=cify(varPort.getExportLabel());
									}
								}
							}
						}			
					result.append(prefix);
					result.append(varName);
					result.append(suffix);
				} else {
					result.append(token);
				}
			}
			// A semicolon is restored only after non-blank statements, so "a=1;  " gives back
			// "a=1;" and the trailing blank text has no semicolon after it.
			if (statement.trim().length()>0)
				result.append(";");
		}
		String translated = result.toString();

		script.addTranslation("graph", translated);
	}

	/**
	 * True when the port is one of this graph's outputs or is wrapped by one, as seen through its
	 * peer.
	 */
	private boolean isDefinedGraphOutput(Port varPort) {
		if (outputs.contains(varPort))
			return true;
		if (outputs.contains(varPort.getPeer()))
			return true;
		return false;
	}


	private boolean isDefinedGraphInput(Port varPort) {
		if (inputs.contains(varPort))
			return true;
		if (inputs.contains(varPort.getPeer()))
			return true;
		return false;
	}


	/**
	 * Inputs are searched before outputs, and the first match wins.
	 */
	private Port findPortInComponent(Component c, String varName) {
		Port p = findPortIn(c.getInputs(),varName);
		if (p!=null)
			return p;
		p = findPortIn(c.getOutputs(),varName);
		if (p!=null)
			return p;
		return null;
	}


	/**
	 * Each port is tried by name, cified name, export label and cified export label, in that
	 * order, before moving to the next port.
	 */
	private Port findPortIn(Iterable<? extends Port> ports, String varName) {
		for (Port p: ports) {
			if (varName.equals(p.getName()))
				return p;			
			if (varName.equals(cify(p.getName())))
				return p;
			if (varName.equals(p.getExportLabel()))
				return p;
			if (varName.equals(cify(p.getExportLabel())))
				return p;
		}
		return null;
	}


	/**
	 * Deep copies through an in-memory XML save and load, so the copy holds only what
	 * XmlGraphCodec writes.
	 */
	public Graph cloneGraph() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlGraphCodec.save(this,baos);
		byte[] bytes = baos.toByteArray();
		return XmlGraphCodec.load(new ByteArrayInputStream(bytes));
	}
	
	public Graph cloneWithPortsHidden() throws Exception {
		Graph cloned = cloneGraph();
		// Hidden outputs are gathered first and removed afterwards, so the outputs collection is
		// not changed while it is being iterated.
		ArrayList<Port> toRemove = new ArrayList<Port>();
		for (Port p: cloned.getDefinedGraphOutputs()) {
			if (cloned.isPortHidden((PortWrapper)p))
				toRemove.add(p);
		}
		for (Port p: toRemove)
			cloned.undefineGraphOutput((OutputPort)p);
		return cloned;
	}
	
	/**
	 * Side effect: a context without a view tag is given "<assigned name>_view".
	 */
	public Set<gcontext> getViewports() {
		Set<gcontext> contexts = new HashSet<gcontext>();
		for (Component c: components) {
			gcontext gc = c.graphicsContext;
			if (gc!=null) {
				if (gc.viewTag==null)
					gc.viewTag = c.getAssignedName()+"_view";
				contexts.add(gc);
			}
		}
		return contexts;
	}
	
	/**
	 * Matches on "<assigned name>_view" whatever tag the context actually holds.
	 */
	public gcontext getViewport(String viewTag) {
		for (Component c: components) {
			gcontext gc = c.graphicsContext;
			if (gc!=null)
				if (viewTag.equals(c.getAssignedName()+"_view"))
					return gc;
		}
		return null;
	}
	
	public void setActiveViewport(String viewTag) {
		// The loop does not stop at a match, so a later match would overwrite the attribute.
		for (Component c: components) {
			gcontext gc = c.graphicsContext;
			if (gc!=null)
				if (viewTag.equals(c.getAssignedName()+"_view"))
					setAttribute(ATTR_DRAW_COMPONENT,c.getAssignedName());
		}
	}
	
	@Override
	public void readAttributes() {
		// Children read their attributes before the graph reads its own.
		for (Component c: components)
			c.readAttributes();
		super.readAttributes();
	}
	
	@Override
	public void readResources() {
		for (Component c: components)
			c.readResources();
		super.readResources();
	}
	
	/**
	 * Hidden state is an attribute keyed "<parent name>_<port name>" with the value "hidden"; a
	 * port "out" whose parent is "g" uses the key g_out. The argument must also be a Port, or the
	 * cast fails.
	 */
	public boolean isPortHidden(PortWrapper port) {
		Port p = (Port)port;
		return "hidden".equals(getAttribute(p.getParent().getAssignedName()+"_"+p.getName()));
	}
	
	public void unhidePort(PortWrapper portToUnhide) {
		Port p = (Port)portToUnhide;
		removeAttribute(p.getParent().getAssignedName()+"_"+p.getName());
	}
	
	public void hidePort(PortWrapper portToHide) {
		Port p = (Port)portToHide;
		setAttribute(p.getParent().getAssignedName()+"_"+p.getName(),"hidden");
	}
}
