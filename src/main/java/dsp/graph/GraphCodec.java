package dsp.graph;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Saves and loads graphs. During doLoad, refs maps each ref read so far to the component or port
 * it names; a null refs gives a fresh map.
 */
interface GraphCodec {
	public GraphCodec newInstance();
	public void doSave(Graph g, OutputStream os) throws Exception;
	public void doLoad(HashMap<String,Object> refs, Graph graph, InputStream is) throws Exception;
}
