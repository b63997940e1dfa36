// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

public class FilterValue {
    private String id;
    private Object value;

    public FilterValue() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
