// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) { this.event = event; }

    public List<FilterColumn> getCommonFilterColumns() { return event.getCommonFilterColumns(); }
    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }
}
