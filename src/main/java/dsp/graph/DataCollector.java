/*
 * Accepts float values that a caller pushes to it one at a time.
 */
package dsp.graph;

public interface DataCollector {
	void push(float value);
}
