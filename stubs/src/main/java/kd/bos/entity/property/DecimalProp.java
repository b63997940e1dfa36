// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp() {
    }

    public DecimalProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        BigDecimal d = PropUtil.toDecimal(raw);
        return d == null ? BigDecimal.ZERO : d;
    }
}
