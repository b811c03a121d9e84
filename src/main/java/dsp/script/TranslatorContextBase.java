/*
 * Holds state that translator contexts share: a root folder for generated sources, a map of string
 * attributes, a resource context and a copy-resources flag. save creates the parent folders and
 * then writes UTF-8 through Util.saveFile; cify and jify pass straight to Component.
 */
package dsp.script;

import dsp.graph.Component;
import dsp.res.ResourceContext;
import dsp.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by the translator contexts: the root for generated sources, string attributes,
 * the resource context and the copy-resources flag.
 */
public abstract class TranslatorContextBase implements TranslatorContext {

    /**
     * The default already ends in '/', but a root given to the setter may not.
     */
    protected String rootForGeneratedSources = dsp.System.getTempAsStringWithNoTrailingSlashes() + "/target/src/";
    protected ResourceContext resContext;
    protected boolean copyResources;
    Map<String, String> attributes = new HashMap<String, String>();

    @Override
    public String getRootForGeneratedSources() {
        return rootForGeneratedSources;
    }

    public void setRootForGeneratedSources(String root) {
        // The value is stored as given; a subclass calls ensureRootFormat before appending paths,
        // turning "out/src" into "out/src/".
        rootForGeneratedSources = root;
    }

    /**
     * Makes the root end in '/', so paths can be appended to it.
     */
    protected void ensureRootFormat() {
        if (!rootForGeneratedSources.endsWith("/"))
            rootForGeneratedSources += "/";
    }

    @Override
    public String getAttribute(String name) {
        // Returns null for a name that was never set or has been cleared.
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public void clearAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public Map<String, String> getAttributes() {
        // The live map is returned, so changes made through it change this context.
        return attributes;
    }

    @Override
    public void save(File file, String content) throws IOException {
        // A bare file name has no parent, so no folder is created for it.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        Util.saveFile(file, content);
    }

    @Override
    public String cify(String sigil) {
        return Component.cify(sigil);
    }

    @Override
    public String jify(String sigil) {
        return Component.jify(sigil);
    }

    @Override
    public ResourceContext getResContext() {
        return resContext;
    }

    @Override
    public void setResContext(ResourceContext context) {
        resContext = context;
    }

    @Override
    public boolean isCopyResources() {
        return copyResources;
    }

    @Override
    public void setCopyResources(boolean b) {
        copyResources = b;
    }
}
