// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.operate;

/** An operation of a form: its key from the schema. */
public abstract class AbstractOperate {
    private String operateKey;

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String key) { this.operateKey = key; }
}
