// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** Raised when a filter panel is built: its columns, for plug-ins to adjust. */
public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) { this.commonFilterColumns = commonFilterColumns; }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
}
