package dsp.lib;

import dsp.graph.Component;
import dsp.script.ComponentModel;
import dsp.util.Logger;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

/**
 * Base for libraries that are also component factories; the constructors register this instance in
 * the shared factory registry under its class name.
 */
public abstract class LibraryBase extends ClassLoaderBase implements Library {

	protected LibraryModel model;
	protected ComponentFactory factory;

	private static final String LIBRARY_FILE = "library/index.xml";

	protected String libraryFile = LIBRARY_FILE;

	public LibraryBase() {
		super("", false);
		// A later instance of the same class replaces an earlier one in the registry, because the
		// key is the class name.
		registerFactory(this);
	}

    public LibraryBase(final String source, final boolean isjar) {
		super(source, isjar);
		registerFactory(this);
	}

	@Override
	public String getName() {
		if (model == null) return null;
		return model.getLibraryName();
	}

	@Override
	public String getSource() {
		return model.getLibrarySource();
	}

	@Override
	public LibraryModel getModel() {
		return model;
	}

	@Override
	public void setModel(LibraryModel model) {
		this.model = model;
	}
	
	@Override
	public Iterable<LibraryItem> getComponents() {
		return model.listAllComponents();
	}

	@Override
	public ComponentModel getComponentModel(String filename) throws Exception {
		// Resolved through this library's factory class loader, so the file must be visible on
		// that loader's resource path.
		ComponentModel m = new ComponentModel();
		try (InputStream in = getComponentFactory().getClassLoader().getResourceAsStream(filename)) {
			m.fromXml(in);
		}
		m.setSource(filename);
		return m;
	}

	@Override
	public ComponentFactory getComponentFactory() {
		return factory;
	}

    @Override
	public ComponentFactory getComponentFactory(final String clazzname) throws Exception {
		ComponentFactory cf = getFactory(clazzname);
		if (cf == null) {
			// Only classes not already registered are loaded here, through the factory's loader,
			// and need a public no-argument constructor; the new instance is then cached by class
			// name.
			cf = (ComponentFactory) factory.getClassLoader().loadClass(clazzname).getDeclaredConstructor().newInstance();
			registerFactory(cf);
		}
		return cf;
	}

	@Override
	public void defineComponent(final String category, final LibraryItem li) throws Exception {
		Logger.log("Adding to lib c=" +category+", item="+li.getComponentName());
		model.addComponent(category, li);
		// Keeps the identifier index in step with the model, so the new item can be found by
		// lookup without a rebuild.
		transferCodes.put(li.getIdentifier(), li);
	}
	
	/**
	 * Rebuilds the identifier index from the model; identifiers repeated across sections keep the
	 * last one seen.
	 */
	protected void initTransferCodes() {
		// Index every item in every section by its identifier
		transferCodes = new HashMap<>();
		
		for (String section : model.getSectionNames()) {
			for (LibraryItem l : model.getSection(section)) {
				transferCodes.put(l.getIdentifier(), l);
			}
		}
	}

	protected HashMap<String,LibraryItem> transferCodes = new HashMap<>(); // Code that identifies a component when we need to translate it to a binding in an interpreted file
	
	public LibraryItem getItemByComponent(final Component c) {
		final String ident = LibraryItem.getIdentifier(c);
		return getItemByIdentifier(ident);
	}
	
	@Override
	public LibraryItem getItemByIdentifier(final String ident) {
		// Local items take precedence; included libraries are searched in the model's set order
		// and the first match wins.
		LibraryItem it = transferCodes.get(ident);
		if (it== null && model != null ) {
			// Check again including libraries this library includes from other sources
			for (Library lib: model.getLibraries()) {
				it = lib.getItemByIdentifier(ident);
				if (it != null) return it;
			}
		}
		
		return it;
	}
	
	// Component factories for this library and upstream ones need to be registered against a class loader
	// so all ClassLoaders for a given design can be established
	private static HashMap<String, ComponentFactory> factories = new HashMap<>();
	/**
	 * Registry shared by all libraries, keyed by the factory's class name.
	 */
	public static void registerFactory(final ComponentFactory factory) {
		factories.put(factory.getClass().getName(), factory);
	}
	
	public static ComponentFactory getFactory(final String clazz) {
		return factories.get(clazz);
	}

	public static Collection<ComponentFactory> getFactories() {
		return factories.values();
	}
	
	
	@Override
	public Library.LibraryType getLibraryType() {
		return model.getLibType();
	}

	/**
	 * @return the libraryFile
	 */
	public String getLibraryFile() {
		return libraryFile;
	}

	/**
	 * @param libraryFile the libraryFile to set
	 */
	public void setLibraryFile(final String libraryFile) {
		this.libraryFile = libraryFile;
	}

	// Go through all registered ComponentFactories to see if one's class loader can find this class
	public static ClassLoader findClassLoaderForClassname(final String className) {
		for (ComponentFactory cf : getFactories()) {
			ClassLoader cl = cf.getClassLoader();
			try {
				cl.loadClass(className);
				return cl;
			} catch (Exception e) {
				// Ignore now
			}
		}
		return null;
	}

}
