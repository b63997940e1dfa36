// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        Date d = PropUtil.toDate(raw);
        return d == null ? null : new Date(d.getTime());
    }
}
