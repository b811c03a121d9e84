/*
 * Acts as the main library: a process-wide singleton that is its own component factory, loads its
 * model from libraryFile in init, or builds and writes a default set when the file is missing.
 * manufactureComponent first swaps in the stored item with the same identifier, hands off to
 * another factory or library when the item belongs elsewhere, and otherwise loads a graph from its
 * file or calls a single-String constructor with a fresh numeric id. Ids come from a static
 * counter that resetFactoryId raises above any numeric names in a loaded design. defineComponent
 * saves after each addition unless autosave is off, backing the file up first.
 */
package dsp.lib;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.Junction;
import dsp.graph.XmlGraphCodec;
import dsp.util.FileBackupManager;
import dsp.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves up the components that are available to a design
 * not all of these will necessarily end up being used
 * 
 * This is the LibraryManagerBase for the main Library
 * this IDE knows about
 */
public class LibraryManagerBase extends LibraryBase implements Library {

	protected Logger logger;
	
	static LibraryManagerBase libinstance;
	
	boolean autosave = true; // Save model changes automatically, but controller can override for custom save behaviour

	public static LibraryManagerBase getInstance() {
		if (libinstance == null) {
			libinstance = new LibraryManagerBase();
		}
		return libinstance;
	}
	
	protected LibraryManagerBase() {
		// Any subclass instance also becomes the one getInstance returns, since the constructor
		// records itself here.
		libinstance = this;
		factory = this;
	}
	
	@Override
	public void init() {

		try {
			// Only a missing file leads to building defaults; any other read failure is logged and
			// leaves model as it was, so the null check below throws if nothing set it.
			LibraryXmlCodec.load(this, new File(libraryFile));
		} catch (FileNotFoundException e) {
			// No library - initialise default set
			logMessage("Initialising library...");
			initModelWithDefaults();
			final File file = new File(libraryFile);
			// With the default path library/index.xml the parent is the library directory, created
			// here if absent.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			try {
				// A failed save is only logged; the in-memory defaults still stand for this
				// session.
				LibraryXmlCodec.save(model, file);
				logMessage("LibraryManagerBase saved.");
			} catch (Exception ex) {
				logMessage("LibraryManagerBase save failed : " + ex.getMessage());
			}
		} catch (Exception e) {
			logMessage("LibraryManagerBase could not be read : "+ e.getMessage() +". See stack trace for more information.");
			e.printStackTrace();

		}
		
		if (model == null) {
			throw new RuntimeException("Could not initialise Library Model.");
		}
		
		// The type is forced to System whether the model was loaded or built.
		model.setLibType(Library.LibraryType.System);
		// Must follow setting the model, since the identifier index is rebuilt from its sections.
		initTransferCodes();
	}
	
	
	protected void save() throws Exception {
		
		// The backup is taken before overwriting; on a failed save it is restored only if it was
		// made, and the error is rethrown.
		boolean backedUp =  FileBackupManager.backup(libraryFile);
		Logger.logDebug("Backup: " + backedUp);

		try {
			LibraryXmlCodec.save(model, new File(libraryFile));
		} catch (Exception e) {
			if (backedUp) Logger.logDebug("Save failed. Restore from backup: " + FileBackupManager.restore(libraryFile));
			throw e;
		}
	
	}
	
	
	@Override
	public Component manufactureComponent(LibraryItem li) throws Exception {
		
		// The stored item replaces the caller's when identifiers match, so its factory, library
		// and graph file are the ones used.
		LibraryItem storedLibraryItem = getItemByIdentifier(li.getIdentifier());
		if (storedLibraryItem != null) li = storedLibraryItem;

		// The identity checks stop this factory from delegating to itself and recursing.
		if (li.getComponentFactory() != null && this != li.getComponentFactory()) {
			return li.getComponentFactory().manufactureComponent(li);
		} else if (li.getLibrary() != null && this != li.getLibrary()) {
			return li.getLibrary().getComponentFactory().manufactureComponent(li);
		}

		// Class.forName resolves through this class's own loader, so items needing another loader
		// must have been routed away above.
		Class<?> clz = Class.forName(li.getComponentClazz());
		
		// Graph is tested first because a graph class would also pass isComponent.
		if (isGraph(clz)) {
			final String gfn = li.getComponentGraphFile();
			Graph graph = XmlGraphCodec.load(gfn);
			// Feeds LibraryItem.getIdentifier(Component), which maps the graph back to its item.
			graph.setAttribute("sourcefile", gfn); // MUST NOT BE STRIPPED
			graph.setAssignedName(""+nextId());
			return graph;
		}
		else if (isComponent(clz)) {
			// The class needs a public constructor taking one String; it receives the next id as
			// text, e.g. "8".
			final Class<?>[] pparams = new Class<?>[1];
			final Object[] params = new Object[1];
			
			pparams[0] = String.class;
			params[0] = "" + nextId();
			
			Constructor<?> c = clz.getConstructor(pparams);
			return (Component)c.newInstance(params);
		}
		else {
			throw new Exception("Cannot instantiate unknown component type : "+li.getComponentClazz());
		}
	}

	/**
	 * Starts at 0, so the first id handed out is 1.
	 */
	static AtomicLong id = new AtomicLong(0);
	
	public static long nextId() {
		return id.incrementAndGet();
	}
	
	public static void resetFactoryId(final Graph g) {
		// Never lowers the counter, since the scan starts from its current value: at 5 with names
		// "3", "12" and "amp" it becomes 12, and the next id is 13.
		id.set(scanDesignForUniqueIds(id.get(), g));
	}
	
	public static long scanDesignForUniqueIds(long currentMax, final Graph g) {
		for (Component c : g.getComponents()) {
			long theid = 0;
			
			try {
				// Names that are not numbers count as 0 and so never raise the maximum.
				theid = Long.parseLong(c.getAssignedName());
			} catch (Exception e) {
				// Ignore, not a designed id
			}
			
			if (theid > currentMax) currentMax = theid;
			
			// Nested graphs are scanned recursively so ids inside subgraphs are counted too.
			if (c instanceof Graph) {
				final long grmax = scanDesignForUniqueIds(currentMax, (Graph)c);
				if (grmax > currentMax) currentMax = grmax;
			}
		}
		
		return currentMax;
	}
	
	
	public static boolean isComponent(final Class<?> clz) {
		return isSubclassOf(Component.class, clz);
	}

	public static boolean isJunction(final Class<?> clz) {
		return isSubclassOf(Junction.class, clz);
	}
	
	public static boolean isGraph(final Class<?> clz) {
		return isSubclassOf(Graph.class, clz);
	}
	
	/**
	 * Walks the superclass chain only, so interfaces are never matched; a class counts as a
	 * subclass of itself.
	 */
	public static boolean isSubclassOf(final Class<?> base, final Class<?> toCheck) {
		Class<?> current = toCheck;
		while (current != null) {
			if (current.equals(base)) {
				return true;
			}
			current = current.getSuperclass();
		}
		
		return false;
	}

	private void logMessage(final String message) {
		if (logger != null) {
			logger.log(message);
		} else {
			Logger.logDebug(message);
		}
	}
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(final Logger logger) {
		this.logger = logger;
	}

	/**
	 * The item gets the graph's runtime class and the file, so its identifier takes the
	 * "class:file" form.
	 */
	public void defineItemFromGraph(final String category, final String name, final Graph graph, final String icon, final String symbol, final String file) throws Exception {
		LibraryItem li = new LibraryItem();
		li.setComponentName(name);
		li.setComponentClazz(graph.getClass().getName());
		li.setComponentIcon(icon);
		li.setComponentSymbol(symbol);
		li.setComponentGraphFile(file);
		li.setLibrary(this);
		
		defineComponent(category, li);
	}

	@Override
	public void defineComponent(final String category, final LibraryItem li) throws Exception {
		super.defineComponent(category, li);
		// The item is already in the model and index before saving, so a save failure leaves it
		// added in memory while the exception propagates.
		if (autosave) save();
	}
	
	public Class<?> getClassForItem(final LibraryItem li) {
		
		if (li.getLibrary() != null) {
			try {
				// Builds a whole component just to read its class; any failure falls through to a
				// plain class lookup, and null is returned if that class is not found.
				return li.getLibrary().getComponentFactory().manufactureComponent(li).getClass();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			return Class.forName(li.getComponentClazz());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isAutosave() {
		return autosave;
	}

	public void setAutosave(boolean autosave) {
		this.autosave = autosave;
	}
	
	@Override
	public ClassLoader getClassLoader() {
		return ClassLoader.getSystemClassLoader();
	}

	@Override
	public String getName()  {
		// Fixed name, independent of the model's library name.
		return "Main";
	}

	@Override
	public String getSource() {
		return libraryFile;
	}

	@Override
	public ComponentFactory getComponentFactory() {
		return this;
	}

	/**
	 * Builds three sections in insertion order; these items are added straight to the sets, so
	 * their category and library stay unset and removeComponent must search for them.
	 */
	private void initModelWithDefaults() {
		
		model = new LibraryModel();
		
		LinkedHashSet<LibraryItem> primitives = new LinkedHashSet<>();
		LinkedHashSet<LibraryItem> generators = new LinkedHashSet<>();
		LinkedHashSet<LibraryItem> controllers = new LinkedHashSet<>();
		
		model.getItems().put("Primitives", primitives);
		model.getItems().put("Generators", generators);
		model.getItems().put("Controllers", controllers);

		
		LibraryItem terminal = new LibraryItem();
		terminal.setBuiltIn(true);
		terminal.setComponentClazz("dsp.graph.components.Passthrough");
		terminal.setComponentName("Passthrough");
		primitives.add(terminal);

		LibraryItem adder = new LibraryItem();
		adder.setBuiltIn(true);
		adder.setComponentClazz("dsp.graph.components.Adder");
		adder.setComponentName("Adder");
		primitives.add(adder);

		LibraryItem multiplier = new LibraryItem();
		multiplier.setBuiltIn(true);
		multiplier.setComponentClazz("dsp.graph.components.Multiplier");
		multiplier.setComponentName("Multiplier");
		primitives.add(multiplier);

		LibraryItem amp = new LibraryItem();
		amp.setBuiltIn(true);
		amp.setComponentClazz("dsp.graph.components.AmpCell");
		amp.setComponentName("Amp");
		primitives.add(amp);

		LibraryItem delay = new LibraryItem();
		delay.setBuiltIn(true);
		delay.setComponentClazz("dsp.graph.components.DelayLine");
		delay.setComponentName("Delay");
		primitives.add(delay);

		LibraryItem lfo = new LibraryItem();
		lfo.setBuiltIn(true);
		lfo.setComponentClazz("dsp.graph.components.LFO");
		lfo.setComponentName("LFO");
		generators.add(lfo);

		LibraryItem osc = new LibraryItem();
		osc.setBuiltIn(true);
		osc.setComponentClazz("dsp.graph.components.Oscillator");
		osc.setComponentName("Oscillator");
		generators.add(osc);

		LibraryItem rangeCon = new LibraryItem();
		rangeCon.setBuiltIn(true);
		rangeCon.setComponentClazz("dsp.graph.components.RangeController");
		rangeCon.setComponentName("RangeController");
		controllers.add(rangeCon);
	}
}
