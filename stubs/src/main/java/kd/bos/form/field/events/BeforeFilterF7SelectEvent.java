// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Raised before an F7 of a filter panel opens (field name as "dutyorg.id"). */
public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }
    public void addCustomQFilter(QFilter f) { customQFilters.add(f); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
