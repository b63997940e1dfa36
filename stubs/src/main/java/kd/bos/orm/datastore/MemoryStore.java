// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.orm.datastore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PropUtil;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * The in-memory database: per entity, saved objects by id. Thread-safe; keeps deep copies in which base-data
 * references are ids; every read returns a fresh copy whose references load on first read.
 */
public final class MemoryStore {
    /** Bill numbering hook (entity, object) -> number; set by the code-rule service. Null -> "&lt;ENTITY&gt;-000001". */
    public static volatile BiFunction<String, DynamicObject, String> numberer;

    private static final Object LOCK = new Object();
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    private MemoryStore() {
    }

    /** Saves (insert or update) the object: assigns ids, renumbers entry seq, fills a missing bill number. */
    public static DynamicObject save(DynamicObject o) {
        String entity = o.getDynamicObjectType().getName();
        assignIds(o);
        fillNumber(entity, o);
        DynamicObjectType st = storeType(entity, o.getDynamicObjectType());
        Object key = PropUtil.normId(o.getPkValue());
        synchronized (LOCK) {
            // values the object does not carry (partial types) keep their stored state
            LinkedHashMap<Object, DynamicObject> m = DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            DynamicObject old = m.get(key);
            DynamicObject copy = old == null ? copy(o, st) : copy(old, st);
            if (old != null) {
                for (String k : o.getRawKeys()) {
                    copy.setRawValue(k, copyValue(o.getRawValue(k), st.getProperty(k)));
                }
            }
            m.put(key, copy);
        }
        return o;
    }

    public static DynamicObject load(String entity, Object id) {
        DynamicObject d = stored(entity, id);
        return d == null ? null : copy(d, d.getDynamicObjectType());
    }

    /** Loads into another type (e.g. a sub type of the entity); values of absent properties are kept but hidden. */
    public static DynamicObject load(String entity, Object id, DynamicObjectType asType) {
        DynamicObject d = stored(entity, id);
        return d == null ? null : copy(d, asType);
    }

    public static boolean exists(String entity, Object id) {
        return stored(entity, id) != null;
    }

    /** Fresh copies of all saved objects of the entity, in first-save order. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> snapshot;
        synchronized (LOCK) {
            LinkedHashMap<Object, DynamicObject> m = DATA.get(entity);
            snapshot = m == null ? new ArrayList<DynamicObject>() : new ArrayList<>(m.values());
        }
        List<DynamicObject> out = new ArrayList<>(snapshot.size());
        for (DynamicObject d : snapshot) {
            out.add(copy(d, d.getDynamicObjectType()));
        }
        return out;
    }

    public static boolean delete(String entity, Object id) {
        synchronized (LOCK) {
            LinkedHashMap<Object, DynamicObject> m = DATA.get(entity);
            return m != null && m.remove(PropUtil.normId(id)) != null;
        }
    }

    /** Empties the store (tests). */
    public static void clear() {
        synchronized (LOCK) {
            DATA.clear();
            SEQUENCES.clear();
        }
    }

    private static DynamicObject stored(String entity, Object id) {
        Object key = PropUtil.normId(id);
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            LinkedHashMap<Object, DynamicObject> m = DATA.get(entity);
            return m == null ? null : m.get(key);
        }
    }

    private static DynamicObjectType storeType(String entity, DynamicObjectType given) {
        if (given instanceof MainEntityType && EntityMetadataCache.exists(entity)) {
            return EntityMetadataCache.getDataEntityType(entity);
        }
        return given;
    }

    private static void assignIds(DynamicObject o) {
        if (o.containsProperty("id")) {
            Object id = PropUtil.normId(o.getPkValue());
            if (id == null) {
                o.set("id", DBServiceHelper.genGlobalLongId());
            } else if (id instanceof Long) {
                DBServiceHelper.observeId((Long) id);
            }
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.containsProperty("seq")) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }

    private static void fillNumber(String entity, DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        if (!(t instanceof MainEntityType) || !"bill".equals(((MainEntityType) t).getKind())) {
            return;
        }
        String field = ((MainEntityType) t).getNumberField();
        if (field == null || !o.containsProperty(field)) {
            return;
        }
        String cur = o.getString(field);
        if (cur != null && !cur.trim().isEmpty()) {
            return;
        }
        BiFunction<String, DynamicObject, String> f = numberer;
        String number = f == null ? null : f.apply(entity, o);
        if (number == null || number.isEmpty()) {
            int n;
            synchronized (LOCK) {
                n = SEQUENCES.merge(entity, 1, Integer::sum);
            }
            number = String.format("%s-%06d", entity.toUpperCase(), n);
        }
        o.set(field, number);
    }

    /** Deep copy into the target type; base data become references (by id), collections are copied row by row. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType target) {
        DynamicObject d = new DynamicObject(target);
        for (String k : src.getRawKeys()) {
            DynamicProperty tp = target.getProperty(k);
            d.setRawValue(k, copyValue(src.getRawValue(k), tp));
        }
        return d;
    }

    private static Object copyValue(Object v, DynamicProperty tp) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String ref = tp instanceof BasedataProp ? ((BasedataProp) tp).getBaseEntityId() : o.getDynamicObjectType().getName();
            Object id = PropUtil.normId(o.getPkValue());
            if (id != null) {
                return new DynamicObject.Ref(ref, id);
            }
            return tp instanceof BasedataProp ? null : copy(o, o.getDynamicObjectType());
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            DynamicObjectType itemType = tp instanceof EntryProp ? ((EntryProp) tp)._collectionItemPropertyType
                    : tp instanceof MulBasedataProp ? ((MulBasedataProp) tp)._collectionItemPropertyType
                    : c.getDynamicObjectType();
            DynamicObjectCollection n = c instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(itemType, null) : new DynamicObjectCollection(itemType, null);
            for (DynamicObject row : c) {
                n.add(copy(row, itemType == null ? row.getDynamicObjectType() : itemType));
            }
            return n;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof OrmLocaleValue) {
            return new OrmLocaleValue(((LocaleString) v).getLocaleValue());
        }
        if (v instanceof LocaleString) {
            return new LocaleString(((LocaleString) v).getLocaleValue());
        }
        return v;
    }
}
