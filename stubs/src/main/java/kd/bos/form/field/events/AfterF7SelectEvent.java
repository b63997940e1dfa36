// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) { super(source); }
}
