// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp() {
    }

    public LongProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        // 空值保持为空 (RiskWorkEdit 以 null 判断未关联)
        return PropUtil.toLong(raw);
    }
}
