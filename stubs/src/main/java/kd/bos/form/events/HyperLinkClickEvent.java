// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private final DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public int getRowIndex() { return rowIndex; }
    public String getFieldName() { return fieldName; }
    public DynamicObject getRowData() { return rowData; }
}
