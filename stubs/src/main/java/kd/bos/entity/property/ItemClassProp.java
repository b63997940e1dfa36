// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

/** Item class field: base data of the entity that the owner's item class type field names (schema "ref"). */
public class ItemClassProp extends BasedataProp {
    private final String typeField;

    public ItemClassProp(String name, String typeField) {
        this.name = name;
        this.typeField = typeField;
    }

    public String getTypeField() {
        return typeField;
    }

    /** An id is looked up in the entity the owner's type field holds (null when absent). */
    public Object convert(DynamicObject owner, Object raw) {
        if (raw == null || raw instanceof DynamicObject || raw instanceof DynamicObject.Ref) {
            return raw;
        }
        String entity = owner.getString(typeField);
        Object id = PropUtil.normId(raw);
        return id == null || !MemoryStore.exists(entity, id) ? null : new DynamicObject.Ref(entity, id);
    }
}
