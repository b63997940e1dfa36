// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private BillOperationStatus billStatus;
    private String billTypeId;

    public void setPkId(Object pk) { this.pkId = pk; }
    public Object getPkId() { return pkId; }
    public void setStatus(OperationStatus s) { this.status = s; }
    public OperationStatus getStatus() { return status; }
    public void setBillStatus(BillOperationStatus s) { this.billStatus = s; }
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) return billStatus;
        return pkId == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT;
    }
    public void setBillTypeId(String id) { this.billTypeId = id; }
    /**
     * Both permission setters drop their value in this stub, while the platform keeps it on the
     * show parameter.
     */
    public void setPermissionEntityId(String e) { }
    public void setPermissionItemId(String itemId) { }
}
