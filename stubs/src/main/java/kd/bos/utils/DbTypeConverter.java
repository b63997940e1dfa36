// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

/** Converts a value to the Java type of a column of the given java.sql.Types code. */
public class DbTypeConverter {
    private DbTypeConverter() {
    }

    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return value instanceof Long ? value : Long.valueOf(s);
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Integer ? value : Integer.valueOf(s);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return value instanceof BigDecimal ? value : new BigDecimal(s);
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.NVARCHAR:
                case Types.NCHAR:
                case Types.LONGVARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
