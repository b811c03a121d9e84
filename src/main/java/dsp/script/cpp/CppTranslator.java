/*
 * Implements the Translator operations for C++. The progress-taking translate and translateGraph
 * return null, and translateScript does nothing. Each overload without a Progress forwards to its
 * counterpart with a null progress.
 */
package dsp.script.cpp;

import dsp.func.StructDependent;
import dsp.graph.Graph;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.Translator;
import dsp.script.TranslatorContext;
import dsp.util.Progress;

import java.io.File;

public class CppTranslator implements Translator {
	@Override
	public File translate(TranslatorContext ctx, ComponentModel model, Script script, Progress progress) throws Exception {
		return null;
	}

	@Override
	public File translateGraph(TranslatorContext ctx, Graph g, Progress progress) throws Exception {
		return null;
	}

	@Override
	public void translateScript(TranslatorContext ctx, StructDependent model, Script script, Progress progress)
			throws Exception {
		
	}

	@Override
	public File translate(TranslatorContext ctx, ComponentModel model, Script script) throws Exception {
		// Forwards with a null Progress, so callers without one go through the four-argument path.
		return this.translate(ctx, model, script, null);
	}

	@Override
	public void translateScript(TranslatorContext ctx, StructDependent model, Script script) throws Exception {
		this.translateScript(ctx, model, script, null);
	}

	@Override
	public File translateGraph(TranslatorContext ctx, Graph g) throws Exception {
		return this.translateGraph(ctx, g, null);
	}
}
