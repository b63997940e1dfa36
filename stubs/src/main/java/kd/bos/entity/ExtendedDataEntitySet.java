// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Extended data entities grouped by entity number. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> entities) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> l = byKey.get(entityKey);
        return l == null ? new ExtendedDataEntity[0] : l.toArray(new ExtendedDataEntity[0]);
    }
}
