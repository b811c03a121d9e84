package dsp.script;

import dsp.func.StructDependent;
import dsp.graph.Graph;
import dsp.util.Progress;

import java.io.File;

public interface Translator {

    /**
     * Translates single script to
     * some language
     * @param script would be translated
     * @return File pointing to resulting code
     * @throws Exception
     */
    public File translate(TranslatorContext ctx, ComponentModel component, Script script) throws Exception;

    /**
     * Translates the script into the given destination component rather than returning a file.
     */
    public void translateScript(TranslatorContext ctx, StructDependent destinationComponent, Script script) throws Exception;

    public File translateGraph(TranslatorContext ctx, Graph graph) throws Exception;
    
    
    /**
     * Same as translate, but reports its progress through progress.
     */
    public File translate(TranslatorContext ctx, ComponentModel component, Script script, Progress progress) throws Exception;

    public void translateScript(TranslatorContext ctx, StructDependent destinationComponent, Script script, Progress progress) throws Exception;

    public File translateGraph(TranslatorContext ctx, Graph graph, Progress progress) throws Exception;
}
