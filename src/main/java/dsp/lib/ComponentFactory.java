/*
 * Declares how components are built from library items and how scripts, icons and binary resources
 * are read for them.
 */
package dsp.lib;

import dsp.graph.Component;

import java.io.IOException;
import java.io.InputStream;

public interface ComponentFactory {
    Component manufactureComponent(LibraryItem li) throws Exception;
    String loadScript(String scr) throws IOException;
    InputStream getIconStream(String iconName) throws Exception;
    ClassLoader getClassLoader();
    byte[] loadBinary(String resource);
}
