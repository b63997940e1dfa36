// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.PropUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in internal: the query engine of the service helpers over MemoryStore.
 * Selects "path [as alias]" columns; an entry or multi-base-data path expands to one row per row (left join);
 * a base-data value becomes its id; localized text becomes its String.
 */
public final class StoreQuery {
    private StoreQuery() {
    }

    /** Stored objects of the entity matching all filters (null entries skipped), sorted by orderBy ("f [asc|desc], ..."). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        // The stub scans every stored object of the entity and tests the filters in Java, not in a
        // database query as the platform does.
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : MemoryStore.all(entity)) {
            if (QFilter.testAll(filters, o)) {
                out.add(o);
            }
        }
        sort(out, orderBy);
        return out;
    }

    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        // Sorting is done in memory here: only a field path and an optional asc or desc per
        // comma-separated part are read, and the platform would send order by to the database.
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            final String path = w[0];
            final boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                int r = compareValues(comparable(walk(a, path)), comparable(walk(b, path)));
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            list.sort(cmp);
        }
    }

    /** Parsed select list: column name -> source path. */
    public static LinkedHashMap<String, String> parseSelect(String fields) {
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        if (fields == null) {
            return cols;
        }
        for (String item : fields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] w = s.split("(?i)\\s+as\\s+");
            cols.put(w.length > 1 ? w[1].trim() : s, w[0].trim());
        }
        return cols;
    }

    /** Projects objects to plain rows (column values in select order), filtered per expanded row, at most top rows (top <= 0: all). */
    public static List<Object[]> project(List<DynamicObject> objects, LinkedHashMap<String, String> cols, QFilter[] filters, int top) {
        List<String> paths = new ArrayList<>(cols.values());
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            // expansion keys: first segments that are collections (entries, multi base data)
            List<String> keys = new ArrayList<>();
            for (String p : paths) {
                String k = head(p);
                if (!keys.contains(k) && o.containsProperty(k) && o.get(k) instanceof DynamicObjectCollection) {
                    keys.add(k);
                }
            }
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            contexts.add(new LinkedHashMap<String, DynamicObject>());
            for (String k : keys) {
                DynamicObjectCollection c = (DynamicObjectCollection) o.get(k);
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : contexts) {
                    if (c.isEmpty()) {
                        Map<String, DynamicObject> n = new LinkedHashMap<>(ctx);
                        n.put(k, null);
                        next.add(n);
                    }
                    for (DynamicObject r : c) {
                        Map<String, DynamicObject> n = new LinkedHashMap<>(ctx);
                        n.put(k, r);
                        next.add(n);
                    }
                }
                contexts = next;
            }
            for (Map<String, DynamicObject> ctx : contexts) {
                if (!keys.isEmpty() && !QFilter.testAll(filters, f -> testLeaf(f, o, ctx))) {
                    continue;
                }
                Object[] v = new Object[paths.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = plain(value(o, ctx, paths.get(i)));
                }
                rows.add(v);
                if (top > 0 && rows.size() >= top) {
                    return rows;
                }
            }
        }
        return rows;
    }

    /** A plain-row type whose properties are the column names. */
    public static DynamicObjectType plainType(String entity, Iterable<String> columns) {
        DynamicObjectType t = new DynamicObjectType(entity);
        for (String c : columns) {
            t.addProperty(new DynamicProperty(c));
        }
        return t;
    }

    public static DynamicObjectCollection toCollection(String entity, List<String> columns, List<Object[]> rows) {
        DynamicObjectType t = plainType(entity, columns);
        DynamicObjectCollection c = new DynamicObjectCollection(t, null);
        for (Object[] r : rows) {
            DynamicObject d = new DynamicObject(t);
            for (int i = 0; i < r.length; i++) {
                d.setRawValue(columns.get(i), r[i]);
            }
            c.add(d);
        }
        return c;
    }

    public static DataSet toDataSet(List<String> columns, List<Object[]> rows) {
        return new MemDataSet(columns.toArray(new String[0]), rows);
    }

    // ---- values ----

    private static String head(String path) {
        int dot = path.indexOf('.');
        return dot > 0 ? path.substring(0, dot) : path;
    }

    private static Object value(DynamicObject o, Map<String, DynamicObject> ctx, String path) {
        String h = head(path);
        if (ctx.containsKey(h)) {
            DynamicObject row = ctx.get(h);
            if (row == null) {
                return null;
            }
            String rest = path.length() > h.length() ? path.substring(h.length() + 1) : null;
            boolean mul = o.get(h) instanceof MulBasedataDynamicObjectCollection;
            if (mul && (rest == null || "id".equals(rest))) {
                return row.get("fbasedataid_id");
            }
            if (rest == null) {
                return row.getPkValue();
            }
            if (mul && !row.containsProperty(head(rest)) && !rest.startsWith("fbasedataid_id")) {
                return walk(row.get("fbasedataid"), rest);
            }
            return walk(row, rest);
        }
        return walk(o, path);
    }

    /** Null-safe walk of a path: properties, "x_id", references; a collection yields its first row. */
    public static Object walk(Object cur, String path) {
        if (cur == null) {
            return null;
        }
        if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) cur;
            if (c.isEmpty()) {
                return null;
            }
            DynamicObject first = c.get(0);
            if (c instanceof MulBasedataDynamicObjectCollection && !first.containsProperty(head(path))) {
                return walk(first.get("fbasedataid"), path);
            }
            return walk(first, path);
        }
        if (!(cur instanceof DynamicObject)) {
            return null;
        }
        DynamicObject d = (DynamicObject) cur;
        if (d.getDynamicObjectType().getProperty(path) != null) {
            return d.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return d.get(path); // "x_id" or an unknown name (throws)
        }
        Object next = d.get(path.substring(0, dot));
        if (next == null && "id".equals(path.substring(dot + 1))
                && d.getDynamicObjectType().getProperty(path.substring(0, dot)) instanceof BasedataProp) {
            return 0L; // an empty base data's id reads 0, as "x_id" does
        }
        return walk(next, path.substring(dot + 1));
    }

    /** Plain value of a column: base data -> id, localized text -> String, collections -> ids joined. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return PropUtil.normId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObject.Ref) {
            return PropUtil.normId(v);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                Object id = r.containsProperty("fbasedataid") ? r.get("fbasedataid_id") : r.getPkValue();
                sb.append(sb.length() == 0 ? "" : ",").append(id);
            }
            return sb.toString();
        }
        return v;
    }

    // ---- row-level filtering of expanded rows ----

    private static boolean testLeaf(QFilter f, DynamicObject o, Map<String, DynamicObject> ctx) {
        QFilter leaf = new QFilter(f.getProperty(), f.getCP(), f.getValue());
        String p = f.getProperty();
        if (p != null) {
            String h = head(p);
            if (ctx.containsKey(h) && ctx.get(h) != null && p.length() > h.length()) {
                DynamicObject row = ctx.get(h);
                String rest = p.substring(h.length() + 1);
                boolean mul = o.get(h) instanceof MulBasedataDynamicObjectCollection;
                DynamicObject target = row;
                if (mul && !rest.startsWith("fbasedataid")) {
                    target = (DynamicObject) row.get("fbasedataid");
                    if (target == null) {
                        return new QFilter("id", f.getCP(), f.getValue()).test(emptyRow());
                    }
                }
                return new QFilter(rest, f.getCP(), f.getValue()).test(target);
            }
        }
        return leaf.test(o);
    }

    private static DynamicObject emptyRow() {
        DynamicObjectType t = new DynamicObjectType("empty");
        t.addProperty(new DynamicProperty("id"));
        return new DynamicObject(t);
    }

    // ---- comparison for order by ----

    private static Object comparable(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            return PropUtil.toDecimal(v);
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && PropUtil.isNumber(((String) v).trim())) {
            return new BigDecimal(((String) v).trim());
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
