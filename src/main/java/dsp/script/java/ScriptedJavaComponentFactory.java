/*
 * Turns component scripts into loadable Java classes. A script's XML is parsed into a
 * ComponentModel, translated to a Java source file, and optionally compiled. The result is then
 * described by a LibraryItem, registered in the library and cached by its generated class name.
 * manufactureComponent later loads that class through this class loader and constructs an
 * instance. Because of the cache, defining a model whose class name is already known returns the
 * earlier item and does no new work.
 */
package dsp.script.java;

import dsp.graph.Component;
import dsp.lib.ClassLoaderBase;
import dsp.lib.ComponentFactory;
import dsp.lib.Library;
import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.TranslatorContext;
import dsp.util.Logger;
import dsp.util.Progress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.HashMap;

public class ScriptedJavaComponentFactory extends ClassLoaderBase implements
		ComponentFactory {
	JavaTranslatorContext translatorContext = new JavaTranslatorContext();

	JavaTranslator translator = new JavaTranslator();

	/**
	 * Keyed by the fully qualified class name that translatorContext derives from the model.
	 * Nothing here removes entries.
	 */
	HashMap<String, LibraryItem> definedClasses = new HashMap<String, LibraryItem>();

	public TranslatorContext getTranslatorContext() {
		return translatorContext;
	}

	/**
	 * Created eagerly, although the public constructor still allows other instances.
	 */
	static ScriptedJavaComponentFactory instance = new ScriptedJavaComponentFactory();

	/**
	 * Singleton
	 */
	public static ScriptedJavaComponentFactory getInstance() {
		return instance;
	}

	public ScriptedJavaComponentFactory() {
		super("", false);
	}

	/*
	 * Build the runtime rep of this component. Optionally install it as a
	 * library item.
	 */
	public LibraryItem defineComponent(Library library, String source, Script script, ComponentFactory factory, boolean compile) throws ParseException, Exception {
		ComponentModel model = new ComponentModel();
		model.setSource(source);
		// Encodes the raw script text as UTF-8 before parsing it as XML into the model.
		ByteArrayInputStream b = new ByteArrayInputStream(script.getRaw().getBytes("UTF-8"));
		model.fromXml(b);
		return defineComponent(library, model, factory, compile);
    }
	
	public LibraryItem defineComponent(Library library, ComponentModel model, ComponentFactory factory, boolean compile)
			throws ParseException, Exception {
	    return defineComponent(library, model, factory, compile, null);
	}
	
	public LibraryItem defineComponent(Library library, ComponentModel model, ComponentFactory factory, boolean compile, Progress progress)
			throws ParseException, Exception {
	    Logger.log("  ScriptedFactory:+" + library + " " + model.getName());
        
	    String fullyQualClass = translatorContext.getJavaClassName(model); 
		// On a cache hit, translation, compilation and library registration are all skipped, and
		// the earlier item is returned unchanged even if library or factory differ.
		LibraryItem li = definedClasses.get(fullyQualClass);
		
		if( li==null)
		{
            // Translate to Java project directory
	        if (progress != null)
	            progress.increment(2, "Generating source...");
	        File f = translator.translate(translatorContext, model, null, progress);
            // Compile to Java project directory
            if (progress != null)
                progress.increment(2, "Prepping compilation environment...");
		    // When compile is false the source is written out but not compiled here.
		    if( compile) {
		        JavaCompiler compiler = new JavaCompiler();
		        File[] files = new File[] { f };
		        compiler.compile(translatorContext, files, progress);
		    }
            if (progress != null)
                progress.increment(2, "Loading class...");
            
			li = new LibraryItem();
			li.setComponentClazz(fullyQualClass);
			li.setComponentName(model.getName());
			li.setComponentCategory(model.getCategory());
			li.setComponentIcon(model.getIconLocation());
			li.setComponentSymbol(model.getSymbol());
			li.setLibrary(library);
			// A null factory makes this factory the one that manufactures the item.
			if (factory != null) {
				li.setComponentFactory(factory);
			} else {
				li.setComponentFactory(this);
			}
            li.setComponentModel(model);

            if (library != null)
            {
                String category=model.getCategory();
                // A null category becomes "Scripted" and is written back into the model. This
                // happens only when a library is given.
                if( category==null) { 
                    category="Scripted";
                    model.setCategory(category);
                }
                Logger.log("  ScriptedFactory:+calling defineComponent l=" + library + ",c=" + model.getCategory() + " " + model.getName());
                library.defineComponent(model.getCategory(), li);
                Logger.log("  ScriptedFactory:-calling defineComponent l=" + library + ",c=" + model.getCategory() + " " + model.getName());
            }

            // Update table of defined working classes
			definedClasses.put(fullyQualClass, li);
		}
		return li;
	}

	@Override
	public Component manufactureComponent(LibraryItem li) throws Exception {
        // Prepends the generated-classes root to the search path once. The indexOf check stops it
        // being added again on later calls.
        if( this.extraClassPath.indexOf(translatorContext.getRootForGeneratedClasses())==-1 )
            this.extraClassPath=translatorContext.getRootForGeneratedClasses()+File.pathSeparator+this.extraClassPath;
	    
	    Class<?> clz = loadClass(li.getComponentClazz(), true);
		Class<?>[] pparams = { String.class };
		// Each instance gets the next ID from LibraryManagerBase as a decimal string.
		// getConstructor finds only a public constructor taking a single String, so the generated
		// class must declare one.
		Object[] params = { "" + LibraryManagerBase.nextId() };
		Constructor<?> constructor = clz.getConstructor(pparams);
		return (Component) constructor.newInstance(params);
	}

	@Override
	public ClassLoader getClassLoader() {
		return this;
	}

    /**
     * Uses no factory override and always compiles.
     */
    public LibraryItem defineComponent(Library library, String source, Script script) throws ParseException, Exception {
        return defineComponent(library, source, script, null, true);
    }

}
