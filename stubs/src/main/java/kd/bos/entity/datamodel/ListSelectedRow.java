// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private long mainOrgId;
    private String billStatus;
    private String billNo;

    public ListSelectedRow(Object pk) { this.primaryKeyValue = pk; }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public long getMainOrgId() { return mainOrgId; }
    public void setMainOrgId(long id) { this.mainOrgId = id; }
    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String s) { this.billStatus = s; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String no) { this.billNo = no; }
}
