// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Entry: value is a DynamicObjectCollection of rows of the item type (rows have id and seq). */
public class EntryProp extends DynamicProperty {
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        this();
        this.name = name;
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return new DynamicObjectCollection(_collectionItemPropertyType, owner);
    }

    @Override
    public Object convert(Object raw) {
        DynamicObjectCollection c = new DynamicObjectCollection(_collectionItemPropertyType, null);
        if (raw instanceof Collection) {
            for (Object o : (Collection<?>) raw) {
                c.add((DynamicObject) o);
            }
        }
        return c;
    }

    @Override
    public DynamicProperty copyProperty() {
        EntryProp p = (EntryProp) clone();
        if (_collectionItemPropertyType != null) {
            p._collectionItemPropertyType = (DynamicObjectType) _collectionItemPropertyType.clone();
        }
        return p;
    }
}
