// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.report.events;

/** Header switches of one report column: may the user filter / sort it. */
public class SortAndFilterEvent {
    private final String column;
    private boolean filter;
    private boolean sort;

    public SortAndFilterEvent(String column) { this.column = column; }

    public void setFilter(boolean b) { this.filter = b; }
    public boolean isFilter() { return filter; }
    public void setSort(boolean b) { this.sort = b; }
}
