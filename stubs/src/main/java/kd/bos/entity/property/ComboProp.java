// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Combo field: String value, items value -> caption. */
public class ComboProp extends DynamicProperty {
    protected Map<String, String> items = new LinkedHashMap<>();

    public ComboProp() {
    }

    public ComboProp(String name) {
        this();
        this.name = name;
    }

    public void setItems(Map<String, String> items) {
        this.items = items;
    }

    /** Caption of the item with this value ("" when none). */
    public String getItemByName(String value) {
        String caption = value == null ? null : items.get(value);
        return caption == null ? "" : caption;
    }

    @Override
    public Object convert(Object raw) {
        return PropUtil.str(raw);
    }
}
