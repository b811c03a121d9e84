/*
 * Holds a design as a top-level graph with two child subgraphs, a bench and a main graph, and
 * sends each component and connection to one of them according to the component's bench flag. A
 * link that crosses the two is split: the source side exports a graph output, the target side
 * exports a graph input, and the top level joins the two exported ports. Disconnects, removals and
 * loads finish in cleanupDesign, which prunes exported ports and top-level junctions that no
 * longer pair the subgraphs. Backups go through XmlGraphCodec, and a restore rebuilds the
 * subgraphs from the stream before listeners get modelLoaded.
 */
package dsp.model;

import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.GraphControlPort;
import dsp.graph.GraphInputPort;
import dsp.graph.GraphOutputPort;
import dsp.graph.InputPort;
import dsp.graph.Junction;
import dsp.graph.OutputPort;
import dsp.graph.Port;
import dsp.graph.PortWrapper;
import dsp.graph.ThreadSafeGraph;
import dsp.graph.XmlGraphCodec;
import dsp.util.OrderedSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SchematicModel extends ThreadSafeGraph implements DataModel {

    /**
     * Subgraph for components whose isBenchComponent is true; it may be null while a restore runs.
     */
    Graph bench;
    /**
     * Subgraph for all other components; it also holds their auto-exported ports.
     */
    Graph graph;

    /**
     * clearAll creates and attaches both subgraphs, so they exist before any component is added.
     */
    public SchematicModel() {
        super("Schema");
        clearAll();
        setImplicitComponentAdd(false);
    }

    /**
     * Routes by the bench flags of the two parents. Example: a graph output feeding a bench input
     * makes graph export the output and bench export the input, reusing an export already recorded
     * as a port's peer, and only those two exports are joined at the top level.
     */
    @Override
    public void connect(OutputPort output, InputPort input) {
        Component inComp = input.getParentComponent();
        Component outComp = output.getParentComponent();
        if (inComp.isBenchComponent() && outComp.isBenchComponent()) {
            bench.connect(output, input);
        } else if (inComp.isBenchComponent() != outComp.isBenchComponent()) {
            if (inComp.isBenchComponent()) {
                OutputPort existingOutputPort = (OutputPort) output.getPeer();
                if (existingOutputPort == null) {
                    existingOutputPort = graph.defineGraphOutput(output);
                }
                InputPort existingInputPort = (InputPort) input.getPeer();
                if (existingInputPort == null) {
                    existingInputPort = bench.defineGraphInput(input);
                }
                super.connect(existingOutputPort, existingInputPort);

            } else {
                OutputPort existingOutputPort = (OutputPort) output.getPeer();
                if (existingOutputPort == null) {
                    existingOutputPort = bench.defineGraphOutput(output);
                }
                InputPort existingInputPort = (InputPort) input.getPeer();
                if (existingInputPort == null) {
                    existingInputPort = graph.defineGraphInput(input);
                }
                super.connect(existingOutputPort, existingInputPort);

            }

        } else {
            graph.connect(output, input);
        }
    }

    /**
     * Undoes a link made by connect; each argument may be a component port or the exported graph
     * port that wraps it, and the mixed branch resolves either form to the top-level pair.
     */
    @Override
    public void disconnect(InputPort input, OutputPort output) {

        Component inComp = input.getParentComponent();
        Component outComp = output.getParentComponent();
        if (inComp.isBenchComponent() && outComp.isBenchComponent()) {
            bench.disconnect(input, output);
        } else if (inComp.isBenchComponent() != outComp.isBenchComponent()) {
            Port gip = null;
            if (input instanceof GraphInputPort) {
                gip = (GraphInputPort) input;
            } else if (input instanceof GraphControlPort) {
                gip = (GraphControlPort) input;
            } else {
                gip = input.getPeer();
            }

            GraphOutputPort gop = null;
            if (output instanceof GraphOutputPort) {
                gop = (GraphOutputPort) output;
            } else {
                gop = (GraphOutputPort) output.getPeer();
            }
            // If no exported output is found, there is no cross link to remove, but cleanupDesign
            // still runs below.
            if (gop != null) {
                // The junction is read before super.disconnect so that it can be inspected and
                // dropped afterwards.
                Junction j = gop.getJunction();
                super.disconnect((InputPort) gip, gop);
                // With a bench-side target, the export is graph's output, and it may still feed
                // other bench ports through the same junction. It is undefined only when no drain
                // other than this input, its peer or its target port sits on a bench component.
                if (inComp.isBenchComponent()) {
                    boolean hasCrossConnection = false;
                    if (j != null) {
                        j.disconnect(input);
                        Set<InputPort> connections = j.getDrains();
                        for (InputPort p : connections) {
                            if (p == input || p == input.getPeer() || p == input.getTargetPort()) {
                                continue;
                            }

                            if (p.getParentComponent().isBenchComponent()) {
                                hasCrossConnection = true;
                                break;
                            }
                        }
                    }
                    if (!hasCrossConnection) {
                        graph.undefineGraphOutput(output);
                    }
                } else {
                    // A graph-side target has its own exported input, so that input is undefined
                    // at once.
                    graph.undefineGraphInput(input);
                }
                if (j != null && !j.hasConnections()) {
                    junctions.remove(j);
                }

            }
        } else {
            // Both ends are in the main graph; the second call repeats the disconnect with
            // exported wrappers replaced by the ports they wrap, so the link goes whichever form
            // the caller passed.
            graph.disconnect(input, output);
            if (input instanceof GraphInputPort) {
                input = ((GraphInputPort) input).getWrappedPort();
            }
            if (output instanceof GraphOutputPort) {
                output = ((GraphOutputPort) output).getWrappedPort();
            }
            graph.disconnect(input, output);
        }
        cleanupDesign(graph, bench);
    }

    /**
     * Holds the components inside both subgraphs, not the two subgraphs held at the top level.
     */
    public Set<Component> getAllComponents() {
        Set<Component> tmpSet = new HashSet<Component>();
        tmpSet.addAll(bench.getComponents());
        tmpSet.addAll(graph.getComponents());
        return tmpSet;
    }

    /**
     * Unlike getAllComponents, this also includes the top-level junctions that carry cross links.
     */
    public Set<Junction> getAllJunctions() {
        Set<Junction> tmpSet = new HashSet<Junction>();
        tmpSet.addAll(bench.getJunctions());
        tmpSet.addAll(graph.getJunctions());
        tmpSet.addAll(getJunctions());

        return tmpSet;
    }

    /**
     * While loading, a Graph component named "Bench" or "Graph" becomes the matching subgraph, and
     * a Graph with any other assigned name is not added.
     */
    public void addComponent(Component component) {
        if (loading && component instanceof Graph) {
            if ("Bench".equals(component.getAssignedName())) {
                bench = (Graph) component;
                super.addComponent(bench);
                bench.setImplicitComponentAdd(false);
            } else if ("Graph".equals(component.getAssignedName())) {
                graph = (Graph) component;
                super.addComponent(graph);
                graph.setImplicitComponentAdd(false);
            }
        } else {

            // A restore sets both subgraphs to null, so they are created here when a component
            // arrives before the stream has supplied them.
            if (loading && bench == null) {
                bench = new ThreadSafeGraph("Bench");
                super.addComponent(bench);
                bench.setImplicitComponentAdd(false);
            }
            if (loading && graph == null) {
                graph = new ThreadSafeGraph("Graph");
                super.addComponent(graph);
                graph.setImplicitComponentAdd(false);
            }

            if (component.isBenchComponent()) {
                bench.addComponent(component);
            } else {
                graph.addComponent(component);
                // Only main-graph components get auto-export ports defined on graph.
                graph.addAutoExportPorts(component);
            }
        }
    }

    @Override
    public void removeComponent(Component component) {
        // Removes the component from whichever subgraph holds it, then prunes both directions.
        Graph parent = component.getParent();
        parent.removeComponent(component);
        cleanupDesign();
    }

    /**
     * Removes every top-level link through one port. Example: junction with source S and drains A
     * and B; disconnecting A leaves S feeding B, and disconnecting B next also detaches S and
     * removes the now empty junction.
     */
    public void disconnect(Port port) {
        Junction j = findJunctionFor(port);
        if (j == null) {
            return;
        }
        j.disconnect(port);
        if (port.isOutput()) { // scan all subsequent and disconnect inputs
            // Drains are copied first because j.disconnect changes the junction's drain set during
            // the loop.
            Set<Port> dr = new OrderedSet<Port>();
            dr.addAll(j.getDrains());
            for (Port p : dr) {

                j.disconnect(p);
            }
        }
        if (port.isInput() && j.getDrains().isEmpty() && j.hasSource()) {
            j.disconnect(j.getSource());
        }
        if (!j.hasConnections()) {
            junctions.remove(j);
        }

    }

    /**
     * find single junction containing port
     */
    private Junction findJunctionFor(Port port) {
        // Searches only top-level junctions and returns the first one that holds the port.
        for (Junction j : junctions) {
            if (j.has(port)) {
                return j;
            }
        }
        return null;
    }

    @Override
    public void clearAll() {
        // super.clearAll empties the top level, then fresh subgraphs replace the old ones.
        super.clearAll();
        bench = new ThreadSafeGraph("Bench");
        graph = new ThreadSafeGraph("Graph");
        graph.setImplicitComponentAdd(false);
        bench.setImplicitComponentAdd(false);
        super.addComponent(bench);
        super.addComponent(graph);
    }

    /**
     * True only inside restoreFromStream; addComponent checks it so it can take the subgraphs from
     * the stream.
     */
    boolean loading = false;

    @Override
    public void backupToStream(OutputStream os) throws Exception {
        XmlGraphCodec.save(this, os);
    }

    /**
     * Clears both subgraphs to null so the load can supply them; a failed load leaves an empty
     * design. The loading flag is reset even if the load fails. Listeners are notified only after a
     * successful load.
     */
    @Override
    public void restoreFromStream(InputStream is) throws Exception {

        // Calls super.clearAll rather than clearAll, so no default subgraphs exist and the ones
        // from the stream are used.
        super.clearAll();
        bench = null;
        graph = null;
        try {
            loading = true;
            XmlGraphCodec.load(this, is);
            cleanupDesign(graph, bench);

        } catch (Exception e) {
            clearAll();
            throw e;
        } finally {
            loading = false;
        }
        fireModelChange();
    }

    @Override
    public String backupToString() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        backupToStream(baos);
        // Decodes with the platform default charset, the same one restoreFromString uses for
        // encoding, so a round trip on one platform keeps the text.
        return new String(baos.toByteArray());
    }

    @Override
    public void restoreFromString(String backup) throws Exception {
        restoreFromStream(new ByteArrayInputStream(backup.getBytes()));
    }

    public Graph getBench() {
        return bench;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * remove disconnects, unused, unpaired graph ports
     */
    public void cleanupDesign(Graph toScan, Graph other) {
        // Empties the top level's own port sets. The casts below require every input of toScan to
        // be a GraphInputPort or GraphControlPort, and every output to be a GraphOutputPort.
        inputs.clear();
        outputs.clear();
        // Ports to drop are collected here and undefined after each loop, so the port sets being
        // iterated do not change underneath it.
        Set<Port> toremove = new HashSet<Port>();
        int idx = 0;
        for (InputPort ip : toScan.getInputs()) {
            // A force-exported control port may stay unconnected, but it is dropped when the
            // component of its wrapped port is in neither subgraph.
            if (ip instanceof ControlPort && ((ControlPort) ip).isForceExport()) {
                GraphControlPort gcp = (GraphControlPort) ip;
                Port wrap = gcp.getWrappedPort();
                Component comp = wrap.getParent();
                if (!toScan.getComponents().contains(comp) && !other.getComponents().contains(comp)) {
                    toremove.add(ip);
                }
                int lidx = 0;
                // Inner loop for spotting duplicate force-exported wrappers: a later wrapper of the
                // same port is removed.
                for (InputPort xx : toScan.getInputs()) {
                    // Example: inputs A, B, C where A and C wrap the same port; at idx 0 the inner
                    // loop reaches C at lidx 2 and marks it, so A stays.
                    if (lidx > idx && xx instanceof GraphControlPort) {
                        Port lwrap = ((GraphControlPort) xx).getWrappedPort();
                        if (lwrap == wrap) {
                            toremove.add(xx);
                        }
                    }
                    lidx++;
                }
            } else if (ip.isControl()) {
                GraphControlPort p = (GraphControlPort) ip;
                if (p.getWrappedPort() == null || p.getJunction() == null) {
                    toremove.add(p);
                } else {
                    Junction jj = p.getJunction();
                    Port src = jj.getSource();
                    if (src == null) {
                        jj.disconnectAll();
                        toScan.removeJunction(jj);
                        p.setJunction(null);

                    } else {
                        Component srcComp = src.getParent();
                        if (srcComp != other) {
                            toremove.add(p);
                        }
                    }
                }
            } else {
                // Plain exported inputs follow the same rules as the control ports above.
                GraphInputPort p = (GraphInputPort) ip;
                if (p.getWrappedPort() == null || p.getJunction() == null) {
                    toremove.add(p);
                } else {
                    Junction jj = p.getJunction();
                    Port src = jj.getSource();
                    if (src == null) {
                        jj.disconnectAll();
                        toScan.removeJunction(jj);
                        p.setJunction(null);

                    } else {
                        Component srcComp = src.getParent();
                        if (srcComp != other) {
                            toremove.add(p);
                        }
                    }
                }
            }
            idx++;
        }
        for (Port p : toremove) {
            toScan.undefineGraphInput((InputPort) p);
        }

        toremove.clear();
        // remove unused outs
        for (OutputPort op : toScan.getOutputs()) {
            GraphOutputPort p = (GraphOutputPort) op;
            if (p.getWrappedPort() == null || p.getJunction() == null) {
                toremove.add(p);
            } else {
                Set<InputPort> tgt = p.getJunction().getDrains();
                boolean found = false;
                for (Port tgtp : tgt) {
                    Component tgtComp = tgtp.getParent();
                    if (tgtComp == other) {
                        found = true;
                    }
                }
                if (!found) {
                    toremove.add(p);
                }
            }
        }
        for (Port p : toremove) {
            toScan.undefineGraphOutput((OutputPort) p);
        }
        // Junctions are copied because they are removed inside the loop. Each top-level junction
        // keeps only the ends that are exported ports of bench or graph, and it is removed once it
        // lacks a source or any drain.
        Set<Junction> allJs = new HashSet<>();
        allJs.addAll(junctions);
        for (Junction j : allJs) {
            Port src = j.getSource();
            if (!bench.getOutputs().contains(src) && !graph.getOutputs().contains(src)) {
                j.disconnect(src);
            }
            Set<InputPort> jins = new HashSet<>();
            jins.addAll(j.getDrains());
            for (InputPort ipp : jins) {
                if (!bench.getInputs().contains(ipp) && !graph.getInputs().contains(ipp)) {
                    j.disconnect(ipp);
                }
            }
            if (!j.hasDrains() || !j.hasSource()) {
                junctions.remove(j);
            }
        }
    }

    /**
     * promote component to graph component (if in bench) or move back to bench
     */
    public void shiftComponent(Component component) throws Exception {
        // Moves a component between bench and graph and keeps its links. Each link is recorded as
        // an unwrapped input-to-output pair and disconnected. The component is then removed, its
        // flag flipped, and it is re-added. connect rebuilds each pair and picks direct or
        // cross-graph routing from the new flags; e.g. a bench component fed from graph, once
        // shifted, is wired with graph.connect.
        if (!component.canChangeBenchState()) {
            throw new Exception("Can't change hosting graph for component " + component.getTypeName());
        }

        // save all connections
        HashMap<InputPort, OutputPort> connections = new HashMap<InputPort, OutputPort>();
        for (InputPort inPort : component.getInputs()) {
            Junction j = inPort.getJunction();
            if (j == null) {
                continue;
            }
            OutputPort source = (OutputPort) j.getSource();

            if (inPort instanceof PortWrapper) {
                inPort = (InputPort) ((PortWrapper) inPort).getWrappedPort();
            }
            if (source instanceof PortWrapper) {
                source = (OutputPort) ((PortWrapper) source).getWrappedPort();
            }

            connections.put(inPort, source);
            disconnect(inPort, source);
        }
        for (OutputPort outPort : component.getOutputs()) {
            Junction j = outPort.getJunction();
            if (j == null) {
                continue;
            }
            // The drains are copied because disconnect removes them from the junction during the
            // loop.
            Set<InputPort> ilistOriginal = j.getDrains();
            HashSet<InputPort> ilist = new HashSet<InputPort>();   // clone
            ilist.addAll(ilistOriginal);
            for (InputPort inPort : ilist) {

                if (inPort instanceof PortWrapper) {
                    inPort = (InputPort) ((PortWrapper) inPort).getWrappedPort();
                }
                if (outPort instanceof PortWrapper) {
                    outPort = (OutputPort) ((PortWrapper) outPort).getWrappedPort();
                }
                connections.put(inPort, outPort);
                disconnect(inPort, outPort);
            }
        }

        // removeComponent also runs cleanupDesign, which clears exports left behind by the
        // disconnects above.
        removeComponent(component);
        component.setBenchComponent(!component.isBenchComponent());

        addComponent(component);

        // rebuild connections
        for (Map.Entry<InputPort, OutputPort> e : connections.entrySet()) {
            connect(e.getValue(), e.getKey());
        }

    }

    /**
     * remove disconnects, unused, unpaired graph ports
     *
     */
    public void cleanupDesign() {
        // Scans graph against bench, then bench against graph, so exports on both sides get
        // pruned.
        cleanupDesign(graph, bench);
        cleanupDesign(bench, graph);
    }

    /**
     * A HashSet, so a listener added twice is notified once, in no set order.
     */
    Set<DataModelChangeListener> dmcl = new HashSet<DataModelChangeListener>();

    public void addChangeListener(DataModelChangeListener l) {
        dmcl.add(l);
    }

    public void removeChangeListener(DataModelChangeListener l) {
        dmcl.remove(l);
    }

    /**
     * Called by restoreFromStream after a successful load.
     */
    void fireModelChange() {
        for (DataModelChangeListener l : dmcl) {
            l.modelLoaded();
        }
    }

}
