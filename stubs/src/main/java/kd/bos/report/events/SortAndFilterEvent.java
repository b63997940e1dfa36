// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.report.events;

/** Header switches of one report column: may the user filter / sort it. */
public class SortAndFilterEvent {
    private boolean filter;

    public void setFilter(boolean b) { this.filter = b; }
    public boolean isFilter() { return filter; }
    /**
     * The flag is ignored in this stub, unlike the platform, which keeps it.
     */
    public void setSort(boolean b) { }
}
