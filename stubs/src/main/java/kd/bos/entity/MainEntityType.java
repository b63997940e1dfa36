// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** Type of an entity or form, built from its schema (/metadata/&lt;number&gt;.json). */
public class MainEntityType extends DynamicObjectType {
    protected JSONObject schema = new JSONObject();
    protected String kind = "bill";
    protected List<String> plugins = new ArrayList<>();
    protected List<String> listPlugins = new ArrayList<>();
    protected Map<String, String> operationTypes = new LinkedHashMap<>();
    protected String numberField;

    public MainEntityType(String name) {
        super(name);
    }

    public String getKind() {
        return kind;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Operation key -> operation type (schema "operations"; platform defaults by kind when the schema has none). */
    public Map<String, String> getOperationTypes() {
        return operationTypes;
    }

    public String getNumberField() {
        return numberField;
    }

    public JSONObject getSchema() {
        return schema;
    }

    public LocaleString getDisplayName() {
        String n = schema.getString("name");
        return new LocaleString(n == null ? name : n);
    }

    public EntryProp getEntryProp(String entryKey) {
        DynamicProperty p = getProperty(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    public Collection<EntryProp> getEntryProps() {
        List<EntryProp> list = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                list.add((EntryProp) p);
            }
        }
        return list;
    }

    /** A head property, or else a property of an entry's rows (null when absent). */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntryProp e : getEntryProps()) {
            DynamicProperty q = e._collectionItemPropertyType.getProperty(name);
            if (q != null) {
                return q;
            }
        }
        return null;
    }

    @Override
    public Object clone() {
        MainEntityType c = (MainEntityType) super.clone();
        c.plugins = new ArrayList<>(plugins);
        c.listPlugins = new ArrayList<>(listPlugins);
        c.operationTypes = new LinkedHashMap<>(operationTypes);
        return c;
    }
}
