// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter group: its key (e.g. "schemefilter") and its rows. */
public class FilterKeyValueCollections {
    private String filterKey;
    private List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();

    public FilterKeyValueCollections(String filterKey) {
        this.filterKey = filterKey;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public List<FilterKeyValueCollection> getFilterValueCollection() {
        return filterValueCollection;
    }
}
