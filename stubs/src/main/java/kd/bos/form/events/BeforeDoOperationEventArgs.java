// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) { super(source); }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }

    public ListSelectedRowCollection getListSelectedData() {
        return source instanceof FormOperate ? ((FormOperate) source).getListSelectedData() : new ListSelectedRowCollection();
    }
}
