// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** Design-time description of a control; createControl gives its runtime metadata map. */
public class ControlAp {
    protected String id;
    protected String key;
    protected LocaleString name;

    public void setId(String id) { this.id = id; }
    public void setKey(String key) { this.key = key; }
    public String getKey() { return key; }
    public void setName(LocaleString name) { this.name = name; }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id != null ? id : key);
        m.put("key", key);
        if (name != null) m.put("name", name.getLocaleValue());
        return m;
    }
}
