// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry (or plain query rows); rows of an entry get a 1-based seq. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection() {
    }

    /** The parent is not kept (nothing reads it). */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** Creates a row of the item type, appends it and sets its seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    private void adopt(DynamicObject row, int index) {
        if (row != null && row.containsProperty("seq")) {
            Object seq = row.getRawValue("seq");
            if (seq == null || (seq instanceof Number && ((Number) seq).intValue() == 0)) {
                row.setRawValue("seq", index + 1);
            }
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size());
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            add(r);
        }
        return !rows.isEmpty();
    }
}
