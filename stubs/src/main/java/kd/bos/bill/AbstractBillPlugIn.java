// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterLoadData(EventObject e) { }
    public void afterCopyData(EventObject e) { }
    public void getEntityType(GetEntityTypeEventArgs e) { }
}
