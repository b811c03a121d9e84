/*
 * Maps a resource to its location for each execution stage and produces its runtime form. Text
 * stays inline, raw files are copied, and audio is decoded and rewritten as a raw sample file in
 * the runtime target folder. The stage target folders, current stage, supported stages and exports
 * are plain mutable settings. The targets must be set before file resources are resolved, and
 * transform records both the runtime location and the runtime size on the resource.
 */
package dsp.res;

import dsp.DspContext;
import dsp.runtime.buffer;
import dsp.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class ResourceContextBase implements ResourceContext {
	String designTarget, runtimeTarget, exportTarget, testTarget;

	public ExecutionStage getCurrentStage() {
		return currentStage;
	}

	ExecutionStage currentStage;
	/**
	 * All stages are supported by default, while an export is supported only once it is added
	 * through addSupportedExport.
	 */
	EnumSet<ExecutionStage> supportedStages = EnumSet.allOf(ExecutionStage.class);
	protected Set<String> supportedExports = new HashSet<String>();

	protected ResourceContextBase() {

	}

	@Override
	public String resolve(ExecutionStage stage, Resource resource) throws ResourceException {
		if (resource == null)
			return null;
		switch (stage) {
		case Design:
			return computeLocation(resource, designTarget);

		case Export:
			return computeLocation(resource, exportTarget);

		case Run:
			return computeLocation(resource, runtimeTarget);

		case Test:
			return computeLocation(resource, testTarget);

		default:
			throw new ResourceException("Unknown stage: " + stage);
		}
	}

	/**
	 * Also writes the chosen location into the resource's runtime version. For a String resource
	 * that location is the text itself, and a "class:" location stays unchanged. Otherwise it is
	 * the source file name inside the target folder, with ".raw" added for audio, so
	 * "snd/kick.wav" with target "out" becomes the absolute path of out/kick.wav.raw with forward
	 * slashes.
	 */
	protected String computeLocation(Resource resource, String target) {
		String suffix = "";
		switch (resource.getType()) {
		case String:
			resource.setRuntimeVersion(resource.getDesignLocation());
			return resource.getRuntimeVersion();

		case Audio:
			suffix = ".raw";
			break;

		case RawFile:
			break;
		}

		if (resource.getDesignLocation().startsWith("class:")) {
			resource.setRuntimeVersion(resource.getDesignLocation());
			return resource.getDesignLocation();
		} else {
			File f = new File(resource.getDesignLocation());
			// A null target folder makes the File constructor throw NullPointerException.
			File tgtFolder = new File(target);
			File targetFile = new File(tgtFolder, f.getName() + suffix);
			resource.setRuntimeVersion(targetFile.getAbsolutePath().replace('\\', '/'));
			return resource.getRuntimeVersion();
		}
	}

	@Override
	public void transform(ExecutionStage stage, Resource resource) throws ResourceException, IOException {
		transform(stage, resource, null);
	}

	@Override
	public void transform(Resource resource, DspContext dspCtx) throws ResourceException, IOException {
		// Uses the current stage, which is null until setCurrentStage is called.
		transform(currentStage, resource, dspCtx);

	}

	@Override
	public void transform(ExecutionStage stage, Resource resource, DspContext dspCtx)
			throws ResourceException, IOException {
		// The runtime location is always resolved against the runtime target, whatever stage is
		// passed.
		resource.setRuntimeVersion(resolve(ExecutionStage.Run, resource));
		// -1 means there is no context sample rate, so the audio reader keeps the source file's
		// rate.
		int targetSampleRate = -1;

		if (dspCtx != null)
			targetSampleRate = (int) dspCtx.getSampleRate();

		if (resource.getType() == Resource.ResourceType.String) {
			resource.setRuntimeSize(resource.getDesignLocation().length());
			return;
		} else if (resource.getType() == Resource.ResourceType.RawFile) {
			Util.copyFile(resource.getDesignLocation(), resource.getRuntimeVersion());
		} else if (resource.getType() == Resource.ResourceType.Audio) {
			if (resource.getDesignLocation().startsWith("class:")) {
				// Class-loaded audio is read in place, so no file is written and the runtime size
				// is left as it was.
				return;
			} else {
				buffer buff = ResourceManager.readResourceSourceAudio(resource.getDesignLocation(), targetSampleRate);
				ResourceManager.writeResourceTarget(buff, new File(resource.getRuntimeVersion()));
			}
		}
		// The size is the written file's length; a raw audio file holds a 12-byte header plus 4
		// bytes per sample, so 1000 samples give 4012 bytes.
		resource.setRuntimeSize((int) new File(resource.getRuntimeVersion()).length());
	}

	@Override
	public void setCurrentStage(ExecutionStage stage) {
		currentStage = stage;
	}

	public void addSupportedExport(String export) {
		supportedExports.add(export);
	}

	@Override
	public EnumSet<ExecutionStage> getSupportedStages() {
		return supportedStages;
	}

	public void setSupportedStages(EnumSet<ExecutionStage> supportedStages) {
		this.supportedStages = supportedStages;
	}

	@Override
	public boolean supportsStage(ExecutionStage stage) {
		return supportedStages.contains(stage);
	}

	@Override
	public ExecutionStage currentStage() {
		return currentStage;
	}

	@Override
	public boolean supportsExport(String exportType) {
		return supportedExports.contains(exportType);
	}

	public String getDesignTarget() {
		return designTarget;
	}

	public void setDesignTarget(String designTarget) {
		this.designTarget = designTarget;
	}

	public String getRuntimeTarget() {
		return runtimeTarget;
	}

	@Override
	public void setRuntimeTarget(String runtimeTarget) {
		this.runtimeTarget = runtimeTarget;
	}

	public String getExportTarget() {
		return exportTarget;
	}

	@Override
	public void setExportTarget(String exportTarget) {
		this.exportTarget = exportTarget;
	}

	public String getTestTarget() {
		return testTarget;
	}

	@Override
	public void setTestTarget(String testTarget) {
		this.testTarget = testTarget;
	}

	public Set<String> getSupportedExports() {
		return supportedExports;
	}

	@Override
	public void transform(Resource res) throws ResourceException, IOException {
		transform(currentStage, res);
	}

}
