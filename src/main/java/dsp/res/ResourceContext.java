package dsp.res;

import dsp.DspContext;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Maps a resource to its location for each execution stage and produces the runtime copy of its
 * source.
 */
public interface ResourceContext {

	public static enum ExecutionStage {
		Design, Run, Export, Test
	}

	/**
	 * 
	 * @return supported execution stages
	 */
	public EnumSet<ExecutionStage> getSupportedStages();

	/**
	 * convenience method
	 * @return whether the given execution stage is supported
	 */
	public boolean supportsStage(ExecutionStage stage);

	/**
	 * 
	 * @return whether the given export type is supported
	 */
	public boolean supportsExport(String extension);

	/**
	 * May be null until setCurrentStage is called; the stage-less transform overloads pass it on
	 * as is.
	 */
	public ExecutionStage currentStage();

	public void setCurrentStage(ExecutionStage stage);

	public void setRuntimeTarget(String continuousRunTargetFolder);

	public void setExportTarget(String exportTargetFoler);

	public void setTestTarget(String testTargetFolder);

	/**
	 * 
	 * @param stage the requested stage of operation, usually currentStage()
	 * @param ptr   the resource requested
	 * @return the applicable location of the resource
	 * @throws ResourceException
	 *             if the location cannot be resolved for the stage
	 */
	public String resolve(ExecutionStage stage, Resource ptr) throws ResourceException;

	/**
	 * transforms resource source and converts it to target form in runtime target
	 * folder
	 */
	public void transform(ExecutionStage stage, Resource ptr) throws ResourceException, IOException;

	/**
	 * Uses currentStage() and a DSP context whose sample rate guides audio conversion.
	 */
	public void transform(Resource ptr, DspContext dsp) throws ResourceException, IOException;

	public void transform(ExecutionStage stage, Resource ptr, DspContext dsp) throws ResourceException, IOException;

	public void transform(Resource ptr) throws ResourceException, IOException;
}
