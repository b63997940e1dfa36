// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** Value conversions shared by the properties, DynamicObject getters and QFilter (stand-in internal). */
public final class PropUtil {
    private PropUtil() {
    }

    public static boolean isInteger(String s) {
        return s != null && s.matches("-?\\d+");
    }

    public static boolean isNumber(String s) {
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObject.Ref) {
            return toLong(((DynamicObject.Ref) v).id);
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = str(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = str(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = str(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = str(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                if (s.length() == p.length()) {
                    return new SimpleDateFormat(p).parse(s);
                }
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    /** Text of a value (LocaleString -> its locale value, Character -> String). */
    public static String str(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    /** Normalised id: Long for numbers and digit strings; null for null, 0 and blank. */
    public static Object normId(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return normId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObject.Ref) {
            return normId(((DynamicObject.Ref) v).id);
        }
        if (v instanceof Number) {
            long l = ((Number) v).longValue();
            return l == 0L ? null : (Object) l;
        }
        String s = str(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        if (isInteger(s)) {
            long l = Long.parseLong(s);
            return l == 0L ? null : (Object) l;
        }
        return s;
    }
}
