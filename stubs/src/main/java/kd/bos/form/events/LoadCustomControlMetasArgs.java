// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** Source is the FormShowParameter; plug-ins add {"id": containerKey, "items": [...]} maps. */
public class LoadCustomControlMetasArgs extends EventObject {
    private final List<Map<String, Object>> items;

    public LoadCustomControlMetasArgs(Object source, List<Map<String, Object>> items) {
        super(source);
        this.items = items;
    }

    public List<Map<String, Object>> getItems() { return items; }
}
