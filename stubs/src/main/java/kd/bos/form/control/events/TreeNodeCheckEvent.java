// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    public TreeNodeCheckEvent(Object source) { super(source); }
}
