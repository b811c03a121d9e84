/*
 * Supplies Java-specific locations for generated code. The source path is the model's package
 * turned into directories plus jify(name) followed by "ScriptedComponent.java", and the class name
 * is built the same way. It also holds a settable root for compiled classes under the temp
 * directory. Requests to copy resources are ignored.
 */
package dsp.script.java;

import dsp.script.ComponentModel;
import dsp.script.TranslatorContextBase;

import java.io.File;

public class JavaTranslatorContext extends TranslatorContextBase {

    static String basedir = dsp.System.getTempAsStringWithNoTrailingSlashes();

    String rootForGeneratedClasses = basedir + "/target/clz/tgt/";

    @Override
    public void setCopyResources(boolean b) {
    }

    @Override
    public File getFileForGeneratedSource(ComponentModel model) {

        String pkgDir = model.getPackageName().replace('.', '/') + "/";

        ensureRootFormat();

        String modelName = model.getName();

        return new File(getRootForGeneratedSources() + pkgDir + "/" + jify(modelName) + "ScriptedComponent.java");
    }

    public String getJavaClassName(ComponentModel model) {
        String packageName = model.getPackageName();
        // Ensures exactly one dot before the class name, so package "dsp.fx" becomes "dsp.fx."
        // before jify(name) and "ScriptedComponent" are appended.
        if (!packageName.endsWith("."))
            packageName = packageName + '.';
        String modelName = model.getName();
        return packageName + jify(modelName) + "ScriptedComponent";
    }


    public String getRootForGeneratedClasses() {
        return rootForGeneratedClasses;
    }

    public void setRootForGeneratedClasses(String rootForGeneratedClasses) {
        this.rootForGeneratedClasses = rootForGeneratedClasses;
    }
}
