// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {
    private final FilterKeyValueCollections otherFilterValues;

    public FilterContainerFilterValues(FilterKeyValueCollections other) { this.otherFilterValues = other; }

    public FilterKeyValueCollections getOtherFilterValues() { return otherFilterValues; }
}
