// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    /** A text field reads "" until it is set. */
    public TextProp() {
        propertyType = String.class;
        defaultValue = "";
    }

    public TextProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        return PropUtil.str(raw);
    }
}
