// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.filter;

/** A column of a filter panel. */
public class FilterColumn {
    private final String fieldName;
    private String defaultValue;

    public FilterColumn(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }
    public void setDefaultValue(String v) { this.defaultValue = v; }
    public String getDefaultValue() { return defaultValue; }
}
