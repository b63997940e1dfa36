// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp() {
        propertyType = Long.class;
    }

    public LongProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        Long l = PropUtil.toLong(raw);
        return l == null ? Long.valueOf(0L) : l;
    }
}
