/*
 * A lookup contract for one store of functions and structs, which FunctionManager queries in turn.
 * In the local directory source, the two-argument getters pick the highest version number found in
 * the file names.
 */
package dsp.func;

import java.util.Set;
import java.util.SortedSet;

public interface FunctionSource {
	public Function getFunction(String tribe, String name) throws Exception;

	public Function getFunction(String tribe, String name, int version) throws Exception;

	public Struct getStruct(String tribe, String name) throws Exception;

	public Struct getStruct(String tribe, String name, int version) throws Exception;

	public Set<String> getTribes();

	public Set<Function> getFunctions(String tribe);

	public Set<Struct> getStructs(String tribe);

	public SortedSet<Integer> getFunctionVersions(String tribe, String name);

	public SortedSet<Integer> getStructVersions(final String tribe, final String name);

	public String getHome();
}
