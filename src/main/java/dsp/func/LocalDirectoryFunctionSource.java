/*
 * Reads functions and structs from a folder laid out as <home>/<tribe>/<name>.fn or
 * <name>-<version>.fn, with <name>-<version>.str for structs. Versions come only from file names.
 * getSortedVersions lists a tribe folder, keeps the files whose name part matches exactly and
 * parses the number after '-'. Unversioned lookups take the highest version found and load that
 * file. Each file is parsed into a Function or Struct through their constructors.
 */
package dsp.func;

import dsp.util.Logger;
import dsp.util.Util;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class LocalDirectoryFunctionSource implements FunctionSource {
	private final static String STRUCT_FILE_EXTENSION = ".str";
	File funcHome;

	public LocalDirectoryFunctionSource(File funcFolder) {
		this.funcHome = funcFolder;
	}

	public LocalDirectoryFunctionSource(String funcFolder) {
		this(new File(funcFolder));
	}

	public Function getFunction(String tribe, String name) throws Exception {
		return getFunction(tribe, name, getLatestFunctionVersion(tribe, name));
	}

	public Function getFunction(String tribe, String name, int version) throws Exception {
		File tf = new File(funcHome, tribe + "/");
		String fn = name + ".fn";
		// A version of 0 or below, including the -1 used for an unversioned name, maps to
		// "<name>.fn".
		if (version > 0)
			fn = name + "-" + version + ".fn";
		File fnf = new File(tf, fn);
		if (fnf.exists()) {
			return makeFunction(tribe, name, version, fnf);
		}
		return null;
	}

	public Set<String> getTribes() {
		String[] tfs = funcHome.list();
		Set<String> ret = new LinkedHashSet<>();
		// list returns null when funcHome is not a readable directory, which gives an empty set.
		if (tfs == null)
			return ret;

		for (String t : tfs) {
			// Directory entries with characters other than letters, digits and '_' are not treated
			// as tribes.
			if(!Function.isValidName(t))
				continue;
			File d = new File(funcHome, t);
			if (d.exists() && d.isDirectory())
				ret.add(t);
		}

		return ret;
	}

	public Set<Function> getFunctions(String tribe) {
		File tf = new File(funcHome, tribe + "/");
		String[] fs = tf.list();
		if (fs == null)
			return new LinkedHashSet<>();
		Set<Function> ret = new LinkedHashSet<>();
		for (String t : fs) {
			if (t.endsWith(".fn")) {
				String name = extractName(t);
				try {
					// Each .fn file is loaded as the latest version of its name, so dist.fn and
					// dist-2.fn both resolve to dist-2.fn. Load errors are printed and that file
					// is skipped.
					Function f = getFunction(tribe, name);
					if (f != null)
						ret.add(f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public SortedSet<Integer> getSortedVersions(final String extension, final String tribe, final String name){
		SortedSet<Integer> ret = new TreeSet<Integer>();
		File tf = new File(funcHome, tribe + "/");
		if (!tf.exists())
			return ret;
		String[] fs = tf.list();
		for (String t : fs) {
			if (t.startsWith(name) && t.endsWith(extension)) {
				try {
					String tn = extractName(t);
					int version = extractVersion(t);
					// startsWith alone would also accept "distance-1.fn" for the name "dist";
					// comparing the extracted name drops it.
					if (name.equals(tn))
						ret.add(version);
				} catch (Exception e) {
					Logger.log(e, "Malformed function file name " + t);
				}
			}
		}
		return ret;
	}

	private Function makeFunction(String tribe, String name, int version, File fnf) throws Exception {
		String content = Util.loadFile(fnf);
		try {
			return new Function(name, tribe, version, content);
		} catch (Exception e) {
			throw new Exception("While parsing " + fnf, e);
		}
	}

	private Struct makeStruct(String tribe, String name, int version, File fnf) throws Exception {
		String content = Util.loadFile(fnf);
		try {
			return new Struct(name, tribe, version, content);
		} catch (Exception e) {
			throw new Exception("While parsing " + fnf, e);
		}
	}

	private int getLatestFunctionVersion(String tribe, String name) throws NoSuchElementException {
		SortedSet<Integer> versions = getFunctionVersions(tribe, name);
		// Files dist.fn and dist-2.fn give versions {-1, 2}, so 2 is returned. A lone dist.fn
		// gives -1, which getFunction maps back to dist.fn. No matching file at all also gives -1.
		if (versions.size() > 0)
			return versions.last();
		return -1;
	}

	private int getLatestStructVersion(String tribe, String name) throws NoSuchElementException {
		SortedSet<Integer> versions = getStructVersions(tribe, name);
		if (versions.size() > 0)
			return versions.last();
		return -1;
	}

	private String extractName(String t) {
		// The name ends at the first '-' if at least one character comes before it, and otherwise
		// at the first '.'. Both "dist-12.fn" and "dist.fn" give "dist".
		int verIndex = t.indexOf('-');
		int dotIndex = t.indexOf('.');
		if (verIndex > 0)
			dotIndex = verIndex;
		return t.substring(0, dotIndex);
	}

	private int extractVersion(String t) {
		int verIndex = t.indexOf('-');
		if(verIndex == -1)
			return -1;
		int dotIndex = t.indexOf('.');
		// The version is the text between the first '-' and the first '.', so "dist-12.fn" gives
		// 12. Text that is not an integer throws NumberFormatException.
		return Integer.parseInt(t.substring(verIndex + 1, dotIndex));
	}

	@Override
	public Struct getStruct(String tribe, String name) throws Exception {
		try {
			// With no .str file the version is -1, so the lookup looks for "<name>--1.str". Errors
			// are logged and turned into null.
			return getStruct(tribe, name, getLatestStructVersion(tribe, name));
		}catch(Exception e){
			Logger.log(e, "Struct " + tribe + ":" + name + " not read");
			return null;
		}
	}

	@Override
	public Struct getStruct(String tribe, String name, int version) throws Exception {
		File tf = new File(funcHome, tribe + "/");
		// Struct files always carry a version in their name; there is no unversioned struct file
		// form.
		File fnf = new File(tf, name + "-" + version + STRUCT_FILE_EXTENSION);
		if (fnf.exists()) {
			return makeStruct(tribe, name, version, fnf);
		}
		return null;
	}

	@Override
	public Set<Struct> getStructs(String tribe) {
		File tf = new File(funcHome, tribe + "/");
		String[] fs = tf.list();
		if (fs == null)
			return new LinkedHashSet<>();
		Set<Struct> ret = new LinkedHashSet<>();
		for (String t : fs) {
			if (t.endsWith(".str")) {
				String name = extractName(t);
				try {
					Struct f = getStruct(tribe, name);
					if (f != null)
						ret.add(f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	@Override
	public SortedSet<Integer> getFunctionVersions(String tribe, String name) {
		return getSortedVersions(".fn", tribe, name);
	}

	@Override
	public SortedSet<Integer> getStructVersions(String tribe, String name) {
		return getSortedVersions(STRUCT_FILE_EXTENSION, tribe, name);
	}

	public String getHome() {
		return funcHome.toString();
	}
}
