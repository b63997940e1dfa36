// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Loads whole objects (fresh copies) from the store; "fields" arguments are accepted and ignored (all fields load). */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The object, or null when it does not exist. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : MemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** First match or null. */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> l = StoreQuery.find(entity, filters, null);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return StoreQuery.find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** Objects of the pks (missing ones skipped), loaded as the given type (main or sub type). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        String entity = type.getName();
        boolean main = EntityMetadataCache.exists(entity) && EntityMetadataCache.getDataEntityType(entity) == type;
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = pk == null ? null : main ? MemoryStore.load(entity, pk) : MemoryStore.load(entity, pk, type);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** pk -> object, in the order of pks (missing ones skipped). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = loadSingle(pk, entity);
                if (o != null) {
                    m.put(o.getPkValue(), o);
                }
            }
        }
        return m;
    }

    /** Matching objects by pk (filters may be null). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    /** Matching objects by pk, in orderBy order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : StoreQuery.find(entity, filters, orderBy)) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }

    /** A new empty object of the entity (defaults set, collections ready, not saved). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
