// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.operate;

/** An operation of a form: its key and type from the schema. */
public abstract class AbstractOperate {
    private String operateKey;
    private String operateType;
    private String entityId;

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String key) { this.operateKey = key; }
    public void setOperateType(String t) { this.operateType = t; }
    public void setEntityId(String e) { this.entityId = e; }
}
