// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** In-memory DataSet over a list of value arrays. */
public class MemDataSet implements DataSet {
    private final String[] fields;
    private final List<Row> rows = new ArrayList<>();
    private int pos;
    private boolean closed;

    public MemDataSet(String[] fields, List<Object[]> values) {
        this.fields = fields.clone();
        for (Object[] v : values) {
            rows.add(new Row(this.fields, v));
        }
    }

    @Override
    public String[] getFieldNames() {
        return fields.clone();
    }

    @Override
    public boolean hasNext() {
        return !closed && pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(pos++);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public void close() {
        closed = true;
    }
}
