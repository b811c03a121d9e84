package dsp.graph;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Saves and loads graphs. refs appears to map names to already-loaded objects during doLoad.
 */
interface GraphCodec {
	public GraphCodec newInstance();
	public void doSave(Graph g, OutputStream os) throws Exception;
	public void doLoad(HashMap<String,Object> refs, Graph graph, InputStream is) throws Exception;
}
