// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/** A column of the common filter (a drop-down). */
public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) { super(fieldName); }

    public void setComboItems(List<ComboItem> items) { this.comboItems = items; }
    public List<ComboItem> getComboItems() { return comboItems; }
}
