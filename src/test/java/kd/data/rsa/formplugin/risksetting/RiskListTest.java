/*
 * Covers the rsa_risk list: the risk-group tree beside it with its toolbar for adding, editing and
 * deleting groups, the org and level filters under a logged-in user's permissions, and list
 * operations such as new, push, focus marking, track-down, closing, collaborative evaluation and
 * delete. Helpers store groups, risks and evaluation bills directly; each test then opens the list
 * through Host and drives tree clicks, row selections, operations and confirmation answers.
 * Results are read back as list rows, recorded messages and confirm texts, shown forms, child
 * views and stored records.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskListTest extends RsaTestBase {

    /**
     * longNumber is passed in as the dot-joined path of numbers, such as G1.G2 for G2 under G1;
     * parent is null for a top group.
     */
    private long group(String number, String name, Long parent, String longNumber) {
        return save("rsa_riskgroup", "number", number, "name", name, "parent", parent, "longnumber", longNumber);
    }

    /**
     * billno doubles as the name; group may be null, leaving the risk under the root alone.
     */
    private long risk(String billNo, String status, long org, Long group) {
        return save("rsa_risk", "billno", billNo, "name", billNo, "billstatus", status, "dutyorg", org, "group", group);
    }

    /**
     * Texts of a node's direct children in tree order; a node whose children are null gives an
     * empty list.
     */
    private static List<String> texts(TreeNode node) {
        List<String> l = new ArrayList<>();
        if (node.getChildren() != null) for (TreeNode c : node.getChildren()) l.add(c.getText());
        return l;
    }

    @Test
    void groupTreeShowsEnabledGroupsAndAClickListsTheGroupWithItsSubGroups() {
        long finance = group("G1", "财务", null, "G1");
        long fund = group("G2", "资金", finance, "G1.G2");
        // G3 is disabled (enable 0) and must not appear in the tree.
        save("rsa_riskgroup", "number", "G3", "name", "停用", "enable", "0", "longnumber", "G3");
        long r1 = risk("R1", "C", rootOrgId, finance);
        long r2 = risk("R2", "C", rootOrgId, fund);
        long r3 = risk("R3", "C", rootOrgId, null);

        IFormView list = Host.openList("rsa_risk", null);
        TreeNode root = Host.tree(list);
        assertEquals("全部", root.getText());
        assertEquals(asList("财务"), texts(root));
        assertEquals(asList("资金"), texts(root.getTreeNode(String.valueOf(finance))));
        // The root lists every risk; clicking finance lists its own risk and its subgroup fund's,
        // and clicking fund lists only r2.
        assertEquals(asList(r1, r2, r3), Host.listRows(list));

        Host.treeNodeClick(list, String.valueOf(finance));
        assertEquals(asList(r1, r2), Host.listRows(list));
        Host.treeNodeClick(list, String.valueOf(fund));
        assertEquals(asList(r2), Host.listRows(list));
    }

    @Test
    void treeToolbarAddsGroupsUpToThreeLevels() {
        long finance = group("G1", "财务", null, "G1");
        long fund = group("G2", "资金", finance, "G1.G2");
        IFormView list = Host.openList("rsa_risk", null);

        // New from fund presets fund as parent; after saving, longnumber is built as G1.G2.G21 and
        // the tree shows the new node under fund.
        Host.treeNodeClick(list, String.valueOf(fund));
        Host.treeToolbarClick(list, "btnnew");
        IFormView form = Host.lastChild(list);
        assertEquals(fund, form.getModel().getValue("parent_id"));
        Host.setValue(form, "number", "G21");
        Host.setValue(form, "name", "现金");
        assertTrue(Host.invokeOperation(form, "save").isSuccess());
        Host.closeChild(form, null);

        long cash = (Long) form.getModel().getDataEntity().getPkValue();
        assertEquals("G1.G2.G21", load(cash, "rsa_riskgroup").getString("longnumber"));
        assertEquals(asList("现金"), texts(Host.tree(list).getTreeNode(String.valueOf(fund))));

        // cash is on the third level, so adding beneath it is refused with a tip and the child
        // count stays at one.
        Host.treeNodeClick(list, String.valueOf(cash));
        Host.treeToolbarClick(list, "btnnew");
        assertEquals(asList("风险类别最多只支持3个层级。"), Host.messages(list, "tip"));
        assertEquals(1, Host.children(list).size());
    }

    @Test
    void treeToolbarEditsOnlyRealGroupsAndViewsReferencedOnes() {
        long finance = group("G1", "财务", null, "G1");
        long fund = group("G2", "资金", finance, "G1.G2");
        risk("R1", "C", rootOrgId, finance);
        IFormView list = Host.openList("rsa_risk", null);

        // With the root current, edit and delete are refused with one tip each.
        Host.treeToolbarClick(list, "btnedit");
        Host.treeToolbarClick(list, "btndel");
        assertEquals(asList("不允许编辑根节点", "不允许删除根节点"), Host.messages(list, "tip"));

        // finance is used by R1 and opens in view status with operate=view; fund is unused and
        // opens for edit with its data loaded.
        Host.treeNodeClick(list, String.valueOf(finance));
        Host.treeToolbarClick(list, "btnedit");
        Host.treeNodeClick(list, String.valueOf(fund));
        Host.treeToolbarClick(list, "btnedit");
        List<FormShowParameter> shown = Host.shownForms(list);
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) shown.get(0)).getStatus());
        assertEquals("view", shown.get(0).getCustomParam("operate"));
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) shown.get(1)).getStatus());
        assertEquals("资金", Host.lastChild(list).getModel().getValue("name").toString());
    }

    @Test
    void deletingAGroupWithSubGroupsAsksTwiceAndDeletesThemAll() {
        long finance = group("G1", "财务", null, "G1");
        long fund = group("G2", "资金", finance, "G1.G2");
        long cash = group("G21", "现金", fund, "G1.G2.G21");
        long tax = group("G3", "税务", null, "G3");
        IFormView list = Host.openList("rsa_risk", null);

        // finance has subgroups, so delete asks twice, first a plain confirm, then a warning that
        // all subgroups go too; answering both removes three levels and leaves only tax in the
        // tree.
        Host.treeNodeClick(list, String.valueOf(finance));
        Host.treeToolbarClick(list, "btndel");
        assertEquals("您确认删除分组\"财务\"？", Host.confirms(list).get(0).message);
        Host.answerConfirm(list);
        assertEquals("分组财务存在下级分组，此次删除将删除分组及所有下级分组,是否继续？", Host.confirms(list).get(1).message);
        Host.answerConfirm(list);

        assertEquals(asList("删除成功。"), Host.messages(list, "success"));
        for (long g : new long[] {finance, fund, cash}) assertNull(load(g, "rsa_riskgroup"));
        assertEquals(asList("税务"), texts(Host.tree(list)));

        // tax has no subgroups, so one confirm is enough, making three confirms in all.
        Host.treeNodeClick(list, String.valueOf(tax));
        Host.treeToolbarClick(list, "btndel");
        Host.answerConfirm(list);
        assertNull(load(tax, "rsa_riskgroup"));
        assertEquals(3, Host.confirms(list).size());
    }

    @Test
    void deletingAGroupARiskUsesShowsTheOperationsRefusalAndKeepsTheGroup() {
        long finance = group("G1", "财务", null, "G1");
        risk("R1", "C", rootOrgId, finance);
        IFormView list = Host.openList("rsa_risk", null);

        // After the confirm the delete operation refuses because R1 uses G1; the refusal is read
        // with Host.messages(list), and the group stays in store and tree.
        Host.treeNodeClick(list, String.valueOf(finance));
        Host.treeToolbarClick(list, "btndel");
        Host.answerConfirm(list);

        assertEquals(asList("“G1”已被“风险”引用，不能删除。"), Host.messages(list));
        assertEquals("财务", load(finance, "rsa_riskgroup").getString("name"));
        assertEquals(asList("财务"), texts(Host.tree(list)));
    }

    @Test
    void filtersOfferPermittedOrgsAndWidenTheOrgToItsSubOrgs() {
        long east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        long shanghai = save("bos_org", "number", "e1", "name", "上海", "parent", east);
        long west = save("bos_org", "number", "w", "name", "华西", "parent", rootOrgId);
        long level = save("rsa_risklevel", "number", "L1", "name", "高", "apprange", ",0,", "enable", "1", "status", "C");
        save("rsa_risklevel", "number", "L2", "name", "预警用", "apprange", ",1,", "enable", "1", "status", "C");
        long rEast = risk("R1", "C", east, null);
        long rShanghai = risk("R2", "C", shanghai, null);
        risk("R3", "C", west, null);
        // The clerk gets one grant at east with the last flag true and logs in there; the org
        // filter then offers east and its child shanghai but not west.
        long clerk = save("bos_user", "number", "u1", "name", "职员");
        PermissionServiceHelper.grant(clerk, east, "rsa_risk", "47150e89000000ac", true);
        Host.login(clerk, east);

        IFormView list = Host.openList("rsa_risk", null);
        List<String> orgs = new ArrayList<>();
        for (ComboItem i : ((CommonFilterColumn) Host.filterColumns(list).get(0)).getComboItems()) orgs.add(i.getValue());
        assertEquals(new HashSet<>(asList(String.valueOf(east), String.valueOf(shanghai))), new HashSet<>(orgs));
        // The level filter offers only L1, leaving out L2 whose apprange is ,1,, and the rows
        // cover the east and shanghai risks.
        ComboItem levelItem = ((CommonFilterColumn) Host.filterColumns(list).get(1)).getComboItems().get(0);
        assertEquals(String.valueOf(level), levelItem.getValue());
        assertEquals(1, ((CommonFilterColumn) Host.filterColumns(list).get(1)).getComboItems().size());
        assertEquals(asList(rEast, rShanghai), Host.listRows(list));

        // Choosing shanghai in the org filter narrows the rows to its risk.
        Host.setListFilter(list, "dutyorg.name", String.valueOf(shanghai));
        assertEquals(asList(rShanghai), Host.listRows(list));
    }

    @Test
    void newChecksTheAddRightOnTheOrgAndPresetsGroupAndOrg() {
        long finance = group("G1", "财务", null, "G1");
        long clerk = save("bos_user", "number", "u1", "name", "职员");
        // The first grant alone does not allow new, which fails with an error and opens nothing;
        // after the second grant new succeeds and passes the selected group and org as riskGroupId
        // and orgId.
        PermissionServiceHelper.grant(clerk, rootOrgId, "rsa_risk", "47150e89000000ac", true);
        Host.login(clerk, rootOrgId);
        IFormView list = Host.openList("rsa_risk", null);

        assertFalse(Host.invokeOperation(list, "new").isSuccess());
        assertEquals(asList("无“风险单”的“新增”权限，请联系管理员。"), Host.messages(list, "error"));
        assertTrue(Host.shownForms(list).isEmpty());

        PermissionServiceHelper.grant(clerk, rootOrgId, "rsa_risk", "47156aff000000ac", false);
        Host.treeNodeClick(list, String.valueOf(finance));
        assertTrue(Host.invokeOperation(list, "new").isSuccess());
        FormShowParameter p = Host.shownForms(list).get(0);
        assertEquals("rsa_risk", p.getFormId());
        assertEquals(String.valueOf(finance), p.getCustomParam("riskGroupId"));
        assertEquals(String.valueOf(rootOrgId), p.getCustomParam("orgId"));
    }

    @Test
    void pushOfOneRiskMakesALinkedWorkOrder() {
        long r1 = risk("R1", "C", rootOrgId, null);
        long r2 = risk("R2", "C", rootOrgId, null);
        IFormView list = Host.openList("rsa_risk", null);

        // Push is refused for two selected rows; with one row it stores exactly one work order
        // whose riskidlong is r1 and opens it as a child showing that record.
        Host.selectListRows(list, r1, r2);
        assertFalse(Host.invokeOperation(list, "push").isSuccess());
        assertEquals(asList("请选择单个风险下推生成风险事件。"), Host.messages(list, "error"));

        Host.selectListRows(list, r1);
        assertTrue(Host.invokeOperation(list, "push").isSuccess());
        List<DynamicObject> works = MemoryStore.all("rsa_riskwork");
        assertEquals(1, works.size());
        assertEquals(r1, works.get(0).get("riskidlong"));
        IFormView work = Host.lastChild(list);
        assertEquals(works.get(0).getPkValue(), work.getModel().getValue("id"));
        assertEquals(r1, work.getModel().getValue("riskid_id"));
    }

    @Test
    void markingAndUnmarkingFocusRisksRefreshesTheList() {
        long r1 = risk("R1", "C", rootOrgId, null);
        IFormView list = Host.openList("rsa_risk", null);
        Host.selectListRows(list, r1);
        // r2 is stored after the list was opened and r3 after marking; each appears in the rows
        // once the following operation succeeds.
        long r2 = risk("R2", "C", rootOrgId, null);

        assertTrue(Host.invokeOperation(list, "markfocusrisk").isSuccess());
        assertEquals(asList(r1, r2), Host.listRows(list));
        long r3 = risk("R3", "C", rootOrgId, null);
        assertTrue(Host.invokeOperation(list, "cmarkfocusrisk").isSuccess());
        assertEquals(asList(r1, r2, r3), Host.listRows(list));
    }

    @Test
    void trackDownOpensTheLinkedBillsOrSaysThereAreNone() {
        long r1 = risk("R1", "C", rootOrgId, null);
        long r2 = risk("R2", "C", rootOrgId, null);
        // Only r1 has a linked work order, so tracking down opens a rsa_riskwork list captioned
        // 下查-风险事件单 holding that bill.
        long work = save("rsa_riskwork", "billno", "W1", "riskid", r1, "responsibledep", rootOrgId);
        IFormView list = Host.openList("rsa_risk", null);

        Host.selectListRows(list, r1);
        Host.invokeOperation(list, "trackdownwork");
        ListShowParameter p = (ListShowParameter) Host.shownForms(list).get(0);
        assertEquals("rsa_riskwork", p.getBillFormId());
        assertEquals("下查-风险事件单", p.getCaption());
        assertEquals(asList(work), Host.listRows(Host.lastChild(list)));

        // r2 has no linked bills, so each of the three track-down operations records the same
        // no-data tip.
        Host.selectListRows(list, r2);
        for (String op : new String[] {"trackdownwork", "trackdownevent", "trackdowneval"}) Host.invokeOperation(list, op);
        assertEquals(asList("没有关联数据。", "没有关联数据。", "没有关联数据。"), Host.messages(list, "tip"));
    }

    /**
     * Stores an evaluation bill linked to riskId through one entry row; evalNo is the number
     * quoted in messages, billType names a bos_billtype saved on the spot, and billno joins EV,
     * billType and riskId so each type and risk pair is distinct.
     */
    private long evalWith(String evalNo, String billType, String status, long riskId) {
        DynamicObject ev = BusinessDataServiceHelper.newDynamicObject("rsa_evalwith");
        ev.set("billno", "EV" + billType + riskId);
        ev.set("evalno", evalNo);
        ev.set("billstatus", status);
        ev.set("billtype", save("bos_billtype", "number", billType));
        DynamicObjectCollection rows = ev.getDynamicObjectCollection("entryentity");
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("e_risk", riskId);
        rows.add(row);
        SaveServiceHelper.save(new DynamicObject[] {ev});
        return (Long) ev.getPkValue();
    }

    @Test
    void closeRiskClosesRegisteredRisksThroughTheDialog() {
        // draft has status A and is refused; open gets an empty plan row, so closing it asks first
        // about the unfinished plan; evaluating has an evaluation bill in status A and is refused
        // with a message naming E1.
        long draft = risk("R1", "A", rootOrgId, null);
        long open = risk("R2", "C", rootOrgId, null);
        DynamicObject withPlan = load(open, "rsa_risk");
        DynamicObjectCollection plan = withPlan.getDynamicObjectCollection("calentryentity");
        plan.add(new DynamicObject(plan.getDynamicObjectType()));
        SaveServiceHelper.save(new DynamicObject[] {withPlan});
        long evaluating = risk("R3", "C", rootOrgId, null);
        evalWith("E1", "rsa_riskeval_BT_S", "A", evaluating);
        IFormView list = Host.openList("rsa_risk", null);

        Host.selectListRows(list, draft);
        assertFalse(Host.invokeOperation(list, "closerisk").isSuccess());
        Host.selectListRows(list, evaluating);
        Host.invokeOperation(list, "closerisk");
        assertEquals(asList("只能对已登记状态的风险进行关闭。"), Host.messages(list, "error"));
        assertEquals(asList("所选的风险：R3正在进行协同评估（评估号：E1），不允许关闭。"), Host.messages(list, "message"));
        assertTrue(Host.shownForms(list).isEmpty());

        Host.selectListRows(list, open);
        Host.invokeOperation(list, "closerisk");
        assertEquals("所选风险（R2）的应对计划还未完成，一旦关闭后将无法更新计划内容，请确认是否继续关闭。", Host.confirms(list).get(0).message);
        Host.answerConfirm(list);
        // The close dialog refuses an empty explanation and stays open.
        IFormView dialog = Host.lastChild(list);
        Host.click(dialog, "btnok");
        assertEquals(asList("关闭说明为空，请查看对应数据。"), Host.messages(dialog, "error"));
        assertFalse(Host.isClosed(dialog));

        // With an explanation the risk gets status D, the text as closedesc, the test user as
        // modifier and a modify time, the dialog closes and the selected list row shows D.
        Host.setValue(dialog, "closeexplain", "已消除");
        Host.click(dialog, "btnok");
        DynamicObject closed = load(open, "rsa_risk");
        assertEquals("D", closed.getString("billstatus"));
        assertEquals("已消除", closed.getString("closedesc"));
        assertEquals(userId, closed.getLong("modifier_id"));
        assertTrue(closed.getDate("modifytime") != null);
        assertTrue(Host.isClosed(dialog));
        assertEquals(asList("关闭成功。"), Host.messages(list, "success"));
        assertEquals("D", Host.selectedRows(list).get(0).getBillStatus());
    }

    @Test
    void evaluationAsksBeforeOverwritingAndRefusesRisksStillUnderEvaluation() {
        // closed (status D) is refused outright, and evaluating, which has only an evaluation bill
        // for E2, is refused as still under evaluation.
        long closed = risk("R0", "D", rootOrgId, null);
        long evaluated = risk("R1", "A", rootOrgId, null);
        DynamicObject r = load(evaluated, "rsa_risk");
        DynamicObjectCollection ana = r.getDynamicObjectCollection("anaentryentity");
        // An inherent analysis row plus both an evaluation and an evalack bill for E0 make
        // evaluated the case that asks before overwriting.
        DynamicObject inherent = new DynamicObject(ana.getDynamicObjectType());
        inherent.set("a_name", "0");
        inherent.set("a_evalbillno", "E0");
        ana.add(inherent);
        SaveServiceHelper.save(new DynamicObject[] {r});
        evalWith("E0", "rsa_riskeval_BT_S", "C", evaluated);
        evalWith("E0", "rsa_evalack_BT_S", "C", evaluated);
        long evaluating = risk("R2", "C", rootOrgId, null);
        evalWith("E2", "rsa_riskeval_BT_S", "C", evaluating);
        IFormView list = Host.openList("rsa_risk", null);

        Host.selectListRows(list, closed);
        assertFalse(Host.invokeOperation(list, "evalwith").isSuccess());
        assertEquals(asList("该风险已关闭。"), Host.messages(list, "error"));

        Host.selectListRows(list, evaluating);
        Host.invokeOperation(list, "evalwith");
        assertEquals(asList("所选的风险：R2还有未完成的风险评估流程（评估号：E2），请重新选择。"), Host.messages(list, "message"));

        Host.selectListRows(list, evaluated);
        Host.invokeOperation(list, "evalwith");
        // No form opens until the confirm is answered; then rsa_evalwithsetting opens with
        // riskjson holding the id in brackets.
        assertTrue(Host.confirms(list).get(0).message.startsWith("所选的暂存状态的风险（R1）已进行过固有风险评估"));
        assertTrue(Host.shownForms(list).isEmpty());
        Host.answerConfirm(list);
        FormShowParameter setting = Host.shownForms(list).get(0);
        assertEquals("rsa_evalwithsetting", setting.getFormId());
        assertEquals("[" + evaluated + "]", setting.getCustomParam("riskjson"));
    }

    @Test
    void deleteOnTheListAsksThenDeletesTheSelectedRisks() {
        long r1 = risk("R1", "A", rootOrgId, null);
        long r2 = risk("R2", "A", rootOrgId, null);
        IFormView list = Host.openList("rsa_risk", null);

        Host.selectListRows(list, r1);
        Host.invokeOperation(list, "delete");
        // Answering No keeps both rows; the second attempt, answered without an explicit result,
        // deletes r1 and the list drops it.
        Host.answerConfirm(list, kd.bos.form.MessageBoxResult.No);
        assertEquals(asList(r1, r2), Host.listRows(list));

        Host.invokeOperation(list, "delete");
        Host.answerConfirm(list);
        assertNull(load(r1, "rsa_risk"));
        assertEquals(asList(r2), Host.listRows(list));
    }
}
