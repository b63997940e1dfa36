// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PropUtil;

/**
 * A condition "property cp value" with and/or-ed followers, evaluated left to right: a.and(b).or(c) = (a and b) or c.
 * Evaluated against objects by {@link #test(DynamicObject)}.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"and"|"or", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Followers as {"and"|"or", QFilter} pairs (stand-in internal). */
    public List<Object[]> getNests() {
        return Collections.unmodifiableList(nests);
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    private static final Pattern TERM = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|not\\s+in\\b|in\\b|not\\s+like\\b|like\\b|is\\s+not\\s+null\\b|is\\s+null\\b)\\s*(.*?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    /** Parses "a >= ? and b = 'x' or c in (?)" ('?' takes the next parameter). */
    public static QFilter of(String expr, Object... params) {
        String[] parts = expr.split("(?i)\\s+(and|or)\\s+");
        Matcher ops = Pattern.compile("(?i)\\s+(and|or)\\s+").matcher(expr);
        int pi = 0;
        QFilter result = null;
        for (String part : parts) {
            String p = part.trim();
            while (p.startsWith("(") && p.endsWith(")")) {
                p = p.substring(1, p.length() - 1).trim();
            }
            Matcher m = TERM.matcher(p);
            if (!m.matches()) {
                throw new IllegalArgumentException("Cannot parse filter: " + expr);
            }
            String cp = m.group(2);
            String raw = m.group(3);
            Object v = null;
            if (raw.equals("?") || raw.equals("(?)")) {
                v = params[pi++];
            } else if (!raw.isEmpty()) {
                v = literal(raw);
            }
            QFilter f = new QFilter(m.group(1), cp, v);
            if (result == null) {
                result = f;
            } else {
                ops.find();
                if ("or".equalsIgnoreCase(ops.group(1))) {
                    result.or(f);
                } else {
                    result.and(f);
                }
            }
        }
        return result;
    }

    private static Object literal(String raw) {
        String s = raw.trim();
        if (s.startsWith("(") && s.endsWith(")")) {
            List<Object> l = new ArrayList<>();
            for (String e : s.substring(1, s.length() - 1).split(",")) {
                l.add(literal(e));
            }
            return l;
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        if (PropUtil.isInteger(s)) {
            return Long.valueOf(s);
        }
        if (PropUtil.isNumber(s)) {
            return new BigDecimal(s);
        }
        return s;
    }

    // ---- serialisation (JSON) ----

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return fromJson(JSON.parseObject(s));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", encode(value));
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            JSONObject j = new JSONObject();
            j.put("op", n[0]);
            j.put("f", ((QFilter) n[1]).toJson());
            ns.add(j);
        }
        o.put("nests", ns);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), decode(o.get("v")));
        JSONArray ns = o.getJSONArray("nests");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject j = ns.getJSONObject(i);
                QFilter g = fromJson(j.getJSONObject("f"));
                if ("or".equals(j.getString("op"))) {
                    f.or(g);
                } else {
                    f.and(g);
                }
            }
        }
        return f;
    }

    private static Object encode(Object v) {
        JSONObject o = new JSONObject();
        if (v == null) {
            o.put("t", "null");
        } else if (v instanceof Collection || v instanceof Object[] || v instanceof long[] || v instanceof int[]) {
            JSONArray a = new JSONArray();
            for (Object e : values(v)) {
                a.add(encode(e));
            }
            o.put("t", v instanceof java.util.Set ? "set" : "list");
            o.put("v", a);
        } else if (v instanceof Long) {
            o.put("t", "L");
            o.put("v", v.toString());
        } else if (v instanceof Integer) {
            o.put("t", "I");
            o.put("v", v.toString());
        } else if (v instanceof BigDecimal) {
            o.put("t", "D");
            o.put("v", ((BigDecimal) v).toPlainString());
        } else if (v instanceof Date) {
            o.put("t", "T");
            o.put("v", String.valueOf(((Date) v).getTime()));
        } else if (v instanceof Boolean) {
            o.put("t", "B");
            o.put("v", v.toString());
        } else if (v instanceof DynamicObject) {
            return encode(PropUtil.normId(v));
        } else {
            o.put("t", "S");
            o.put("v", PropUtil.str(v));
        }
        return o;
    }

    private static Object decode(Object e) {
        if (!(e instanceof JSONObject)) {
            return e;
        }
        JSONObject o = (JSONObject) e;
        String t = o.getString("t");
        String v = o.getString("v");
        switch (t) {
            case "null":
                return null;
            case "list":
            case "set": {
                JSONArray a = o.getJSONArray("v");
                Collection<Object> c = "set".equals(t) ? new java.util.LinkedHashSet<>() : new ArrayList<>();
                for (int i = 0; i < a.size(); i++) {
                    c.add(decode(a.get(i)));
                }
                return c;
            }
            case "L":
                return Long.valueOf(v);
            case "I":
                return Integer.valueOf(v);
            case "D":
                return new BigDecimal(v);
            case "T":
                return new Date(Long.parseLong(v));
            case "B":
                return Boolean.valueOf(v);
            default:
                return v;
        }
    }

    // ---- evaluation ----

    /** True when the object satisfies this filter and its followers. */
    public boolean test(DynamicObject obj) {
        return test(f -> f.testSelf(obj));
    }

    /** Stand-in internal: this filter and its followers, each single condition decided by leaf. */
    public boolean test(Predicate<QFilter> leaf) {
        boolean r = leaf.test(this);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            r = "or".equals(n[0]) ? (r || f.test(leaf)) : (r && f.test(leaf));
        }
        return r;
    }

    /** True when every filter (null entries skipped) holds. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        return testAll(filters, f -> f.testSelf(obj));
    }

    /** Stand-in internal: as testAll(filters, obj), each single condition decided by leaf. */
    public static boolean testAll(QFilter[] filters, Predicate<QFilter> leaf) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(leaf)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        if (property == null || property.isEmpty()) {
            return true;
        }
        List<Object> vals = new ArrayList<>();
        if (PropUtil.isNumber(property) || property.startsWith("'")) {
            vals.add(literal(property)); // constant conditions such as 1 = 1
        } else {
            resolve(obj, property, vals);
        }
        switch (cp) {
            case "!=":
            case "<>":
                return !anyMatch(vals, "=");
            case "not in":
                return !anyMatch(vals, "in");
            case "not like":
                return !anyMatch(vals, "like");
            case "is not null":
                return !anyMatch(vals, "is null");
            default:
                return anyMatch(vals, cp);
        }
    }

    private boolean anyMatch(List<Object> vals, String op) {
        for (Object v : vals) {
            if (match(norm(v), op)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v, String op) {
        switch (op) {
            case "is null":
                return v == null;
            case "=":
                return eq(v, norm(value));
            case "in":
                for (Object e : values(value)) {
                    if (eq(v, norm(e))) {
                        return true;
                    }
                }
                return false;
            case "like":
                return v != null && value != null && likeRegex(PropUtil.str(value)).matcher(PropUtil.str(v)).matches();
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Integer c = compare(v, norm(value));
                if (c == null) {
                    return false;
                }
                return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            }
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
    }

    private static Collection<?> values(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) v) {
                l.add(x);
            }
            return l;
        }
        if (v instanceof int[]) {
            List<Object> l = new ArrayList<>();
            for (int x : (int[]) v) {
                l.add(x);
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    private static Pattern likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    /** Comparable form: null for empty; numbers and digit strings as BigDecimal; booleans 1/0; objects by id. */
    static Object norm(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject || v instanceof DynamicObject.Ref) {
            return norm(PropUtil.normId(v));
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return PropUtil.toDecimal(v);
        }
        if (v instanceof Date) {
            return v;
        }
        String s = v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : String.valueOf(v);
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return PropUtil.isNumber(s.trim()) ? new BigDecimal(s.trim()) : s;
    }

    private static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = a instanceof Date ? ((Date) a).getTime() : a instanceof BigDecimal ? ((BigDecimal) a).longValue() : null;
            Long y = b instanceof Date ? ((Date) b).getTime() : b instanceof BigDecimal ? ((BigDecimal) b).longValue() : null;
            if (x == null || y == null) {
                Date dx = x == null ? PropUtil.toDate(a) : new Date(x);
                Date dy = y == null ? PropUtil.toDate(b) : new Date(y);
                return dx.compareTo(dy);
            }
            return x.compareTo(y);
        }
        String sa = a instanceof BigDecimal ? ((BigDecimal) a).toPlainString() : a.toString();
        String sb = b instanceof BigDecimal ? ((BigDecimal) b).toPlainString() : b.toString();
        if (a instanceof BigDecimal && ("true".equalsIgnoreCase(sb) || "false".equalsIgnoreCase(sb))) {
            sb = "true".equalsIgnoreCase(sb) ? "1" : "0";
        } else if (b instanceof BigDecimal && ("true".equalsIgnoreCase(sa) || "false".equalsIgnoreCase(sa))) {
            sa = "true".equalsIgnoreCase(sa) ? "1" : "0";
        }
        return sa.compareTo(sb);
    }

    /** Collects the values at a path; entries and multi base data give one value per row. */
    private static void resolve(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) cur;
            if (c.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : c) {
                Object next = row;
                if (c instanceof MulBasedataDynamicObjectCollection && !startsWithProperty(row, path)) {
                    next = row.get("fbasedataid");
                }
                resolve(next, path, out);
            }
            return;
        }
        if (path == null) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        DynamicObjectType t = d.getDynamicObjectType();
        if (t.getProperty(path) != null) {
            // whole path is a property (also plain rows with columns such as "dutyorg.id")
            resolve(d.get(path), null, out);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        String rest = dot > 0 ? path.substring(dot + 1) : null;
        if (t.getProperty(head) != null) {
            resolve(d.get(head), rest, out);
        } else if (head.endsWith("_id") && t.getProperty(head.substring(0, head.length() - 3)) instanceof BasedataProp) {
            resolve(d.get(head), rest, out);
        } else {
            throw new IllegalArgumentException("No property '" + head + "' in " + t.getName() + " (filter " + path + ")");
        }
    }

    private static boolean startsWithProperty(DynamicObject row, String path) {
        if (path == null) {
            return false;
        }
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        return row.containsProperty(head) && !"id".equals(head)
                || head.equals("fbasedataid_id");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        sb.append(')');
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.toString();
    }
}
