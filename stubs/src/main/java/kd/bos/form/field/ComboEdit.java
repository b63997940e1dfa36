// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) { this.comboItems = items; }
    public List<ComboItem> getComboItems() { return comboItems; }
}
