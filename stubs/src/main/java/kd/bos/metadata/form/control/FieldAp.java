// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** Layout of a field: width, caption, colour, lock statuses and the field itself. */
public class FieldAp extends ControlAp {
    private LocaleString width;
    private String backColor;
    private String lock;
    private boolean fireUpdEvt;
    private TextField field;

    public FieldAp() { }

    public void setWidth(LocaleString width) { this.width = width; }
    public void setBackColor(String c) { this.backColor = c; }
    public void setLock(String statuses) { this.lock = statuses; }
    public void setFireUpdEvt(boolean b) { this.fireUpdEvt = b; }
    public void setField(TextField f) { this.field = f; }
    public TextField getField() { return field; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (width != null) m.put("width", width.getLocaleValue());
        m.put("backcolor", backColor);
        m.put("lock", lock);
        m.put("fireupdevt", fireUpdEvt);
        if (field != null) m.put("field", field.createEditor());
        return m;
    }
}
