// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValueCollection {
    private List<FilterKeyValue> filterKeyValues = new ArrayList<>();

    public List<FilterKeyValue> getFilterKeyValues() {
        return filterKeyValues;
    }

    public void add(String key, Object value) {
        filterKeyValues.add(new FilterKeyValue(key, value));
    }
}
