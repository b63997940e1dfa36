// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a DynamicObjectType. Subclasses (kd.bos.entity.property.*) normalise values in convert(). */
public class DynamicProperty implements IDataEntityProperty, Cloneable {
    protected String name;
    protected transient DynamicObjectType parent;
    protected LocaleString displayName;
    protected Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        if (parent != null) {
            parent.createPropIndexsNoCache();
        }
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Normalises a value for this property (identity here). */
    public Object convert(Object raw) {
        return raw;
    }

    /** Value a new object starts with. */
    public Object createDefault(DynamicObject owner) {
        return convert(defaultValue);
    }

    /** Raw write, no conversion. */
    public void setValueFast(DynamicObject obj, Object v) {
        obj.setRawValue(name, v);
    }

    /** Copy used when a type is cloned (entry props also copy their row type). */
    public DynamicProperty copyProperty() {
        return (DynamicProperty) clone();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
