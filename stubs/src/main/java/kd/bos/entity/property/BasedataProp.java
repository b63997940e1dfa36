// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.datastore.MemoryStore;

/** Base data reference: value is the referenced object; an id is looked up in the store (null when absent). */
public class BasedataProp extends DynamicProperty {
    protected String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        this();
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object raw) {
        if (raw == null || raw instanceof DynamicObject || raw instanceof DynamicObject.Ref) {
            return raw;
        }
        Object id = PropUtil.normId(raw);
        if (id == null || !MemoryStore.exists(baseEntityId, id)) {
            return null;
        }
        return new DynamicObject.Ref(baseEntityId, id);
    }
}
