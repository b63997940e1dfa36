// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** The filter container's columns, before the list first reads its rows. */
public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> common, List<FilterColumn> scheme) {
        this.commonFilterColumns = common;
        this.schemeFilterColumns = scheme;
    }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
    public List<FilterColumn> getSchemeFilterColumns() { return schemeFilterColumns; }
}
