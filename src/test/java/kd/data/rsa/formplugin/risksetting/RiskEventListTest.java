/*
 * Tests the rsa_riskevent list: the default filters and level choices when it is opened from a
 * check, filtering by org, and the list operations that close, mark, trace, analyse or turn
 * warnings into work orders. Each test saves warnings with a status code and an org, opens the
 * list in the host, selects rows, invokes an operation, then checks messages, child forms and
 * stored records. Here closing and work creation accept only status 1, marking accepts 0 and 2 and
 * sets 1, closing sets 3, and work creation refuses a warning at 3.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskEventListTest extends RsaTestBase {

    private long branch;

    @BeforeEach
    void branchOrg() {
        // A child org of the root, used to tell the two orgs apart when filtering.
        branch = save("bos_org", "number", "b1", "name", "分部", "parent", rootOrgId);
    }

    private long warning(String billno, String status, long org) {
        // Sets timetype to bd_period and checktime to now, so these warnings match a bd_period
        // time filter.
        return save("rsa_riskevent", "billno", billno, "name", "预警" + billno, "status", status, "org", org,
                "timetype", "bd_period", "checktime", new Date());
    }

    private static FilterColumn column(IFormView list, String field) {
        for (FilterColumn c : Host.filterColumns(list)) {
            if (c.getFieldName().equals(field)) {
                return c;
            }
        }
        // Fails the test with the field name when the list has no such filter column.
        throw new AssertionError(field);
    }

    @Test
    void openedFromCheckSummaryPresetsOrgTimeTypeAndWarningLevels() {
        long own = warning("YJ1", "0", branch);
        // Same org but another time type, so the preset timetype filter leaves it out.
        save("rsa_riskevent", "billno", "YJ2", "status", "0", "org", branch, "timetype", "pa_analysisperiod");
        // Same time type but at the root org, so the org preset leaves it out.
        warning("YJ3", "0", rootOrgId);
        // Only L1 is expected among the choices: it is enabled and its apprange includes 1, while
        // L2 lacks 1 and L3 is disabled.
        long warnLevel = save("rsa_risklevel", "number", "L1", "name", "高", "apprange", ",0,1,", "enable", "1");
        save("rsa_risklevel", "number", "L2", "name", "中", "apprange", ",0,2,", "enable", "1");
        save("rsa_risklevel", "number", "L3", "name", "低", "apprange", ",1,", "enable", "0");

        // The custom parameters give the check form, the org id as text and the time type; the org
        // and time type become preset filter values.
        IFormView list = Host.openList("rsa_riskevent", RiskEventEditTest.params("riskCheckForm", "rsa_riskcheck",
                "orgId", String.valueOf(branch), "timetype", "bd_period"));

        assertEquals(Collections.singletonList(String.valueOf(branch)), column(list, "org.id").getDefaultValues());
        assertEquals(Collections.singletonList("bd_period"), column(list, "timetype").getDefaultValues());
        List<String> levels = new ArrayList<>();
        // The combo item values are level ids written as strings.
        for (ComboItem item : ((CommonFilterColumn) column(list, "risklevel.name")).getComboItems()) {
            levels.add(item.getValue());
        }
        assertEquals(Collections.singletonList(String.valueOf(warnLevel)), levels);
        assertEquals(Collections.singletonList(own), Host.listRows(list));
    }

    @Test
    void chosenOrgIsWidenedToItsSubOrgs() {
        long atRoot = warning("YJ1", "0", rootOrgId);
        long atBranch = warning("YJ2", "0", branch);
        IFormView list = Host.openList("rsa_riskevent", null);
        // With no filter, warnings from both orgs are listed.
        assertEquals(new HashSet<>(Arrays.asList(atRoot, atBranch)), new HashSet<>(Host.listRows(list)));

        // Filtering on branch keeps its warning and drops the one at the root.
        Host.setListFilter(list, "org.id", String.valueOf(branch));
        assertEquals(Collections.singletonList(atBranch), Host.listRows(list));
    }

    @Test
    void closeWarnOnlyForProcessedThenOkClosesWithRemark() {
        long open1 = warning("YJ1", "0", rootOrgId);
        long open2 = warning("YJ2", "2", rootOrgId);
        long done = warning("YJ3", "1", rootOrgId);
        IFormView list = Host.openList("rsa_riskevent", null);

        // A selection with any row not at status 1 refuses the whole close.
        Host.selectListRows(list, open1, done);
        assertFalse(Host.invokeOperation(list, "closewarn").isSuccess());
        Host.selectListRows(list, open1, open2);
        // Neither row is at status 1, so no dialog opens.
        Host.invokeOperation(list, "closewarn");
        // The expected messages are one naming YJ1 and one general message for the selection.
        assertEquals(Arrays.asList("所选的风险预警：YJ1 的状态不是已处理状态，不允许关闭。",
                "所选的风险预警中，存在以下的预警不是已处理状态，不允许关闭。"), Host.messages(list));
        assertTrue(Host.children(list).isEmpty());

        // Only a selection with every row at status 1 reaches the modal close dialog.
        Host.selectListRows(list, done);
        Host.invokeOperation(list, "closewarn");
        IFormView dialog = Host.lastChild(list);
        assertEquals("rsa_closeevent", dialog.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        Host.setValue(dialog, "closeexplain", "已整改");
        Host.click(dialog, "btnok");

        DynamicObject saved = load(done, "rsa_riskevent");
        assertEquals("3", saved.getString("status"));
        DynamicObject remark = saved.getDynamicObjectCollection("remarkentryentity").get(0);
        assertEquals("3", remark.getString("remarkstatus"));
        assertEquals("已整改", remark.getString("processremark"));
        assertEquals(userId, remark.getLong("remarkuser_id"));
        // The warning left out of the close keeps its status.
        assertEquals("0", load(open1, "rsa_riskevent").getString("status"));
    }

    @Test
    void createRiskWorkFromOneProcessedWarningLinksTheWorkOrder() {
        long risk = save("rsa_risk", "billno", "FX1", "name", "偿债风险", "dutyorg", rootOrgId, "billstatus", "C");
        // A warning at status 1 linked to a risk; work creation copies both ids onto the new work
        // order.
        long done = save("rsa_riskevent", "billno", "YJ1", "status", "1", "org", rootOrgId, "risk", risk);
        IFormView list = Host.openList("rsa_riskevent", null);

        Host.selectListRows(list, done);
        assertTrue(Host.invokeOperation(list, "createriskwork").isSuccess());

        DynamicObject[] works = BusinessDataServiceHelper.load("rsa_riskwork", "id", null);
        assertEquals(1, works.length);
        assertEquals(done, works[0].getLong("riskeventidlong"));
        assertEquals(risk, works[0].getLong("riskidlong"));
        // The new work order opens as a child form showing the saved record.
        assertEquals(works[0].getPkValue(), Host.lastChild(list).getModel().getValue("id"));
    }

    @Test
    void rowOperationsWithNothingSelectedAreRefusedWithATip() {
        warning("YJ1", "1", rootOrgId);
        // One work order exists beforehand, so the final count of 1 shows nothing new was saved.
        save("rsa_riskwork", "billno", "W1", "billstatus", "D", "responsibledep", rootOrgId);
        IFormView events = Host.openList("rsa_riskevent", null);
        IFormView works = Host.openList("rsa_riskwork", null);

        assertFalse(Host.invokeOperation(events, "createriskwork").isSuccess());
        // Both lists refuse row operations when nothing is selected, each with the same tip and no
        // form.
        assertFalse(Host.invokeOperation(works, "closeevent").isSuccess());

        for (IFormView list : Arrays.asList(events, works)) {
            assertEquals(Collections.singletonList("请选择要执行的数据。"), Host.messages(list));
            assertTrue(Host.shownForms(list).isEmpty());
        }
        assertEquals(1, BusinessDataServiceHelper.load("rsa_riskwork", "id", null).length);
    }

    @Test
    void createRiskWorkRefusesSeveralUnprocessedOrClosed() {
        long open = warning("YJ1", "0", rootOrgId);
        long closed = warning("YJ2", "3", rootOrgId);
        IFormView list = Host.openList("rsa_riskevent", null);

        // Two rows, one row at status 0, then one at 3: the first two give tips, the closed one
        // gives an error, and none creates a work order.
        for (Object[] sel : new Object[][]{{open, closed}, {open}, {closed}}) {
            Host.selectListRows(list, sel);
            assertFalse(Host.invokeOperation(list, "createriskwork").isSuccess());
        }
        assertEquals(Arrays.asList("每次只允许选择一个风险预警生成风险事件。", "所选的风险预警：YJ1的状态不是已处理状态，不允许生成风险事件。"),
                Host.messages(list, "tip"));
        assertEquals(Collections.singletonList("该风险预警已关闭。"), Host.messages(list, "error"));
        assertEquals(0, BusinessDataServiceHelper.load("rsa_riskwork", "id", null).length);
    }

    @Test
    void markingOpensDialogForUnprocessedAndProcessingOnly() {
        long open = warning("YJ1", "0", rootOrgId);
        long doing = warning("YJ2", "2", rootOrgId);
        long done = warning("YJ3", "1", rootOrgId);
        IFormView list = Host.openList("rsa_riskevent", null);

        Host.selectListRows(list, open, done);
        // Marking runs as donothing; a selected row at status 1 blocks it with a tip.
        Host.invokeOperation(list, "donothing");
        assertEquals(Collections.singletonList("仅允许对未处理和处理中事件做状态标注。"), Host.messages(list, "tip"));
        assertTrue(Host.children(list).isEmpty());

        Host.selectListRows(list, open, doing);
        Host.invokeOperation(list, "donothing");
        IFormView dialog = Host.lastChild(list);
        // The selected ids are joined by commas with no spaces.
        assertEquals(open + "," + doing, dialog.getFormShowParameter().getCustomParam("eventid"));
        Host.setValue(dialog, "status", true);
        Host.setValue(dialog, "remark", "已核实");
        Host.click(dialog, "btnok");

        assertEquals(Collections.singletonList("标注成功。"), Host.messages(list, "success"));
        // One dialog marks every selected warning.
        assertEquals("1", load(open, "rsa_riskevent").getString("status"));
        assertEquals("1", load(doing, "rsa_riskevent").getString("status"));
    }

    @Test
    void trackUpOpensSourceRisksOrSaysNone() {
        long risk = save("rsa_risk", "billno", "FX1", "name", "偿债风险", "dutyorg", rootOrgId, "billstatus", "C");
        long linked = save("rsa_riskevent", "billno", "YJ1", "status", "0", "org", rootOrgId, "risk", risk);
        long alone = warning("YJ2", "0", rootOrgId);
        IFormView list = Host.openList("rsa_riskevent", null);

        Host.selectListRows(list, alone);
        // A warning with no risk reports that there is no related data and opens nothing.
        Host.invokeOperation(list, "trackuprisk");
        assertEquals(Collections.singletonList("没有关联数据。"), Host.messages(list, "tip"));
        assertTrue(Host.shownForms(list).isEmpty());

        Host.selectListRows(list, linked);
        // A linked warning opens the rsa_risk list in a new main tab, showing only the linked
        // risk.
        Host.invokeOperation(list, "trackuprisk");
        ListShowParameter shown = (ListShowParameter) Host.shownForms(list).get(0);
        assertEquals("rsa_risk", shown.getBillFormId());
        assertEquals("上查-风险单", shown.getCaption());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(Collections.singletonList(risk), Host.listRows(Host.lastChild(list)));
    }

    @Test
    void lightAnalysisOpensWithTheListFilterWhenPermitted() {
        long high = save("rsa_risklevel", "number", "L1", "name", "高");
        save("rsa_riskevent", "billno", "YJ1", "status", "1", "org", branch, "risklevel", high,
                "timetype", "bd_period", "checktime", new Date());
        warning("YJ2", "0", rootOrgId);
        warning("YJ3", "0", branch);
        IFormView list = Host.openList("rsa_riskevent", null);
        // Both filters set on the list carry over to the analysis view.
        Host.setListFilter(list, "org.id", String.valueOf(branch));
        Host.setListFilter(list, "risklevel.name", String.valueOf(high));

        Host.itemClick(list, "btn_qing");
        IFormView qing = Host.lastChild(list);
        assertEquals("rsa_eventqing", qing.getFormShowParameter().getFormId());
        assertEquals(ShowType.MainNewTabPage, qing.getFormShowParameter().getOpenStyle().getShowType());
        // Page 1 of up to 100 rows; only YJ1 matches branch plus the high level, since YJ3 has no
        // level and YJ2 is at the root, and the fourth column holds its bill number.
        List<Object[]> rows = Host.qingData(qing, 1, 100).getRows();
        assertEquals(1, rows.size());
        assertEquals("YJ1", rows.get(0)[3]);

        long clerk = save("bos_user", "number", "u1", "name", "张三");
        // The clerk holds only this one permission item on the root org, and the button then gives
        // a permission tip instead of opening the view.
        PermissionServiceHelper.grant(clerk, rootOrgId, "rsa_riskevent", "2POLOK68KK/R", false);
        Host.login(clerk, rootOrgId);
        IFormView clerkList = Host.openList("rsa_riskevent", null);
        Host.itemClick(clerkList, "btn_qing");
        assertEquals(Collections.singletonList("没有轻分析权限，请联系管理员"), Host.messages(clerkList, "tip"));
        assertTrue(Host.shownForms(clerkList).isEmpty());
    }
}
