// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    DynamicObjectType getParent();

    Object clone();
}
