/*
 * Contract for a model that can be saved to text or streams, restored from them, and that notifies
 * listeners after loading.
 */
package dsp.model;

import java.io.InputStream;
import java.io.OutputStream;

public interface DataModel {
    public String backupToString() throws Exception;

    public void backupToStream(OutputStream os) throws Exception;

    public void restoreFromString(String backup) throws Exception;

    public void restoreFromStream(InputStream is) throws Exception;

    public void addChangeListener(DataModelChangeListener l);

    public void removeChangeListener(DataModelChangeListener l);
}
