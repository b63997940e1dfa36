// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() { return itemKey; }
}
