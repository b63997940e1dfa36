// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp() {
        propertyType = String.class;
    }

    public TextProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        return PropUtil.str(raw);
    }

    /** A text field reads "" until it is set. */
    @Override
    public Object createDefault(kd.bos.dataentity.entity.DynamicObject owner) {
        return convert(defaultValue == null ? "" : defaultValue);
    }
}
