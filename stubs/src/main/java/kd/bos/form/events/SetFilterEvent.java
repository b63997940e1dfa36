// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Fired each time a list reads its rows: the plug-ins add or change its filters. */
public class SetFilterEvent {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    public SetFilterEvent(QFilter mainOrgQFilter) { this.mainOrgQFilter = mainOrgQFilter; }

    public List<QFilter> getQFilters() { return qFilters; }
    public QFilter getMainOrgQFilter() { return mainOrgQFilter; }
    public void setMainOrgQFilter(QFilter f) { this.mainOrgQFilter = f; }
    public void addCustomQFilter(QFilter f) { customQFilters.add(f); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
