package dsp.func;

import dsp.script.ComponentModel;

import java.util.Set;

/**
 * Interface required by hierarchy of dsp objects capable of referencing user-defined structs 
 */
public interface StructDependent {
	public ComponentModel findInvokingModel();

	public StructDependent getParent();

	/**
	 *
	 * @return Set of structs required by this (AKA Function) to compile itself.  null if none required
	 */
	public Set<Struct> getRequiredStructs();
}
