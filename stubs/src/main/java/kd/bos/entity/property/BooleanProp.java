// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp() {
        defaultValue = Boolean.FALSE;
    }

    public BooleanProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        Boolean b = PropUtil.toBoolean(raw);
        return b == null ? Boolean.FALSE : b;
    }
}
