// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A column of a list's filter panel: its field and its values (the defaults until the user changes them). */
public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }
    public List<Object> getDefaultValues() { return defaultValues; }
    public void setDefaultValues(List<Object> vals) { this.defaultValues = vals == null ? new ArrayList<>() : vals; }
    public void setDefaultValues(Object... vals) { this.defaultValues = new ArrayList<>(Arrays.asList(vals)); }
    public void setDefaultValue(String v) { setDefaultValues(new Object[] { v }); }
}
