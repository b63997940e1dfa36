// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.filter;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** The filter panel of a list ("filtercontainerap"). */
public class FilterContainer extends Control {
    /** Searches with the conditions (maps of "FieldName", "Value", "Compare" lists): they replace the last search. */
    public void commonSearch(Object unused, List<Map<String, List<Object>>> conditions, String entity) {
        ((ListView) getView()).commonSearch(conditions);
    }

    /** The values chosen in the common filter: one collection per column with a value ("FieldName", "Value"). */
    public FilterContainerFilterValues getCachedFilterValues() {
        return new FilterContainerFilterValues(((ListView) getView()).cachedFilterValues());
    }
}
