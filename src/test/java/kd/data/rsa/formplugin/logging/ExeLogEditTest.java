/*
 * Opens stored execution-log bills in the host and checks their warning grid and its hyperlink.
 * The first test builds a log by running a risk check through CheckData. The second builds a log
 * by hand to show two things: the grid rows follow the events' bill numbers rather than the log's
 * own entry order, and the link opens the event of the row that was clicked.
 */
package kd.data.rsa.formplugin.logging;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.CheckData;
import kd.data.rsa.formplugin.RsaTestBase;

class ExeLogEditTest extends RsaTestBase {

    @Test
    void runLogShowsItsWarningsAndOpensOne() {
        CheckData d = new CheckData(rootOrgId);
        // Running the check writes warnings and execution logs. The org and time-type filters pick
        // org A's log and event for accounting periods.
        d.runByItem();
        DynamicObject log = BusinessDataServiceHelper.load("rsa_exelog", "id", new QFilter[]{new QFilter("org", "=", d.orgA),
                new QFilter("timetype", "=", "bd_period")})[0];
        IFormView v = Host.openBill("rsa_exelog", log.getPkValue(), null);
        IDataModel m = v.getModel();
        assertEquals(1, m.getEntryRowCount("evententry"));
        DynamicObject event = BusinessDataServiceHelper.load("rsa_riskevent", "id, billno",
                new QFilter[]{new QFilter("org", "=", d.orgA), new QFilter("timetype", "=", "bd_period")})[0];
        // Row 0 shows the event's bill number, the item name, the level, the dimension text, the
        // user and the status text.
        assertEquals(asList(event.getString("billno"), "资产负债率检查", "高", "部门:甲公司", "管理员", "未处理"),
                asList(m.getValue("eventbillno", 0), m.getValue("eventname", 0), m.getValue("level", 0),
                        m.getValue("otherdimension", 0), m.getValue("user", 0), m.getValue("status", 0)));
        // Filling the grid when the bill opens must not mark the bill as changed.
        assertFalse(m.getDataChanged());

        Host.hyperLinkClick(v, "evententry", "eventbillno", 0);
        List<FormShowParameter> shown = Host.shownForms(v);
        BillShowParameter p = (BillShowParameter) shown.get(shown.size() - 1);
        // The link opens the event by its primary key, in view status.
        assertEquals(asList("rsa_riskevent", event.getPkValue(), OperationStatus.VIEW), asList(p.getFormId(), p.getPkId(), p.getStatus()));
    }

    @Test
    void eventLinkOpensTheEventOfTheClickedRowWhateverTheLogsRowOrder() {
        // YJ2 is saved first and added to the log first, so the stored entry order is the reverse
        // of the bill-number order.
        long second = save("rsa_riskevent", "billno", "YJ2", "status", "0");
        long first = save("rsa_riskevent", "billno", "YJ1", "status", "0");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rsa_exelog");
        log.getDynamicObjectCollection("entryentity").addNew().set("eventid", second);
        log.getDynamicObjectCollection("entryentity").addNew().set("eventid", first);
        SaveServiceHelper.save(new DynamicObject[]{log});
        IFormView v = Host.openBill("rsa_exelog", log.getPkValue(), null);
        // The grid lists YJ1 first, although it is the log's second entry row.
        assertEquals("YJ1", v.getModel().getValue("eventbillno", 0));

        Host.hyperLinkClick(v, "evententry", "eventbillno", 0);

        // Clicking grid row 0 must open YJ1, which shows the link finds the event from the
        // displayed row, not from the log entry at the same index.
        assertEquals(first, ((BillShowParameter) Host.shownForms(v).get(0)).getPkId());
    }
}
