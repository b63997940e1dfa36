// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public FilterCondition() {
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> rows) {
        this.filterRow = rows == null ? new ArrayList<>() : rows;
    }

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }
}
