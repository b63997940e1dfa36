/*
 * Exercises the rsa_evalwith list. The duty-org filter and the visible rows follow permissions
 * granted on two departments. Custom delete removes every bill sharing an evaluation number after
 * a confirm. Submit asks when no risk's duty department matches the bill's department. Revoke,
 * callback and confirm depend on row count and on the confirmation bill's state. Each test starts
 * with dept1 and dept2 under the root org and one risk. Operations that need an answer first
 * report not-success and act only after answerConfirm.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class EvalWithListTest extends EvalWithTestBase {

    /**
     * Permission arguments handed to PermissionServiceHelper.grant; their effect is seen only
     * through the filter items and rows the list then offers.
     */
    private static final String VIEW = "47150e89000000ac";
    private static final String ADVANCED = "3KHF/WBZO3MY";

    private long dept1;
    private long dept2;
    private long risk;

    @BeforeEach
    void data() {
        dept1 = save("bos_org", "number", "d1", "name", "财务部", "parent", rootOrgId);
        dept2 = save("bos_org", "number", "d2", "name", "审计部", "parent", rootOrgId);
        risk = risk("FX001", "C", rootOrgId, null);
    }

    /**
     * Builds an evaluation bill on the shared risk; bill number, evaluation number, status, user
     * and org vary per test so the batch and permission rules can be told apart.
     */
    private long eval(String billNo, String evalNo, String status, long user, long org) {
        return bill(evalType, billNo, evalNo, status, user, org, risk);
    }

    private static IFormView list() {
        return Host.openList("rsa_evalwith", null);
    }

    private static String status(long pk) {
        return load(pk, "rsa_evalwith").getString("billstatus");
    }

    @Test
    void dutyOrgFilterOffersOnlyPermittedOrgs() {
        // u1 gets VIEW on dept1 and ADVANCED on dept2 and nothing on rootOrgId, so the filter must
        // offer exactly the two department ids.
        PermissionServiceHelper.grant(u1, dept1, "rsa_evalwith", VIEW, false);
        PermissionServiceHelper.grant(u1, dept2, "rsa_evalwith", ADVANCED, false);
        Host.login(u1, rootOrgId);
        // The duty-org column is the first filter column, and its combo values are org ids as
        // strings.
        CommonFilterColumn orgs = (CommonFilterColumn) Host.filterColumns(list()).get(0);
        assertEquals(new HashSet<>(asList(String.valueOf(dept1), String.valueOf(dept2))),
                orgs.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toSet()));
    }

    @Test
    void clerkSeesAllOfAdvancedOrgsButOnlyHisOwnOfViewOrgs() {
        long other = eval("PG-1", "PG001", "A", u2, dept2);
        long own = eval("PG-2", "PG001", "A", u1, dept1);
        eval("PG-3", "PG001", "A", u2, dept1);
        eval("PG-4", "PG001", "A", u1, rootOrgId);
        PermissionServiceHelper.grant(u1, dept1, "rsa_evalwith", VIEW, false);
        PermissionServiceHelper.grant(u1, dept2, "rsa_evalwith", ADVANCED, false);
        Host.login(u1, rootOrgId);
        // Worked case: PG-1 (u2, dept2) shows because ADVANCED covers dept2's bills regardless of
        // owner. PG-2 (u1, dept1) shows because under VIEW only u1's own bills count. PG-3 (u2,
        // dept1) and PG-4 (rootOrgId, no grant) are hidden, leaving [other, own].
        assertEquals(asList(other, own), Host.listRows(list()));
    }

    @Test
    void customDeleteDeletesTheWholeBatchAfterAConfirm() {
        long b1 = eval("PG-1", "PG001", "A", u1, rootOrgId);
        long b2 = eval("PG-2", "PG001", "A", u2, rootOrgId);
        long b3 = eval("PG-3", "PG002", "A", u1, rootOrgId);
        IFormView list = list();
        Host.selectListRows(list, b1);
        // Only b1 is selected, but the operation stops to ask first and deletes nothing, so all
        // three rows remain.
        assertFalse(Host.invokeOperation(list, "customdelete").isSuccess());
        assertEquals("系统将把评估号为PG001的所有单据删除，单据删除后，数据将无法恢复，是否确认删除？", Host.confirms(list).get(0).message);
        assertEquals(3, Host.listRows(list).size());

        // After the answer both PG001 bills are deleted, b2 included though it was not selected;
        // only b3 under PG002 stays.
        Host.answerConfirm(list);
        assertEquals(singletonList(b3), Host.listRows(list));
        assertNull(load(b2, "rsa_evalwith"));
        assertEquals(singletonList("删除成功。"), Host.messages(list, "success"));
    }

    @Test
    void customDeleteRefusedWithoutRightsOrOnceConfirmed() {
        long mine = eval("PG-1", "PG001", "A", u1, dept1);
        // PG002 has a confirmation bill in status C, so deleting its evaluation bill is refused
        // with a message and no confirm.
        long confirmed = eval("PG-2", "PG002", "C", u2, rootOrgId);
        bill(ackType, "QR-2", "PG002", "C", null, rootOrgId, risk);
        IFormView list = list();
        Host.selectListRows(list, confirmed);
        Host.invokeOperation(list, "customdelete");
        assertEquals(singletonList("所选单据：PG-2的评估结果已被确认，不允许删除。"), Host.messages(list, "message"));

        // u1 now holds VIEW and one more permission on the root org, but not ADVANCED, and custom
        // delete is refused for lack of the advanced-query right.
        PermissionServiceHelper.grant(u1, rootOrgId, "rsa_evalwith", VIEW, true);
        PermissionServiceHelper.grant(u1, rootOrgId, "rsa_evalwith", "4715e1f1000000ac", true);
        Host.login(u1, rootOrgId);
        IFormView clerks = list();
        Host.selectListRows(clerks, mine);
        Host.invokeOperation(clerks, "customdelete");
        assertEquals(singletonList("无“协同评估单”的 \"高级查询\" 权限，请联系管理员。"), Host.messages(clerks, "error"));
        // Neither refusal reached the confirm step on either list view.
        assertTrue(Host.confirms(list).isEmpty() && Host.confirms(clerks).isEmpty());
        assertNotNull(load(mine, "rsa_evalwith"));
    }

    @Test
    void submitAsksWhenNoRowIsOfTheEvaluatingDept() {
        // The risk was created with rootOrgId, which matches b2's org but not b1's dept1, so only
        // PG-1 is named in the question.
        long b1 = eval("PG-1", "PG001", "A", u1, dept1);
        long b2 = eval("PG-2", "PG001", "A", u2, rootOrgId);
        IFormView list = list();
        Host.selectListRows(list, b1, b2);
        assertFalse(Host.invokeOperation(list, "submitevalresult").isSuccess());
        assertEquals("风险评估单（PG-1）中，没有责任部门与评估部门相同的风险，请确认是否继续提交评估结果。", Host.confirms(list).get(0).message);
        assertEquals("A", status(b1));

        // One answer submits both selected rows, moving each to C.
        Host.answerConfirm(list);
        assertEquals(asList("C", "C"), asList(status(b1), status(b2)));

        // A new bill in dept2 under PG002 raises the same question; it is the second confirm
        // recorded on this list.
        long b3 = eval("PG-3", "PG002", "A", u1, dept2);
        Host.invokeOperation(list, "refresh");
        Host.selectListRows(list, b3);
        assertFalse(Host.invokeOperation(list, "submitevalresult").isSuccess());
        assertEquals("风险评估单（PG-3）中，没有责任部门与评估部门相同的风险，请确认是否继续提交评估结果。", Host.confirms(list).get(1).message);
    }

    @Test
    void customDeleteTakesTheBatchesOfSubmittedAndUnsubmittedRows() {
        // Status C alone does not block delete here, since no confirmation bill exists. Both
        // batches end up in one confirm and are deleted together.
        long submitted = eval("PG-1", "PG001", "C", u1, rootOrgId);
        long open = eval("PG-2", "PG002", "A", u2, rootOrgId);
        IFormView list = list();
        Host.selectListRows(list, submitted, open);
        Host.invokeOperation(list, "customdelete");
        String text = Host.confirms(list).get(0).message;
        assertTrue(text.contains("PG001") && text.contains("PG002"), text);
        Host.answerConfirm(list);
        assertTrue(Host.listRows(list).isEmpty());
        assertNull(load(open, "rsa_evalwith"));
    }

    @Test
    void revokeAndCallbackRefusedForSeveralRowsOrOnceConfirmationExists() {
        long b1 = eval("PG-1", "PG001", "C", u1, rootOrgId);
        long b2 = eval("PG-2", "PG001", "C", u2, rootOrgId);
        // This status-A confirmation bill for PG001 is what blocks the revoke once a single row is
        // selected.
        bill(ackType, "QR-1", "PG001", "A", null, rootOrgId, risk);
        IFormView list = list();
        Host.selectListRows(list, b1, b2);
        Host.invokeOperation(list, "revokevalresult");
        Host.invokeOperation(list, "callback");
        Host.selectListRows(list, b1);
        Host.invokeOperation(list, "revokevalresult");
        // Two selected rows give one tip each for revoke and callback; one row then hits the
        // error, and neither status nor shown forms change.
        assertEquals(asList("不支持批量撤回评估结果，请重新选择。", "不支持批量打回，请重新选择。"), Host.messages(list, "tip"));
        assertEquals(singletonList("已生成风险评估确认单，无法撤回评估结果。"), Host.messages(list, "error"));
        assertEquals("C", status(b1));
        assertTrue(Host.shownForms(list).isEmpty());
    }

    @Test
    void confirmAndCallbackOnTheList() {
        long b1 = eval("PG-1", "PG001", "C", u1, rootOrgId);
        long ack = bill(ackType, "QR-1", "PG001", "A", null, rootOrgId, risk);
        IFormView list = list();
        // Callback on a selected confirmation bill passes its id, as a string, in the pkid custom
        // parameter of the dialog.
        Host.selectListRows(list, ack);
        Host.invokeOperation(list, "callback");
        IFormView dialog = Host.lastChild(list);
        assertEquals(String.valueOf(ack), dialog.getFormShowParameter().getCustomParam("pkid"));
        Host.pickF7(dialog, "evaluser", new Object[] {u1});
        Host.setValue(dialog, "callbackinfo", "重评");
        Host.click(dialog, "btnok");
        Host.answerConfirm(dialog);
        assertEquals("A", status(b1));
        assertNull(load(ack, "rsa_evalwith"));

        // A new confirmation bill needs a refresh before it can be selected; success messages
        // accumulate on the list, so both appear in order.
        long ack2 = bill(ackType, "QR-2", "PG001", "A", null, rootOrgId, risk);
        Host.invokeOperation(list, "refresh");
        Host.selectListRows(list, ack2);
        assertTrue(Host.invokeOperation(list, "confirm").isSuccess());
        assertEquals("C", status(ack2));
        assertEquals(asList("打回成功。", "确认成功。"), Host.messages(list, "success"));
    }
}
