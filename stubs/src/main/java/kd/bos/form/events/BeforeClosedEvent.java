// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object source) { super(source); }

    public boolean isCancel() { return cancel; }
}
