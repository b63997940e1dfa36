// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() { return items; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp ap : items) list.add(ap.createControl());
        m.put("items", list);
        return m;
    }
}
