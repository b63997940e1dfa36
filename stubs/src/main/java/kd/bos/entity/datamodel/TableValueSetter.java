// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of values for batchCreateNewEntryRow; values match the fields by position. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a column; values given here fill the rows from the top, by position. */
    public void addField(String field, Object... vals) {
        fields.add(field);
        if (vals == null) return;
        int col = fields.size() - 1;
        for (int i = 0; i < vals.length; i++) {
            while (rows.size() <= i) rows.add(new Object[0]);
            Object[] r = rows.get(i);
            if (r.length <= col) r = Arrays.copyOf(r, col + 1);
            r[col] = vals[i];
            rows.set(i, r);
        }
    }

    public void addRow(Object... values) { rows.add(values == null ? new Object[0] : values); }

    public List<String> getFields() { return fields; }
    public int getCount() { return rows.size(); }

    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        Object[] r = rows.get(row);
        return col < 0 || col >= r.length ? null : r[col];
    }
}
