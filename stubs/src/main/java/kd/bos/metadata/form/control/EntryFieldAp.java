// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

/** Layout of a field in an entry grid; builds the field's runtime edit control. */
public class EntryFieldAp extends FieldAp {
    public EntryFieldAp() { }

    /** The edit of the field: a text field gives a TextEdit keyed by the field key. */
    public Control buildRuntimeControl() {
        TextEdit edit = new TextEdit();
        String k = getField() != null && getField().getKey() != null ? getField().getKey() : getKey();
        edit.setKey(k);
        edit.setFieldKey(k);
        return edit;
    }
}
