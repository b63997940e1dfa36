// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** A column of the analysis data: key, caption and type (QingFieldType number). */
public class Field {
    private String key;
    private LocaleString name;
    private int fieldType;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }
    public int getFieldType() { return fieldType; }
    public void setFieldType(int fieldType) { this.fieldType = fieldType; }
}
