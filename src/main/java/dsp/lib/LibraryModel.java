/*
 * Holds a library's components grouped by category name in insertion order, along with the set of
 * other libraries it includes and its name, source and type. mergeLibrary pulls another library's
 * items into these categories and records that library, which LibraryBase.getItemByIdentifier then
 * searches when a local lookup misses. Sections are LinkedHashSets, so an item equal to one
 * already present is not added twice.
 */
package dsp.lib;

import dsp.util.Logger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Abstract component source
 * 
 *  Represents the component definitions for a source section
 *  within a library, and most often maps to a file that holds
 *  the model
 *
 */
public class LibraryModel {

	String libraryName;
	String librarySource;
	String type;
	Library.LibraryType libType;
	
	Set<Library> libraries = new LinkedHashSet<>();

	LinkedHashMap<String,LinkedHashSet<LibraryItem>> items = new LinkedHashMap<>();
	
	public LibraryModel() {
		
	}
	
	public LinkedHashMap<String,LinkedHashSet<LibraryItem>> getItems() {
		return items;
	}

	public void setItems(LinkedHashMap<String,LinkedHashSet<LibraryItem>> items) {
		this.items = items;
	}

	public Set<Library> getLibraries() {
		return libraries;
	}
	
	public void setLibraries(Set<Library> libraries) {
		this.libraries = libraries;
	}

	/**
	 * Mutates the merged library's own items: each is marked not built-in and pointed at that
	 * library, then filed under its own category, with the section created on first use.
	 */
	public void mergeLibrary(final Library library) {
		libraries.add(library);
		for (LibraryItem item : library.getComponents()) {
			String category = item.getComponentCategory();
			item.setBuiltIn(false);
			item.setLibrary(library);
			LinkedHashSet<LibraryItem> catItems = items.get(category);
			if (catItems == null) {
				catItems = new LinkedHashSet<>();
				items.put(category, catItems);
			}
			catItems.add(item);
		}
	}
	
	/**
	 * Setting the category on the item lets removeComponent find its section without a scan.
	 */
	public void addComponent(final String category, final LibraryItem item) {
		LinkedHashSet<LibraryItem> tgtList = items.get(category);
		if (tgtList == null) {
			tgtList = new LinkedHashSet<>();
			items.put(category, tgtList);
		}
		item.setComponentCategory(category);
		tgtList.add(item);
		Logger.log("LibModel:Adding cat="+category+", component " +item.getComponentName());
	}
	
	public void removeComponent(final LibraryItem item) {

		String category = item.getComponentCategory();
		// Items with no category, such as the built-in defaults, are located by scanning every
		// section with equals; an item found nowhere is ignored.
		if (category == null) {
			// Try and look it up
			for (String cat : items.keySet()) {
				Set<LibraryItem> sc = items.get(cat);
				if (sc.contains(item)) {
					category = cat;
					break;
				}
			}
			if (category == null) return; // not in library
		}

		final LinkedHashSet<LibraryItem> tgtList = items.get(category);
		if (tgtList != null) {
			tgtList.remove(item);
		}
	}
	
	/**
	 * Returns a fresh set, so an item present in two sections appears once and changes to the
	 * result do not touch the model.
	 */
	public Iterable<LibraryItem> listAllComponents() {
		Set<LibraryItem> result = new LinkedHashSet<LibraryItem>();
		for (Set<LibraryItem> cat : items.values()) {
			result.addAll(cat);
		}
		
		return result;
	}

	/**
	 * Returns the live section, or null for an unknown name.
	 */
	public LinkedHashSet<LibraryItem> getSection(String section) {
		return items.get(section);
	}
	
	public Set<String> getSectionNames() {
		return items.keySet();
	}
	
	public String getLibraryName() {
		return libraryName;
	}
	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}
	public String getLibrarySource() {
		return librarySource;
	}
	
	public void setLibrarySource(String librarySource) {
		this.librarySource = librarySource;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void addLibrary(final Library l) {
		libraries.add(l);
	}

	public Library.LibraryType getLibType() {
		return libType;
	}

	public void setLibType(final Library.LibraryType libType) {
		this.libType = libType;
	}
	
	public Library getLibrary(final String name) {
		for (Library l : libraries) {
			// Every included library must report a non-null name, since equals is called on it;
			// the first match wins.
			if (l.getName().equals(name)) return l;
		}
		return null;
	}

	public void removeLibrary(final String selected) {
		for (Library l : libraries) {
			if (l.getName().equals(selected)) {
				// Returning right after the removal means only the first match goes and iteration
				// stops once the set is changed.
				libraries.remove(l);
				return;
			}
		}
	}
	
}
