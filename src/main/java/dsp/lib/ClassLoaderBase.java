/*
 * Loads classes and resources from an extra class path of directories and .jar, .zip or .pck
 * archives, after first asking the loader that loaded this class. loadClass checks its own cache
 * and already defined classes, then sends java, javax, sun and com.sun names to the system loader,
 * then asks the parent. It defines a class from the extra path only when the parent cannot supply
 * it. With searchForJars set, each directory on the path is replaced by the archives it contains,
 * using a listing cache keyed on the directory's modification time. Binary resources are cached by
 * name; reset flushes the class and file caches but not that cache.
 */
package dsp.lib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassLoaderBase extends ClassLoader {

    /**
     * Classes this loader defined itself, keyed by fully qualified name; getLoadedClasses lists
     * its keys.
     */
    protected Hashtable<String, Class<?>> classcache = new Hashtable<String, Class<?>>();
    /**
     * Modification time seen for each path-plus-name candidate that getDataFromExtendedClassPath
     * probes.
     */
    protected Hashtable<File, Long> lastModCache = new Hashtable<File, Long>();
    /**
     * Directory modification time at which the matching fileListCache entry was taken; a different
     * current time forces a new listing.
     */
    protected Hashtable<String, Long> fileListLastModCache = new Hashtable<String, Long>();
    /**
     * File objects for path tokens, reused across lookups.
     */
    protected Hashtable<String, File> fileCache = new Hashtable<String, File>();
    protected Hashtable<String, File[]> fileListCache = new Hashtable<String, File[]>();
    /**
     * When true, directories on the extra path are expanded into the archives they hold.
     */
    protected boolean searchForJars = false;
    /**
     * When false, a java, javax, sun or com.sun name the system loader lacks fails at once instead
     * of falling through to the parent and the extra path.
     */
    protected boolean allowSystemClasses = true;
    protected String extraClassPath = "";
    /**
     * The loader that loaded this class, not the parent handed to ClassLoader's constructor; it is
     * consulted before the extra path.
     */
    protected ClassLoader parent = this.getClass().getClassLoader();

    //Filter to find all files with these extensions
    protected FilenameFilter jarZipPckFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Matching is by case-sensitive suffix, so a file named X.JAR is not picked up.
            return (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".pck"));
        }
    };

    public ClassLoaderBase(String extraClassPath, boolean searchForJars) {
        this.extraClassPath = extraClassPath;
        this.searchForJars = searchForJars;
    }

    /**
     * Synchronized so two threads cannot both define the same class, which defineClass would
     * reject the second time.
     */
    @Override
    public synchronized Class<?> loadClass(String typeName, boolean resolveIt)
            throws ClassNotFoundException {

        Class<?> result;

        result = classcache.get(typeName);
        // A class defined before a reset() is no longer cached but can't be defined again.
        if (result == null) result = findLoadedClass(typeName);
        if (result != null) {
            return result;
        }

        // System-namespace names go straight to the system loader; when allowSystemClasses is
        // true, a miss falls through to the parent and the extra path.
        if (typeName.startsWith("java.") || typeName.startsWith("javax.") || typeName.startsWith("sun.") || typeName.startsWith("com.sun.")) {
            try {
                return super.findSystemClass(typeName);
            } catch (ClassNotFoundException e) {
                if (!allowSystemClasses) {
                    throw new ClassNotFoundException();
                }
            }
        }

        if (parent != null) {
            // This is to check for classes which might already be loaded, so that we don't conflict with
            // them
            Class<?> res = null;
            try {
                res = parent.loadClass(typeName);
            } catch (ClassNotFoundException e) {
            }
            if (res != null) return res;
        }

        // The name a.b.C becomes a/b/C.class, and path entries are probed in order until one
        // yields bytes.
        byte[] typeData = null;
        if (searchForJars) {
            typeData = getTypeFromExtendedClassPathExt(typeName);
        } else {
            typeData = getTypeFromExtendedClassPath(extraClassPath, typeName);
        }

        // Not found on the extra path: delegating again lets the caller receive the parent's
        // ClassNotFoundException.
        if (typeData == null) {
            if (parent != null) {
                return parent.loadClass(typeName);
            }
            return super.findSystemClass(typeName);
        }
        result = defineClass(typeName, typeData, 0, typeData.length);
        if (result == null) {
            throw new ClassFormatError();
        }

        if (resolveIt) {
            resolveClass(result);
        }

        // Cached only after definition and the optional resolution have succeeded.
        classcache.put(typeName, result);
        return result;
    }

    /**
     * Holds only classes defined here since the last reset, not classes delegated to other
     * loaders.
     */
    public Enumeration<String> getLoadedClasses() {
        return classcache.keys();
    }

    @Override
    public Class<?> loadClass(String typeName) throws ClassNotFoundException {
        // Single-argument loads always resolve the class.
        return loadClass(typeName, true);
    }

    private byte[] getTypeFromExtendedClassPathExt(String typeName) {
        String fileName = typeName.replace('.', '/') + ".class";
        return getDataFromExtendedClassPathExt(fileName);
    }

    protected byte[] getDataFromExtendedClassPathExt(String fileName) {
        // With extraClassPath lib:x.jar on a ':' system, where lib is a directory holding a.jar
        // and b.zip and x.jar is a file, the probed path becomes
        // /abs/lib/a.jar:/abs/lib/b.zip:x.jar:. The directory itself is not searched for loose
        // files here.
        StringTokenizer st = new StringTokenizer(extraClassPath, "" + File.pathSeparatorChar);
        StringBuffer classpath = new StringBuffer();
        while (st.hasMoreTokens()) {
            // Collect all standard extraClassPaths plus any zip or jars in the directories.
            String token = st.nextToken();
            File file = fileCache.get(token);
            if (file == null) {
                file = new File(token);
                fileCache.put(token, file);
            }
            if (file.isDirectory()) {
                // Since it's a directory scan it for jars and zips.
                File[] list = null;
                long lastMod = file.lastModified();
                Long cachedLastMod = fileListLastModCache.get(token);
                // A changed directory time, or no cached entry yet, triggers a fresh listing.
                if (cachedLastMod != null && lastMod == cachedLastMod.longValue()) {
                    // Use the cached list
                    list = fileListCache.get(token);
                } else {
                    // The dir lastModified has changed or no cached dir list so requery
                    list = file.listFiles(jarZipPckFilter);

                    // Update the caches
                    fileListLastModCache.put(token, lastMod);
                    fileListCache.put(token, list);
                }

                // listFiles returns null for an unreadable directory, which then contributes
                // nothing.
                for (int i = 0; list != null && i < list.length; i++) {
                    classpath.append(list[i].getAbsolutePath());
                    classpath.append(File.pathSeparatorChar);
                }
            } else {
                classpath.append(token);
                classpath.append(File.pathSeparatorChar);
            }
        }

        return getDataFromExtendedClassPath(classpath.toString(), fileName);
    }

    private byte[] getTypeFromExtendedClassPath(String xClassPath, String typeName) {
        String fileName = typeName.replace('.', '/') + ".class";
        return getDataFromExtendedClassPath(xClassPath, fileName);
    }

    protected byte[] getDataFromExtendedClassPath(String xClassPath, String fileName) {
        byte[] typeData = null;
        StringTokenizer st = new StringTokenizer(xClassPath, "" + File.pathSeparatorChar);
        // The loop stops at the first entry that yields data, so earlier path entries shadow later
        // ones.
        while (st.hasMoreTokens() && typeData == null) {
            String filePath = st.nextToken();
            File file = new File(filePath, fileName);
            lastModCache.put(file, file.lastModified());

            // An archive entry is opened and searched for fileName inside it; any other entry is
            // treated as a directory with fileName as a relative path.
            if (filePath.endsWith(".pck") || filePath.endsWith(".zip") || filePath.endsWith(".jar")) {
                file = new File(filePath);
                if (file.exists()) {
                    typeData = getDataFromZipFile(file, fileName);
                }
            } else if (file.exists()) {
                typeData = getDataFromLocalFile(file);
            }
        }
        return typeData;
    }

    private byte[] getDataFromLocalFile(File file) {
        byte[] typeData = null;
        DataInputStream bis = null;

        try {
            // The buffer is sized from the file length and filled in one read; any IOException
            // yields null, which callers treat as not found.
            typeData = new byte[(int) file.length()];
            bis = new DataInputStream(new FileInputStream(file));
            bis.readFully(typeData);
        } catch (IOException e) {
            typeData = null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
        }

        return typeData;
    }


    private byte[] getDataFromZipFile(File file, String fileName) {
        byte[] typeData = null;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(fileName);
            if (entry != null) {
                // The entry stream is not closed on its own; closing the ZipFile in finally also
                // closes it.
                DataInputStream bis = new DataInputStream(zipFile.getInputStream(entry));
                // The entry's uncompressed size sizes the buffer; if the stream ends early,
                // readFully throws an IOException and the method returns null.
                int dataSize = (int) entry.getSize();
                typeData = new byte[dataSize];
                bis.readFully(typeData);
            }

        } catch (IOException e) {
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }

        return typeData;
    }

    public InputStream getResourceStream(String name) throws Exception {
        // The second lookup over the plain path reaches loose files inside directories, which the
        // expanded search replaces with their archives; icons come last.
        byte[] typeData = getDataFromExtendedClassPathExt(name);
        if (typeData == null) typeData = getDataFromExtendedClassPath(extraClassPath, name);
        if (typeData == null) return getIconStream(name);
        else return new ByteArrayInputStream(typeData);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] typeData = null;
        // Uses the same lookup as loadClass, so classes and resources come from the same places.
        if (searchForJars) {
            typeData = getDataFromExtendedClassPathExt(name);
        } else {
            typeData = getDataFromExtendedClassPath(extraClassPath, name);
        }

        if (typeData == null) {
            if (parent != null) return parent.getResourceAsStream(name);
            return super.getResourceAsStream(name);
        } else {
            return new ByteArrayInputStream(typeData);
        }
    }

    /**
     * Flush all cached data.
     */
    void reset() {
        classcache.clear();
        fileCache.clear();
        fileListCache.clear();
        fileListLastModCache.clear();
        lastModCache.clear();
    }

    @Override
    public URL getResource(String name) {
        // Does not consult the extra path; only getResourceAsStream and getResourceStream do.
        return super.getResource(name);
    }

    /**
     * Resources by name, kept across reset. A failed load stores null, so the next request tries
     * again.
     */
    HashMap<String, byte[]> iconCache = new HashMap<String, byte[]>();

    /**
     * Passes on exceptions from loading; a missing resource gives null.
     */
    public InputStream getIconStream(String iconName) throws Exception {
        // getIconBytes checks the cache again, so this first check only saves a call.
        byte[] data = iconCache.get(iconName);
        if (data == null) {
            try {
                data = getIconBytes(iconName);
            } catch (Exception e) {
                throw e;
            }
        }
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public byte[] getIconBytes(String iconName) throws Exception {
        byte[] data = iconCache.get(iconName);

        if (data == null) {
            try {
                // Icon image has not been cached yet - load it as a resource.
                data = loadBinary(iconName);
                iconCache.put(iconName, data);
            } catch (Exception e) {
                throw e;
            }
        }

        return data;
    }

    public String loadScript(String scr) throws IOException {
        try {
            // A missing resource makes getResourceAsStream return null, and readAllBytes then
            // throws NullPointerException. The catch turns that into a retry with the lower-cased
            // name; a second failure propagates to the caller.
            DataInputStream in = new DataInputStream(this.getResourceAsStream(scr));
            byte[] buffer = in.readAllBytes();
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            DataInputStream in = new DataInputStream(this.getResourceAsStream(scr.toLowerCase()));
            byte[] buffer = in.readAllBytes();
            return new String(buffer, "UTF-8");
        }
    }

    public static String getComponentName(String className) {
        // Keeps the text from the first dot on, dot included: a.b.C gives .b.C. A name without a
        // dot throws, because indexOf returns -1.
        return className.substring(className.indexOf('.'));
    }

    /**
     * Only an IOException, or a resource not found, triggers the lower-cased retry.
     */
    public byte[] loadBinary(String resource) {
        try {
            DataInputStream in = new DataInputStream(this.getResourceAsStream(resource));
            return in.readAllBytes();
        } catch (IOException | NullPointerException e) {
            try {
                DataInputStream in = new DataInputStream(this.getResourceAsStream(resource.toLowerCase()));
                return in.readAllBytes();
            } catch (IOException | NullPointerException e1) {
                // Neither the given name nor its lower-cased form could be read.
                return null;
            }

        }
    }
}
