// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

/** The columns of the analysis data, in order. */
public class QingMeta {
    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field f) { columns.add(f); }
    public List<Field> getColumns() { return columns; }
}
