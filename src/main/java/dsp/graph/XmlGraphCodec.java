package dsp.graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class to load and save a graph in XML
 *
 */
public class XmlGraphCodec {

    /**
     * Format written by save(graph, out) and used when a requested or scanned format has no codec.
     */
    private static final String FORMAT_VERSION = GraphCodec_2_0_0.FORMAT_VERSION;
    /**
     * Maps the format attribute string to its codec; the keys must match the attribute text
     * exactly, so "1.0.10" is not "1.0.1".
     */
    private static HashMap<String, GraphCodec> formats = new HashMap<String, GraphCodec>();

    static {
        formats.put(GraphCodec_1_0_0.FORMAT_VERSION, new GraphCodec_1_0_0());
        formats.put(GraphCodec_1_0_1.FORMAT_VERSION, new GraphCodec_1_0_1());
        formats.put(GraphCodec_1_0_2.FORMAT_VERSION, new GraphCodec_1_0_2());
        formats.put(GraphCodec_1_0_3.FORMAT_VERSION, new GraphCodec_1_0_3());
        formats.put(GraphCodec_1_0_10.FORMAT_VERSION, new GraphCodec_1_0_10());
        formats.put(GraphCodec_1_0_14.FORMAT_VERSION, new GraphCodec_1_0_14());
        formats.put(GraphCodec_2_0_0.FORMAT_VERSION, new GraphCodec_2_0_0());
    }

    /**
     * saves a graph as XML in the current version
     *
     * @param graph the graph to save
     * @param out   outputstream where to save the graph
     * @throws Exception when things go wrong
     */
    public static void save(Graph graph, OutputStream out) throws Exception {
        save(FORMAT_VERSION, graph, out);
    }

    /**
     * saves a graph as XML in a specified format version
     *
     * @param fmt   the file format version
     * @param graph the graph to save
     * @param out   outputstream where to save the graph
     * @throws Exception when things go wrong
     */
    public static void save(String fmt, Graph graph, OutputStream out) throws Exception {
        GraphCodec codec = getCodec(fmt);
        codec.doSave(graph, out);
    }

    /**
     * A known format gets a fresh codec from newInstance; an unknown format falls back to the
     * shared 2.0.0 instance itself.
     */
    private static GraphCodec getCodec(String fmt) {
        if (formats.containsKey(fmt)) {
            return formats.get(fmt).newInstance();
        }
        return formats.get(FORMAT_VERSION);
    }

    /**
     * loads a graph from an XML stream
     *
     * @param in the input stream to load the graph from
     * @return a fully assembled Graph object
     * @throws Exception when things go wrong
     */
    public static Graph load(InputStream in) throws Exception {
        // Loaded graphs are always ThreadSafeGraph, with an empty name.
        Graph graph = new ThreadSafeGraph("");
        load(graph, in);
        return graph;
    }

    /**
     * loads a graph from an XML stream into an existing graph
     *
     * @param graph the graph to load stuff into
     * @param in    the input stream to load the graph from
     * @throws Exception when things go wrong
     */
    public static void load(Graph graph, InputStream in) throws Exception {
        // The whole stream is buffered because it is read twice: once to find the format, once by
        // the codec.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStream(in, baos);
        byte[] content = baos.toByteArray();
        String fmt = scanForFormat(new ByteArrayInputStream(content));
        GraphCodec codec = getCodec(fmt);
        // Attributes and resources are read only after the codec has filled the graph.
        codec.doLoad(null,graph, new ByteArrayInputStream(content));
        graph.readAttributes();
        graph.readResources();
    }

    /**
     * loads a graph from a file
     *
     * @param file the file name as absolute path
     * @return a fully assembled Graph object
     * @throws Exception when things go wrong
     */
    public static Graph load(String file) throws Exception {
        // The file stream is always closed, and a close error is ignored so it cannot hide the
        // load result or its exception.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return load(fis);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * loads a graph from a file, into an existing graph
     *
     * @param g    the existing graph to load stuff into
     * @param file the file name as absolute path
     * @throws Exception when things go wrong
     */
    public static void load(Graph g, String file) throws Exception {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            load(g, fis);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * utility method to copy from in to out
     *
     * @param in  inputstream to operate on
     * @param out outputstream to operate on
     * @throws IOException when things go wrong
     */
    public static final void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        copyStream(in, out, buf);
    }

    /**
     * utility method to copy from in to out
     *
     * @param in  inputstream to operate on
     * @param out outputstream to operate on
     * @param buf buffer to use while copying
     * @throws IOException when things go wrong
     */
    public static final void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
        int len;
        // read returns -1 only at end of stream; a 0-length read just loops.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    private static String scanForFormat(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External DTD and schema access is disabled while scanning for the format.
        factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setIgnoringElementContentWhitespace(false);

        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);

        Element graphNode = doc.getDocumentElement();
        String format = graphNode.getAttribute("format");

        // a missing attribute is returned as an empty string
        if (format == null || format.isEmpty()) {
            // Documents with no format attribute are treated as the oldest format.
            return GraphCodec_1_0_0.FORMAT_VERSION;
        }

        return format;
    }
}
