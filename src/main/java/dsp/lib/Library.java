/*
 * Declares a named library of components that is also their factory. It is initialized, lists its
 * items, provides component models and factories by name, accepts new definitions under a
 * category, and reports whether it is a system, extended or user library.
 */
package dsp.lib;

import dsp.script.ComponentModel;

public interface Library  extends ComponentFactory {
    enum LibraryType {
        System,
        Extended,
        User
    }

    String getName();
    String getSource();

    void init() throws Exception;
    Iterable<LibraryItem> getComponents();

    ComponentFactory getComponentFactory();

    LibraryModel getModel();
    void setModel(LibraryModel model);

    ComponentModel getComponentModel(String name) throws Exception;
    ComponentFactory getComponentFactory(String name) throws Exception;
    void defineComponent(String category, LibraryItem item) throws Exception;
    LibraryItem getItemByIdentifier(String i);

    LibraryType getLibraryType();
}
