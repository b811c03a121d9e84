/*
 * Describes one component entry in a library: its class name, optional graph file, icon, symbol,
 * category, owning library and optional factory and model. The instance getIdentifier builds the
 * key that LibraryBase indexes items under, and the static getIdentifier(Component) builds the
 * same form from a live component, so a manufactured component can be mapped back to its item.
 * Equality and hashing use only name, class, graph file and library identity.
 */
package dsp.lib;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.script.ComponentModel;

/**
 * A 'component' existing within a library
 */
public class LibraryItem {
	
	Library library;
	
	ComponentFactory componentFactory;
	ComponentModel componentModel;
	
	String componentName;
	String componentCategory;
	String componentClazz;
	String componentIcon;
	String componentSymbol;
	String componentGraphFile = null;
	/**
	 * Marked transient, so Java serialization leaves the description out.
	 */
	transient String componentDescription;
	
	/**
	 * Items built by LibraryManagerBase's defaults set this to true; LibraryModel.mergeLibrary
	 * sets it back to false.
	 */
	boolean builtIn = false;
	
	@Override
	public boolean equals(final Object anOther) {
		if (anOther == null || !( anOther instanceof LibraryItem)) return false;
		LibraryItem it = (LibraryItem)anOther;
		// componentName and componentClazz are dereferenced directly, so both must be set on this
		// item before it is compared or placed in a hash set.
		if (!componentName.equals(it.componentName)) return false;
		if (!componentClazz.equals(it.componentClazz)) return false;
		if (!java.util.Objects.equals(componentGraphFile, it.componentGraphFile)) return false;
		// Libraries are compared by reference, so the same class and file in two library instances
		// make two distinct items.
		if (library != it.library) return false;
		
		return true; // Other comparisons irrelevant here
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals, with nulls rendered as "null" by concatenation; an Adder
		// item with no graph file or library hashes the string
		// "Adderdsp.graph.components.Addernull0".
		return (componentName+componentClazz+componentGraphFile+(library != null? library.hashCode(): 0)).hashCode();
	}
	
	public String getComponentName() {
		return componentName;
	}
	
	public void setComponentName(final String componentName) {
		this.componentName = componentName;
	}
	
	public String getComponentClazz() {
		return componentClazz;
	}
	
	public void setComponentClazz(final String componentClazz) {
		this.componentClazz = componentClazz;
	}
	
	public String getComponentIcon() {
		return componentIcon;
	}
	
	public void setComponentIcon(final String componentIcon) {
		this.componentIcon = componentIcon;
	}
	
	public String getComponentSymbol() {
		return componentSymbol;
	}
	
	public void setComponentSymbol(final String componentSymbol) {
		this.componentSymbol = componentSymbol;
	}
	
	public String getComponentGraphFile() {
		return componentGraphFile;
	}
	
	public void setComponentGraphFile(final String componentGraphFile) {
		this.componentGraphFile = componentGraphFile;
	}

	/**
	 * An empty or null graph file gives the class name alone; class dsp.graph.Graph with file
	 * x.xml gives "dsp.graph.Graph:x.xml".
	 */
	public String getIdentifier() {
		if ( componentGraphFile == null || componentGraphFile.length() == 0) {
			return componentClazz;
		}
		else {
			return componentClazz +":" + componentGraphFile;
		}
	}

	public void setComponentFactory(final ComponentFactory componentFactory) {
		this.componentFactory = componentFactory;
	}
	
	/**
	 * An explicit factory wins; otherwise the owning library's factory is used, and null results
	 * when neither is set.
	 */
	public ComponentFactory getComponentFactory() {
		if (componentFactory != null) return componentFactory;
		if (library != null) return library.getComponentFactory();
		
		return null;
	}
	
	public ComponentModel getComponentModel() {
		return componentModel;
	}
	
	public void setComponentModel(final ComponentModel componentModel) {
		this.componentModel = componentModel;
	}
	

	/**
	 * Matches the instance form only when the graph's "sourcefile" attribute equals the item's
	 * graph file, which manufactureComponent sets on every graph it loads.
	 */
	public static String getIdentifier(final Component c) {
		if (c instanceof Graph) {
			Graph g= (Graph)c;
			return g.getClass().getName() + ":" + g.getAttribute("sourcefile");
		} else {
			return c.getClass().getName();
		}
	}
	
	public Library getLibrary() {
		return library;
	}
	
	public void setLibrary(final Library library) {
		this.library = library;
	}

	public String getComponentCategory() {
		return componentCategory;
	}

	public void setComponentCategory(final String componentCategory) {
		this.componentCategory = componentCategory;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	public void setBuiltIn(final boolean builtIn) {
		this.builtIn = builtIn;
	}

	public String getComponentDescription() {
		return componentDescription;
	}

	public void setComponentDescription(final String componentDescription) {
		this.componentDescription = componentDescription;
	}
	
}
