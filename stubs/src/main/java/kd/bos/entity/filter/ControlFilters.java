// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Filter values a list was opened with, per field name (values are String ids). */
public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** Values of the field, or null when the list has no filter on it. */
    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
