/*
 * Exercises the rsa_riskwork list and bill through Host, with data seeded by save and work from
 * RsaTestBase. The list checks cover the org filter and rows narrowed by granted permission, and
 * new bills taking the list's org and clicked group. The bill checks cover the close-event dialog,
 * a submit refused for a linked event, and overdue flags worked out from estimated dates in the
 * local time zone. The rest covers F7 pickers narrowed by department and category, and audit
 * reloading the bill. Each test checks model values, stored values and the messages each view
 * shows.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskWorkTest extends RsaTestBase {
    /**
     * Milliseconds in one day, used to place estimated completion dates whole days before or after
     * the current time.
     */
    private static final long DAY = 86400000L;

    /**
     * Saves a work order with the given bill number, status and responsible department, with the
     * test's userId as responsible person. It returns the key that load and openBill take.
     */
    private long work(String billNo, String status, long org) {
        return save("rsa_riskwork", "billno", billNo, "billstatus", status, "responsibledep", org, "responsible", userId);
    }

    @Test
    void workListOffersPermittedOrgsAndOpensNewOrdersWithTheListDefaults() {
        // East has the child shanghai, and west sits apart under root. The clerk is granted rights
        // on east only, so the list is expected to reach east and shanghai but not west.
        long east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        long shanghai = save("bos_org", "number", "e1", "name", "上海", "parent", east);
        long west = save("bos_org", "number", "w", "name", "华西", "parent", rootOrgId);
        long group = save("rsa_riskgroup", "number", "G1", "name", "财务", "longnumber", "G1");
        long w1 = work("W1", "A", east);
        long w2 = work("W2", "A", shanghai);
        work("W3", "A", west);
        long clerk = save("bos_user", "number", "u1", "name", "职员");
        // Only this first permission item is granted at this point. The new operation below is
        // refused until the second item is also granted.
        PermissionServiceHelper.grant(clerk, east, "rsa_riskwork", "47150e89000000ac", true);
        Host.login(clerk, east);

        IFormView list = Host.openList("rsa_riskwork", null);
        List<String> orgs = new ArrayList<>();
        // The first filter column's combo values are org ids as strings. They are compared as
        // sets, so their order is not checked.
        for (ComboItem i : ((CommonFilterColumn) Host.filterColumns(list).get(0)).getComboItems()) orgs.add(i.getValue());
        assertEquals(new HashSet<>(asList(String.valueOf(east), String.valueOf(shanghai))), new HashSet<>(orgs));
        // Rows come in save order. W3, under west, is left out because the clerk's grant does not
        // reach it.
        assertEquals(asList(w1, w2), Host.listRows(list));

        assertFalse(Host.invokeOperation(list, "new").isSuccess());
        assertEquals(asList("无“风险事件单”的“新增”权限，请联系管理员。"), Host.messages(list, "error"));

        PermissionServiceHelper.grant(clerk, east, "rsa_riskwork", "47156aff000000ac", false);
        // Clicking the group's tree node sets the category that the new bill takes as group_id.
        // Its responsibledep comes out as east.
        Host.treeNodeClick(list, String.valueOf(group));
        assertTrue(Host.invokeOperation(list, "new").isSuccess());
        IFormView bill = Host.lastChild(list);
        assertEquals(east, bill.getModel().getValue("responsibledep_id"));
        assertEquals(group, bill.getModel().getValue("group_id"));
    }

    @Test
    void closingFromTheListTakesOneOrderAndItsExplanation() {
        // Both orders are saved with status D, the only status the bill-side close test lets
        // through to the dialog.
        long w1 = work("W1", "D", rootOrgId);
        long w2 = work("W2", "D", rootOrgId);
        IFormView list = Host.openList("rsa_riskwork", null);

        // With two rows selected, closeevent fails with the one-at-a-time error instead of opening
        // a dialog.
        Host.selectListRows(list, w1, w2);
        assertFalse(Host.invokeOperation(list, "closeevent").isSuccess());
        assertEquals(asList("每次只允许关闭一个风险事件。"), Host.messages(list, "error"));

        Host.selectListRows(list, w1);
        Host.invokeOperation(list, "closeevent");
        IFormView dialog = Host.lastChild(list);
        // The dialog gets the selected order's key as the string custom param pkid. Confirming
        // with btnok stores status E and the explanation, and the list's selected row shows E
        // without being reopened.
        assertEquals(String.valueOf(w1), dialog.getFormShowParameter().getCustomParam("pkid"));
        Host.setValue(dialog, "closeexplain", "已处置");
        Host.click(dialog, "btnok");

        assertEquals("E", load(w1, "rsa_riskwork").getString("billstatus"));
        assertEquals("已处置", load(w1, "rsa_riskwork").getString("closeexplain"));
        assertEquals(asList("关闭成功。"), Host.messages(list, "success"));
        assertEquals("E", Host.selectedRows(list).get(0).getBillStatus());
    }

    @Test
    void submitIsRefusedForAWarningClosedElsewhere() {
        // The order links to this event through the riskeventidlong id. Submit is expected to be
        // refused because of the event's stored status.
        long event = save("rsa_riskevent", "billno", "E1", "status", "3", "riskwork", "W0");
        long w1 = save("rsa_riskwork", "billno", "W1", "riskeventidlong", event, "responsibledep", rootOrgId);
        IFormView bill = Host.openBill("rsa_riskwork", w1, null);

        assertFalse(Host.invokeOperation(bill, "submit").isSuccess());
        assertEquals(asList("该风险事件关联的风险预警单的状态已为关闭状态，无法提交新的风险事件。"), Host.messages(bill, "error"));
        // On open, riskeventid is filled from the stored long id. The refused submit leaves the
        // stored bill status at A.
        assertEquals(event, bill.getModel().getValue("riskeventid_id"));
        assertEquals("A", load(w1, "rsa_riskwork").getString("billstatus"));
    }

    @Test
    void closeEventOnTheBillNeedsAHandledOrder() {
        // Statuses C, E and D: only D reaches the close dialog. C gets the "not yet handled" error
        // and E gets the "already closed" error.
        long audited = work("W1", "C", rootOrgId);
        long closed = work("W2", "E", rootOrgId);
        long handled = work("W3", "D", rootOrgId);

        IFormView bill = Host.openBill("rsa_riskwork", audited, null);
        Host.invokeOperation(bill, "closeevent");
        IFormView closedBill = Host.openBill("rsa_riskwork", closed, null);
        Host.invokeOperation(closedBill, "closeevent");
        assertEquals(asList("所选的风险事件还未处置完成，不能关闭事件。"), Host.messages(bill, "error"));
        assertEquals(asList("所选风险事件已是关闭状态。"), Host.messages(closedBill, "error"));
        // The refused close on the audited bill opens no child form.
        assertTrue(Host.shownForms(bill).isEmpty());

        IFormView done = Host.openBill("rsa_riskwork", handled, null);
        Host.invokeOperation(done, "closeevent");
        IFormView dialog = Host.lastChild(done);
        Host.setValue(dialog, "closeexplain", "完成");
        Host.click(dialog, "btnok");
        // Closing from the bill updates the bill's own model to E, with no reopen needed.
        assertEquals("E", done.getModel().getValue("billstatus"));
        assertEquals(asList("关闭成功。"), Host.messages(done, "success"));
    }

    @Test
    void overdueFlagsFollowTheEstimatedDates() {
        // Three entry rows: an estimate three days past stored as "0", one three days ahead stored
        // as "0", and one three days ahead stored as "1".
        DynamicObject w = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("rsa_riskwork"));
        w.set("billno", "W1");
        DynamicObjectCollection rows = w.getDynamicObjectCollection("entryentity");
        long now = System.currentTimeMillis();
        for (Object[] r : new Object[][] {{new Date(now - 3 * DAY), "0"}, {new Date(now + 3 * DAY), "0"},
                {new Date(now + 3 * DAY), "1"}}) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("estcompletetime", r[0]);
            row.set("overtime", r[1]);
            rows.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[] {w});
        long pk = (Long) w.getPkValue();

        IFormView bill = Host.openBill("rsa_riskwork", pk, null);
        // Opening recomputes each row from its estimate, so the past row becomes "1" and the
        // future row stays "0". The change is written to the database, yet the model reports no
        // unsaved change.
        assertEquals("1", bill.getModel().getValue("overtime", 0));
        assertEquals("0", bill.getModel().getValue("overtime", 1));
        assertFalse(bill.getModel().getDataChanged());
        assertEquals("1", load(pk, "rsa_riskwork").getDynamicObjectCollection("entryentity").get(0).getString("overtime"));
        // a row stored overdue whose estimate lies ahead is stored as not overdue
        assertEquals("0", bill.getModel().getValue("overtime", 2));
        assertEquals("0", load(pk, "rsa_riskwork").getDynamicObjectCollection("entryentity").get(2).getString("overtime"));
        // For the test's logged-in user the bill sets ifsuperuser to "1".
        assertEquals("1", bill.getModel().getValue("ifsuperuser"));

        // Moving row 0's estimate to tomorrow resets its flag to "0" at once, without a save or
        // reopen.
        Host.setValue(bill, "estcompletetime", new Date(now + DAY), 0);
        assertEquals("0", bill.getModel().getValue("overtime", 0));
    }

    @Test
    void overdueFollowsTheLocalDateWhereItIsNotTheUtcDate() {
        TimeZone saved = TimeZone.getDefault();
        // Picks an offset 12 hours from UTC that puts the local date off the UTC date. At 09:00
        // UTC on day N, GMT-12 reads 21:00 on day N-1; at 15:00 UTC, GMT+12 reads 03:00 on day
        // N+1.
        TimeZone.setDefault(TimeZone.getTimeZone(LocalTime.now(ZoneOffset.UTC).getHour() < 12 ? "GMT-12:00" : "GMT+12:00"));
        try {
            // Uses midnight of the local today. Yesterday's midnight must be overdue and today's
            // must not, which only holds if overdue is judged by the local date.
            ZonedDateTime today = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
            DynamicObject w = BusinessDataServiceHelper.newDynamicObject("rsa_riskwork");
            for (ZonedDateTime due : asList(today.minusDays(1), today)) {
                DynamicObject row = w.getDynamicObjectCollection("entryentity").addNew();
                row.set("estcompletetime", Date.from(due.toInstant()));
                row.set("overtime", "0");
            }
            SaveServiceHelper.save(new DynamicObject[] {w});
            IDataModel m = Host.openBill("rsa_riskwork", w.getPkValue(), null).getModel();
            assertEquals(asList("1", "0"), asList(m.getValue("overtime", 0), m.getValue("overtime", 1)));
        } finally {
            // Restores the saved default zone so later tests in the same JVM see the original time
            // zone.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void riskPickedInTheOrderIsKeptWhenItIsReopened() {
        // The risk matches the department and group chosen below, so the riskid picker accepts it.
        long group = save("rsa_riskgroup", "number", "G1", "name", "财务", "longnumber", "G1");
        long risk = save("rsa_risk", "billno", "R1", "billstatus", "C", "dutyorg", rootOrgId, "group", group);
        IFormView bill = Host.openBill("rsa_riskwork", null, null);
        Host.pickF7(bill, "responsibledep", rootOrgId);
        Host.setValue(bill, "group", group);
        // pickF7 returns true only when the id is among the picker's allowed candidates.
        assertTrue(Host.pickF7(bill, "riskid", risk));
        assertTrue(Host.invokeOperation(bill, "save").isSuccess());

        // Reopening by the saved id must keep the picked risk. The open itself must leave no
        // unsaved change.
        IDataModel m = Host.openBill("rsa_riskwork", bill.getModel().getValue("id"), null).getModel();
        assertEquals(risk, m.getValue("riskid_id"));
        assertFalse(m.getDataChanged());
    }

    @Test
    void pickersFollowTheDepartmentAndCategory() {
        long east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        long group = save("rsa_riskgroup", "number", "G1", "name", "财务", "longnumber", "G1");
        // R1 is the only risk with status C, department east and this group. R2 differs in status
        // and R3 in department, so only R1 should be offered.
        long match = save("rsa_risk", "billno", "R1", "billstatus", "C", "dutyorg", east, "group", group);
        save("rsa_risk", "billno", "R2", "billstatus", "A", "dutyorg", east, "group", group);
        save("rsa_risk", "billno", "R3", "billstatus", "C", "dutyorg", rootOrgId, "group", group);
        IFormView bill = Host.openBill("rsa_riskwork", null, null);

        // Both department pickers offer root and east.
        assertEquals(new HashSet<>(asList(rootOrgId, east)), new HashSet<>(Host.f7Candidates(bill, "executedep")));
        assertEquals(new HashSet<>(asList(rootOrgId, east)), new HashSet<>(Host.f7Candidates(bill, "responsibledep")));
        // With no department chosen, the risk picker gives null and adds the "choose department
        // first" tip.
        assertNull(Host.f7Candidates(bill, "riskid"));
        assertTrue(Host.pickF7(bill, "responsibledep", east));
        // With a department but no category, the risk picker still gives null and adds the "choose
        // category" tip. That makes two tips in this order.
        assertNull(Host.f7Candidates(bill, "riskid"));
        assertEquals(asList("请先选择责任部门。", "请先选择风险类别。"), Host.messages(bill, "tip"));
        Host.setValue(bill, "group", group);
        assertEquals(asList((Object) match), Host.f7Candidates(bill, "riskid"));
    }

    @Test
    void auditRefreshesTheBill() {
        long w1 = work("W1", "B", rootOrgId);
        IFormView bill = Host.openBill("rsa_riskwork", w1, null);
        // An unsaved edit made directly on the model, used to show that audit reloads the bill.
        bill.getModel().setValue("closeexplain", "未保存");

        // Audit from B stores C and reloads the bill. The unsaved explanation comes back empty and
        // bar_save is shown.
        assertTrue(Host.invokeOperation(bill, "audit").isSuccess());
        assertEquals("C", load(w1, "rsa_riskwork").getString("billstatus"));
        assertEquals("", bill.getModel().getValue("closeexplain"));
        assertEquals(Boolean.TRUE, ((kd.bos.mvc.form.FormView) bill).getVisible("bar_save"));
    }
}
