// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

/** Base of list plug-ins: the list hooks with empty bodies and the list's selected rows. */
public class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs args) { }
    public void setFilter(SetFilterEvent e) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
    public void billListHyperLinkClick(HyperLinkClickArgs e) { }

    public ListSelectedRowCollection getSelectedRows() { return ((ListView) getView()).getSelectedRows(); }
}
