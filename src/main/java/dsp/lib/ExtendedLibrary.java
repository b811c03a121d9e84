/*
 * A library that acts as its own class loader and component factory. init loads the library
 * description named by getLibraryFile through that loader, then sets up transfer codes.
 * manufactureComponent loads a listed class and calls its single-String constructor with a fresh
 * id.
 */
package dsp.lib;

import dsp.graph.Component;

import java.lang.reflect.Constructor;

public class ExtendedLibrary extends LibraryBase implements Library {

    protected String source;

    public ExtendedLibrary(String source) {
        super(source, false);
        this.source = source;
        this.model = new LibraryModel();
        model.setLibrarySource(source);
        model.setLibType(LibraryType.Extended);
        factory = this;
    }

    @Override
    public void init() throws Exception  {
        LibraryXmlCodec.load(this, factory.getClassLoader().getResourceAsStream(getLibraryFile()));
        // Set again after loading, so the model ends up with the constructor's source even if
        // loading replaced it.
        model.setLibrarySource(source);
        initTransferCodes();
    }

    @Override
    public Component manufactureComponent(LibraryItem li) throws Exception {
        Class<?> clz = loadClass(li.getComponentClazz(), true);
        Class<?>[] pparams = {String.class};
        // Each component receives the next id from LibraryManagerBase as its String argument.
        Object[] params = { ""+LibraryManagerBase.nextId()};
        Constructor<?> constructor = clz.getConstructor(pparams);
        return (Component)constructor.newInstance(params);
    }


    @Override
    public ClassLoader getClassLoader() {
        // Because the library is its own class loader, init's resource lookup and
        // manufactureComponent's loadClass search the same places.
        return this;
    }


    @Override
    public Library.LibraryType getLibraryType() {
        return LibraryType.Extended;
    }
}
