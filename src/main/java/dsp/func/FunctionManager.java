/*
 * Holds the ordered set of FunctionSources and answers lookups across them. A local directory
 * source for the functions home is added when the class loads. Single lookups ask each source in
 * insertion order and return the first non-null result, or null when none has it. Listings merge
 * every source's results into insertion-ordered sets. The string forms parse "tribe:name" or
 * "tribe:name:version" before delegating.
 */
package dsp.func;

import dsp.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class FunctionManager {
	private static Set<FunctionSource> sources = new LinkedHashSet<>();

	static{
		File funcFolder = dsp.System.getFunctionsHome();

		sources.add(new LocalDirectoryFunctionSource(funcFolder));
	}
	public static void addSource(FunctionSource fs){
		sources.add(fs);
	}

	public static void removeSource(FunctionSource fs) {
		sources.remove(fs);
	}

	public static Function getFunction(String tribe, String name) throws Exception {
		for(FunctionSource fs: sources){
			Function f = null;
			// Here a source that throws is logged and skipped, so a later source can still supply
			// the function. The versioned lookup below lets the exception propagate instead.
			try{
				f = fs.getFunction(tribe, name);
			}catch(Exception e){
				Logger.logToFile(e, "Source " + fs.getHome() + " does not have function " + tribe + ":" + name);
			}
			if(f != null)
				return f;
		}
		return null;
	}

	public static Set<Integer> getVersions(String tribe, String name) {
		Set<Integer> all = new LinkedHashSet<>();
		for(FunctionSource fs: sources){
			// Only function versions are gathered; struct versions are not included.
			all.addAll(fs.getFunctionVersions(tribe, name));
		}
		return all;
	}

	public static Function getFunction(String tribe, String name, int version) throws Exception {
		for(FunctionSource fs: sources){
			Function f = fs.getFunction(tribe, name, version);
			if(f != null)
				return f;
		}
		return null;
	}

	public static Struct getStruct(String tribe, String name) throws Exception {
		for(FunctionSource fs: sources){
			Struct s = fs.getStruct(tribe, name);
			if(s != null)
				return s;
		}
		return null;
	}

	public static Struct getStruct(String tribe, String name, int version) throws Exception {
		for(FunctionSource fs: sources){
			Struct s = fs.getStruct(tribe, name, version);
			if(s != null)
				return s;
		}
		return null;
	}

	public static Set<String> getTribes() {
		Set<String> all = new LinkedHashSet<>();
		for(FunctionSource fs: sources){
			all.addAll(fs.getTribes());
		}
		return all;
	}

	public static Set<Function> getFunctions(String tribe) throws IOException {
		Set<Function> all = new LinkedHashSet<>();
		for(FunctionSource fs: sources){
			all.addAll(fs.getFunctions(tribe));
		}
		return all;
	}

	public static Set<Struct> getStructs(String tribe) {
		Set<Struct> all = new LinkedHashSet<>();
		for (FunctionSource fs : sources) {
			all.addAll(fs.getStructs(tribe));
		}
		return all;
	}

	public static Struct getStruct(String structDecl) throws Exception {
		// For "geo:Point:2" this gives tribe geo, name Point and version 2. "geo:Point" takes the
		// latest version, and "geo" alone or four parts throws.
		String[] split = structDecl.split(":");
		if(split.length<2 || split.length>3)
			throw new RuntimeException("Invalid structure declaration [" + structDecl + "]");
		String tribe = split[0];
		String name = split[1];
		if(split.length == 2) //there is no version
			return getStruct(tribe, name);
		int version = 0;
		try {
			// A non-numeric third part, as in "geo:Point:v2", becomes a RuntimeException naming
			// that part.
			version = Integer.parseInt(split[2]);
		}catch(Exception e){
			throw new RuntimeException("Version could not be parsed from [" + split[2] + "] while declaring struct.");
		}
		return getStruct(tribe, name, version);
	}

	public static Function getFunction(String funcName) throws Exception {
		String[] split = funcName.split(":");
		if (split.length < 2 || split.length > 3)
			throw new RuntimeException("Invalid function declaration [" + funcName + "]");
		String tribe = split[0];
		String name = split[1];
		// Parses the same way as getStruct(String), then delegates to the function lookups.
		if (split.length == 2) //there is no version
			return getFunction(tribe, name);
		int version = 0;
		try {
			version = Integer.parseInt(split[2]);
		} catch (Exception e) {
			throw new RuntimeException("Version could not be parsed from [" + split[2] + "] while declaring function.");
		}
		return getFunction(tribe, name, version);
	}
}
