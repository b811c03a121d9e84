/*
 * Describes the host a processing component runs in: the sample format and timing, the channel
 * counts, listeners for context changes, a file prompt filtered by extension, and a replaceable
 * resource context.
 */
package dsp;

import dsp.res.ResourceContext;

import java.io.File;
import java.util.Set;

public interface DspContext {

	public double getSampleRate();
	
	public int getBufferSize();
	
	public long getSampleTime();
	
	public long getSamplePosition();
	
	public int getNumberOfInputChannels();
	
	public int getNumberOfOutputChannels();
	
	public void addDspContextListener(DspContextListener listener);
	
	public void removeDspContextListener(DspContextListener listener);
	
	public File promptForFile(boolean save, String startDir, Set<String> extensions);
	
	public ResourceContext getResourceContext();
	
	public void setResourceContext(ResourceContext resourceContext);
	
}
