// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp() {
    }

    public TextProp(String name) {
        this();
        this.name = name;
    }

    /** A text field reads "" until it is set, and when set to null. */
    @Override
    public Object convert(Object raw) {
        String s = PropUtil.str(raw);
        return s == null ? "" : s;
    }
}
