// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity with extra values (e.g. "ConvertSource" = the source objects of a converted bill). */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int index;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
