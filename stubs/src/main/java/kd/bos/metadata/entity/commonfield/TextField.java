// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** A text field created at run time. */
public class TextField {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString lockedEmptyTip;

    public TextField() { }

    public void setId(String id) { this.id = id; }
    public void setKey(String key) { this.key = key; }
    public String getKey() { return key; }
    public void setName(LocaleString name) { this.name = name; }
    public void setLockedEmptyTip(LocaleString tip) { this.lockedEmptyTip = tip; }

    public Map<String, Object> createEditor() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("key", key);
        m.put("type", "text");
        if (name != null) m.put("name", name.getLocaleValue());
        if (lockedEmptyTip != null) m.put("lockedemptytip", lockedEmptyTip.getLocaleValue());
        return m;
    }
}
