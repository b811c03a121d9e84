/*
 * Declares what a translator works with while generating code: the root and per-component file for
 * generated sources, a string attribute map that carries settings such as a compiler's output
 * path, file saving, the cify and jify conversions, and resource options.
 */
package dsp.script;

import dsp.res.ResourceContext;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface TranslatorContext {

    public String getRootForGeneratedSources();

    public File getFileForGeneratedSource(ComponentModel model);

    public String getAttribute(String name);

    public void setAttribute(String name, String value);

    public void clearAttribute(String name);

    public Map<String, String> getAttributes();

    public void save(File file, String content) throws IOException;

    public String cify(String sigil);

    public String jify(String sigil);

    public ResourceContext getResContext();

    public void setResContext(ResourceContext context);

    public boolean isCopyResources();

    public void setCopyResources(boolean b);

}
