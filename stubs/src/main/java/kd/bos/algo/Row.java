// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;


/** One row of a DataSet: values by column name or index. */
public class Row {
    private final String[] fields;
    private final Object[] values;

    public Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public int indexOf(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(field)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        return -1;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int i = indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field " + field);
        }
        return values[i];
    }

    public String getString(String field) {
        return str(get(field));
    }

    public String getString(int index) {
        return str(get(index));
    }

    public Long getLong(String field) {
        return toLong(get(field));
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(fields[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
