/*
 * Sets and gets an export label and returns a separate hierarchy form of it.
 */
package dsp.graph;

public interface Exportable {
	void setExportLabel(String label);

	String getExportLabel();

	String getExportLabelHierarchy();
}
