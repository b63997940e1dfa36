// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }
}
