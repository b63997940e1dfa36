// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public abstract class FormOperate extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(ListSelectedRowCollection rows) { this.listSelectedData = rows; }
}
