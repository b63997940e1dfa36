// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp() {
    }

    public IntegerProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        // 空值保持为空, 以便区分未填写的整数
        return PropUtil.toInteger(raw);
    }
}
