/*
 * Callback interface that is handed the ControlPort whose value changed.
 */
package dsp.graph;

public interface ControlChangeListener {
	public void valueChanged(ControlPort p);
}
