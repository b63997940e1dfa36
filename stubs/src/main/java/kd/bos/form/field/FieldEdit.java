// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** A field's edit control; the field key is the control key. */
public class FieldEdit extends Control {
    private String entryKey;

    /**
     * This stub drops the key; the platform keeps the field key.
     */
    public void setFieldKey(String k) { }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }
    public String getEntryKey() { return entryKey; }
}
