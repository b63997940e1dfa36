// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

/** Multi-language text; the value is an OrmLocaleValue (never null). */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object convert(Object raw) {
        return new OrmLocaleValue(PropUtil.str(raw));
    }

    /** A plain query row carries the text as a String; the field always holds an OrmLocaleValue. */
    @Override
    public void setValueFast(kd.bos.dataentity.entity.DynamicObject obj, Object v) {
        super.setValueFast(obj, v instanceof OrmLocaleValue ? v : convert(v));
    }
}
