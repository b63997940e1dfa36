// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Filters of a report query: the filter panel's and the column headers'. */
public class FilterInfo {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getHeadFilters() { return headFilters; }
}
