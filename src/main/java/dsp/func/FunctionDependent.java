/*
 * Lets a dependent report the functions it needs directly and the full transitive set.
 */
package dsp.func;

import java.util.Set;

public interface FunctionDependent extends StructDependent {
	Set<Function> getRequiredFunctions();
	Set<Function> resolveDependencies();
}
