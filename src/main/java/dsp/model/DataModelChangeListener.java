/*
 * Callback a DataModel invokes after a design is loaded.
 */
package dsp.model;

public interface DataModelChangeListener {
    public void modelLoaded();
}
