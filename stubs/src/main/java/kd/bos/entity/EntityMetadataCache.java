// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.TextProp;

/** Entity types read once from /metadata/&lt;number&gt;.json on the classpath. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = CACHE.get(number);
        if (t != null) {
            return t;
        }
        synchronized (CACHE) {
            t = CACHE.get(number);
            if (t == null) {
                String json = readSchema(number);
                if (json == null) {
                    throw new IllegalStateException("Entity metadata not found: " + number
                            + " (no /metadata/" + number + ".json on the classpath)");
                }
                t = parse(JSON.parseObject(json));
                CACHE.put(number, t);
            }
            return t;
        }
    }

    /** True when the entity has a schema (stand-in internal). */
    public static boolean exists(String number) {
        return number != null && (CACHE.containsKey(number)
                || EntityMetadataCache.class.getResource("/metadata/" + number + ".json") != null);
    }

    /** The entity type restricted to the given properties ("x.y" keeps x; id is always kept). */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> props) {
        MainEntityType sub = (MainEntityType) getDataEntityType(number).clone();
        Set<String> keep = new HashSet<>();
        keep.add("id");
        for (String p : props) {
            keep.add(p);
            int dot = p.indexOf('.');
            if (dot > 0) {
                keep.add(p.substring(0, dot));
            }
            if (p.endsWith("_id")) {
                keep.add(p.substring(0, p.length() - 3));
            }
        }
        List<IDataEntityProperty> remove = new ArrayList<>();
        for (IDataEntityProperty p : sub.getProperties()) {
            if (!keep.contains(p.getName())) {
                remove.add(p);
            }
        }
        sub.getProperties().removeAll(remove);
        sub.createPropIndexsNoCache();
        return sub;
    }

    /** Operations of the entity: maps with keys "key", "type" (and "name"). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : getDataEntityType(number).getOperationTypes().entrySet()) {
            Map<String, Object> m = new HashMap<>();
            m.put("key", e.getKey());
            m.put("type", e.getValue());
            m.put("name", e.getKey());
            list.add(m);
        }
        return list;
    }

    private static String readSchema(String number) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read schema " + number, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /** Builds a type from a schema JSON (stand-in internal; see the contract for the format; "pkType": "text" for text ids). */
    public static MainEntityType parse(JSONObject s) {
        String number = s.getString("number");
        String kind = s.getString("kind") == null ? "bill" : s.getString("kind");
        MainEntityType t = "basedata".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        t.schema = s;
        t.kind = kind;
        t.plugins = strings(s.getJSONArray("plugins"));
        t.listPlugins = strings(s.getJSONArray("listPlugins"));
        String nf = s.getString("numberField");
        t.numberField = nf != null ? nf : "bill".equals(kind) ? "billno" : "basedata".equals(kind) ? "number" : null;
        t.addProperty("text".equals(s.getString("pkType")) ? new TextProp("id") : new PKFieldProp("id"));
        addFields(t, number, s.getJSONObject("fields"));
        JSONObject entries = s.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                DynamicObjectType row = new DynamicObjectType(key);
                row.addProperty(new PKFieldProp("id"));
                row.addProperty(new IntegerProp("seq"));
                addFields(row, number, e == null ? null : e.getJSONObject("fields"));
                t.addProperty(new EntryProp(key, row));
            }
        }
        JSONObject ops = s.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Object o = ops.get(key);
                String type = o instanceof JSONObject ? ((JSONObject) o).getString("type") : String.valueOf(o);
                t.operationTypes.put(key, type == null ? key : type);
            }
        } else {
            for (String op : defaultOperations(kind)) {
                t.operationTypes.put(op, op);
            }
        }
        return t;
    }

    private static String[] defaultOperations(String kind) {
        if ("bill".equals(kind)) {
            return new String[] {"new", "save", "submit", "audit", "unaudit", "delete", "refresh", "close"};
        }
        if ("basedata".equals(kind)) {
            return new String[] {"new", "save", "delete", "enable", "disable", "refresh", "close"};
        }
        return new String[0];
    }

    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                l.add(a.getString(i));
            }
        }
        return l;
    }

    private static void addFields(DynamicObjectType t, String entity, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String type = def instanceof JSONObject ? f.getString("type") : String.valueOf(def);
            DynamicProperty p = createProp(entity, key, type, f);
            if (f.getString("name") != null) {
                p.setDisplayName(new LocaleString(f.getString("name")));
            }
            if (f.containsKey("default")) {
                p.setDefaultValue(p instanceof BasedataProp ? f.get("default") : p.convert(f.get("default")));
            }
            t.addProperty(p);
            if (p instanceof LargeTextProp && t.getProperty(key + "_tag") == null) {
                t.addProperty(new TextProp(key + "_tag"));
            }
        }
    }

    private static DynamicProperty createProp(String entity, String key, String type, JSONObject f) {
        String ref = f.getString("ref");
        switch (type == null ? "text" : type) {
            case "text":
                return new TextProp(key);
            case "largetext":
                return new LargeTextProp(key);
            case "mltext":
                return new MuliLangTextProp(key);
            case "int":
            case "integer":
                return new IntegerProp(key);
            case "long":
                return new LongProp(key);
            case "decimal":
                return new DecimalProp(key);
            case "date":
                return new DateProp(key);
            case "datetime":
                return new DateTimeProp(key);
            case "bool":
            case "boolean":
                return new BooleanProp(key);
            case "combo":
            case "mulcombo": {
                ComboProp c = "combo".equals(type) ? new ComboProp(key) : new MulComboProp(key);
                JSONObject items = f.getJSONObject("items");
                Map<String, String> m = new LinkedHashMap<>();
                if (items != null) {
                    for (String k : items.keySet()) {
                        m.put(k, items.getString(k));
                    }
                }
                c.setItems(m);
                return c;
            }
            case "basedata":
                return new BasedataProp(key, need(entity, key, ref));
            case "org":
                return new BasedataProp(key, ref == null ? "bos_org" : ref);
            case "user":
                return new BasedataProp(key, ref == null ? "bos_user" : ref);
            case "group":
                return new GroupProp(key, need(entity, key, ref));
            case "mulbasedata":
                return new MulBasedataProp(key, need(entity, key, ref));
            case "parent":
                return new ParentBasedataProp(key, ref == null ? entity : ref);
            case "itemclasstype":
                return new ItemClassTypeProp(key);
            default:
                throw new IllegalArgumentException("Unknown field type '" + type + "' of " + entity + "." + key);
        }
    }

    private static String need(String entity, String key, String ref) {
        if (ref == null) {
            throw new IllegalArgumentException("Field " + entity + "." + key + " needs a \"ref\"");
        }
        return ref;
    }
}
