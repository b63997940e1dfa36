// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Value of a multi base data field: rows with "fbasedataid" (object) and "fbasedataid_id" (id). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
