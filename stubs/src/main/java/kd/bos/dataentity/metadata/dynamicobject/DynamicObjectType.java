// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Type of a DynamicObject: a name and its properties. Entry rows have their own type. */
public class DynamicObjectType implements Cloneable {
    protected String name;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);
    private transient volatile Map<String, DynamicProperty> index;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property (the property's parent becomes this type). */
    public DynamicProperty addProperty(DynamicProperty p) {
        properties.add(p);
        return p;
    }

    /** Property by name, null when absent. */
    public DynamicProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        Map<String, DynamicProperty> idx = index;
        if (idx == null) {
            idx = new HashMap<>();
            for (IDataEntityProperty p : properties) {
                if (p instanceof DynamicProperty) {
                    idx.put(p.getName(), (DynamicProperty) p);
                }
            }
            index = idx;
        }
        DynamicProperty p = idx.get(name);
        if (p == null || !name.equals(p.getName())) {
            // a property may have been renamed after it was indexed
            for (IDataEntityProperty q : properties) {
                if (q instanceof DynamicProperty && name.equals(q.getName())) {
                    return (DynamicProperty) q;
                }
            }
            return null;
        }
        return p;
    }

    /** Rebuilds the name index on the next lookup. */
    public void createPropIndexsNoCache() {
        index = null;
    }

    /** The "id" property, when it is a simple (pk) property. */
    public ISimpleProperty getPrimaryKey() {
        DynamicProperty p = getProperty("id");
        return p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
    }

    /** Deep clone: the properties (and the entry row types) are copied. */
    @Override
    public Object clone() {
        DynamicObjectType c;
        try {
            c = (DynamicObjectType) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        c.index = null;
        c.properties = new DataEntityPropertyCollection(c);
        for (IDataEntityProperty p : properties) {
            c.properties.add(p instanceof DynamicProperty ? ((DynamicProperty) p).copyProperty() : p);
        }
        return c;
    }

    @Override
    public String toString() {
        return name;
    }
}
