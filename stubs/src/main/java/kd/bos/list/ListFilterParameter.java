// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters a list is opened with. */
public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter f) { qFilters.add(f); }
    public List<QFilter> getQFilters() { return qFilters; }
}
