/*
 * Supplies a set of library items through its single getSet method.
 */
package dsp.lib;

import java.util.Set;

public interface LibrarySetFactory {

	public Set<LibraryItem> getSet();
	
}
