// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() { return key; }
    public void setControl(Control c) { this.control = c; }
    public Control getControl() { return control; }
}
