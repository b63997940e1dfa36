// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.filter;

import kd.bos.entity.filter.FilterCondition;

/** A base data column of the filter scheme; its F7 is limited by the condition. */
public class SchemeBaseDataFilterColumn extends FilterColumn {
    private FilterCondition filter;

    public SchemeBaseDataFilterColumn(String fieldName) { super(fieldName); }

    public void setFilter(FilterCondition c) { this.filter = c; }
}
