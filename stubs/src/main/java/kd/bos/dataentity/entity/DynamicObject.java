// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.PropUtil;
import kd.bos.orm.datastore.MemoryStore;

/**
 * A data object: values per property name. Base-data values are the referenced objects; objects loaded from the store
 * keep a {@link Ref} until first read, then the referenced object is loaded.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty) {
                values.put(p.getName(), ((DynamicProperty) p).createDefault(this));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty p = type.getProperty("id");
        return p == null ? values.get("id") : get(p);
    }

    /** A property of the type, or a dotted path through base data that get(path) reads ("org.name"). */
    public boolean containsProperty(String key) {
        int dot = key.indexOf('.');
        DynamicProperty head = dot > 0 ? type.getProperty(key.substring(0, dot)) : null;
        if (head instanceof ItemClassProp) {
            String entity = getString(((ItemClassProp) head).getTypeField());
            return EntityMetadataCache.exists(entity) && hasPath(EntityMetadataCache.getDataEntityType(entity), key.substring(dot + 1));
        }
        return hasPath(type, key);
    }

    private static boolean hasPath(DynamicObjectType t, String key) {
        if (t.getProperty(key) != null) {
            return true;
        }
        int dot = key.indexOf('.');
        DynamicProperty head = dot > 0 ? t.getProperty(key.substring(0, dot)) : null;
        if (!(head instanceof BasedataProp) || !EntityMetadataCache.exists(((BasedataProp) head).getBaseEntityId())) {
            return false;
        }
        return hasPath(EntityMetadataCache.getDataEntityType(((BasedataProp) head).getBaseEntityId()), key.substring(dot + 1));
    }

    public Object get(IDataEntityProperty prop) {
        if (!(prop instanceof DynamicProperty)) {
            return get(prop.getName());
        }
        DynamicProperty p = (DynamicProperty) prop;
        String n = p.getName();
        if (!values.containsKey(n)) {
            Object v = p.createDefault(this);
            values.put(n, v);
            return v;
        }
        Object v = values.get(n);
        if (v instanceof Ref) {
            v = ((Ref) v).resolve();
            values.put(n, v);
        }
        return v;
    }

    /** A property, "&lt;basedata&gt;_id" (0 when empty), or a dotted path through references ("risk.id", "billtype.number"). */
    public Object get(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return get(p);
        }
        if (key.endsWith("_id")) {
            DynamicProperty bp = type.getProperty(key.substring(0, key.length() - 3));
            if (bp instanceof BasedataProp) {
                return refId(bp.getName());
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) head;
                head = c.isEmpty() ? null : c.get(0);
                if (head != null && c instanceof MulBasedataDynamicObjectCollection && !((DynamicObject) head).pathStartsWithProperty(rest)) {
                    head = ((DynamicObject) head).get("fbasedataid");
                }
            }
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
        }
        throw new IllegalArgumentException("No property '" + key + "' in " + type.getName());
    }

    private boolean pathStartsWithProperty(String path) {
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        return type.getProperty(head) != null
                || (head.endsWith("_id") && type.getProperty(head.substring(0, head.length() - 3)) != null);
    }

    private Object refId(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return PropUtil.normId(((DynamicObject) v).getPkValue());
        }
        return 0L; // empty base data: its id reads 0, as on the platform
    }

    public void set(IDataEntityProperty prop, Object value) {
        if (!(prop instanceof DynamicProperty)) {
            set(prop.getName(), value);
            return;
        }
        DynamicProperty dp = (DynamicProperty) prop;
        // a field that declares a default reads it when set to null
        Object raw = value == null ? dp.getDefaultValue() : value;
        Object v = dp instanceof ItemClassProp ? ((ItemClassProp) dp).convert(this, raw) : dp.convert(raw);
        values.put(prop.getName(), v);
    }

    /** Sets a property (converted by it), "&lt;basedata&gt;_id" (an id) or a dotted path into a referenced object. */
    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            set(p, value);
            return;
        }
        if (key.endsWith("_id")) {
            DynamicProperty bp = type.getProperty(key.substring(0, key.length() - 3));
            if (bp instanceof BasedataProp) {
                set(bp, value);
                return;
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(key.substring(dot + 1), value);
                return;
            }
            if (head == null) {
                return;
            }
        }
        throw new IllegalArgumentException("No property '" + key + "' in " + type.getName());
    }

    public String getString(String key) {
        return PropUtil.str(get(key));
    }

    public long getLong(String key) {
        Long l = PropUtil.toLong(get(key));
        return l == null ? 0L : l;
    }

    public int getInt(String key) {
        Integer i = PropUtil.toInteger(get(key));
        return i == null ? 0 : i;
    }

    public BigDecimal getBigDecimal(String key) {
        return PropUtil.toDecimal(get(key));
    }

    public Date getDate(String key) {
        return PropUtil.toDate(get(key));
    }

    public boolean getBoolean(String key) {
        Boolean b = PropUtil.toBoolean(get(key));
        return b != null && b;
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    // ---- internal (store, copies) ----

    /** Stored value without resolving references (may be a {@link Ref}). */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    /** Stores a value as is (no conversion). */
    public void setRawValue(String name, Object v) {
        values.put(name, v);
    }

    public List<String> getRawKeys() {
        return new ArrayList<>(values.keySet());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object v = e.getValue();
            sb.append(e.getKey()).append('=');
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                sb.append(d.type.getName()).append('#').append(d.values.get("id"));
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }

    /** Reference to a stored object by entity and id; resolved from the store on first read. */
    public static final class Ref {
        public final String entity;
        public final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public DynamicObject resolve() {
            return MemoryStore.load(entity, id);
        }

        @Override
        public String toString() {
            return entity + "#" + id;
        }
    }
}
