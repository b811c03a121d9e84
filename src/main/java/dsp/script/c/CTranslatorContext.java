/*
 * Configures translation to C: each component becomes a .c file named by cify under the
 * generated-source root. The resource context handed out has its runtime and export targets reset
 * to that root on every call.
 */
package dsp.script.c;

import dsp.res.ResourceContext;
import dsp.res.ResourceManager;
import dsp.script.ComponentModel;
import dsp.script.TranslatorContextBase;

import java.io.File;

public class CTranslatorContext extends TranslatorContextBase {

    public CTranslatorContext() {
        super();
        resContext = ResourceManager.getContext();
    }

    @Override
    public File getFileForGeneratedSource(ComponentModel model) {
        return new File(new File(getRootForGeneratedSources()),
                                cify(model.getName()) + ".c");
    }

    @Override
    public ResourceContext getResContext() {
        resContext.setRuntimeTarget(rootForGeneratedSources);
        resContext.setExportTarget(rootForGeneratedSources);
        return resContext;
    }

}
