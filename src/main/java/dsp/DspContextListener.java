/*
 * Callback that receives the DspContext whose state changed.
 */
package dsp;

public interface DspContextListener {

	public void contextChange(DspContext ctx);
	
}
