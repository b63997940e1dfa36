// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

/** One key of a filter panel value; the value is usually a fastjson JSONArray. */
public class FilterKeyValue {
    private String key;
    private Object value;

    public FilterKeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
