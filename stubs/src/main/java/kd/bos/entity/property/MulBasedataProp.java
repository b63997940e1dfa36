// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Multi base data: value is a MulBasedataDynamicObjectCollection; set() accepts ids (array, collection, "1,2"),
 * base data objects or rows of another multi base data value.
 */
public class MulBasedataProp extends DynamicProperty {
    protected String baseEntityId;
    public DynamicObjectType _collectionItemPropertyType;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId) {
        this();
        this.name = name;
        this.baseEntityId = baseEntityId;
        DynamicObjectType t = new DynamicObjectType(name);
        t.addProperty(new PKFieldProp("pkid"));
        t.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        this._collectionItemPropertyType = t;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(_collectionItemPropertyType, owner);
    }

    @Override
    public Object convert(Object raw) {
        MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(_collectionItemPropertyType, null);
        if (raw == null) {
            return c;
        }
        Collection<?> items;
        if (raw instanceof Collection) {
            items = (Collection<?>) raw;
        } else if (raw instanceof Object[]) {
            items = Arrays.asList((Object[]) raw);
        } else if (raw instanceof String && ((String) raw).contains(",")) {
            items = Arrays.asList(((String) raw).split(","));
        } else {
            items = Collections.singletonList(raw);
        }
        for (Object e : items) {
            Object ref = e;
            if (e instanceof DynamicObject && ((DynamicObject) e).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) e).getRawValue("fbasedataid");
            }
            DynamicObject row = new DynamicObject(_collectionItemPropertyType);
            row.set("fbasedataid", ref);
            if (row.getRawValue("fbasedataid") != null) {
                c.add(row);
            }
        }
        return c;
    }

    @Override
    public DynamicProperty copyProperty() {
        MulBasedataProp p = (MulBasedataProp) clone();
        if (_collectionItemPropertyType != null) {
            p._collectionItemPropertyType = (DynamicObjectType) _collectionItemPropertyType.clone();
        }
        return p;
    }
}
