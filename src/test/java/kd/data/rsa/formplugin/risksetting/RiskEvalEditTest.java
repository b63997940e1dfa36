/*
 * Drives the rsa_evalwith evaluation bill through the host: each test builds orgs, risks and bills
 * with the base-class helpers, opens the bill, sets fields or invokes operations, then checks the
 * live model and the stored record reloaded with load. Score edits check the derived descriptions,
 * score and level. The submit and revoke tests check how the status moves between A and C and
 * which confirmations or errors stop it. The last test checks that changeorg offers only permitted
 * orgs and saves the one picked.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.RiskScales;

class RiskEvalEditTest extends EvalWithTestBase {

    private RiskScales s;
    private long dept;
    private long risk1;
    private long risk2;

    @BeforeEach
    void data() {
        s = new RiskScales();
        // A department directly under the root org, so a bill can be owned by a different org than
        // its risks.
        dept = save("bos_org", "number", "d1", "name", "财务部", "parent", rootOrgId);
        // Both risks belong to the root org rather than dept; the submit test relies on that
        // difference.
        risk1 = risk("FX001", "C", rootOrgId, null);
        risk2 = risk("FX002", "C", rootOrgId, null);
    }

    private static int num(Object decimal) {
        // The model returns scores as BigDecimal, and intValue drops any fraction, so 20.00
        // compares as 20.
        return ((BigDecimal) decimal).intValue();
    }

    @Test
    void scoresFillDescriptionsScoreAndLevel() {
        IFormView view = Host.openBill("rsa_evalwith", bill(evalType, "PG-1", "XT-1", "A", u1, rootOrgId, risk1, risk2), null);
        IDataModel m = view.getModel();
        // Row 1 is the second risk's row; occurrence 4 and result 5 give the score 20 (4 × 5)
        // checked below.
        Host.setValue(view, "e_occscore", 4, 1);
        Host.setValue(view, "e_resultscore", 5, 1);
        assertEquals(asList("很可能", "严重", 20, s.high, "高"), asList(m.getValue("e_occdesc", 1), m.getValue("e_resultdesc", 1),
                num(m.getValue("e_score", 1)), ((kd.bos.dataentity.entity.DynamicObject) m.getValue("e_level", 1)).getPkValue(), m.getValue("e_leveldesc", 1)));

        // 9 lies outside (0,5], so the score is reset to 0 and the row's description, level and
        // level text are cleared.
        Host.setValue(view, "e_occscore", 9, 1);
        assertEquals("输入的数值不在发生可能性的评估分数范围(0,5]内，请重新输入。", Host.messages(view, "error").get(0));
        assertEquals(asList(0, "", null, ""), asList(num(m.getValue("e_occscore", 1)), m.getValue("e_occdesc", 1),
                m.getValue("e_level", 1), m.getValue("e_leveldesc", 1)));
        // The range text is the third argument of the first client call, written with a space
        // after the comma unlike the error message.
        assertEquals("(0, 5]", ((Object[]) ((kd.bos.mvc.form.FormView) view).getClientCalls().get(0)[2])[2]);

        // a score filled into a row other than the selected one (a batch fill) updates that row
        m.setValue("e_occscore", 1, 0);
        // Row 1 keeps the empty text left by the rejected 9, so the edit touched only row 0.
        assertEquals(asList("不太可能", ""), asList(m.getValue("e_occdesc", 0), m.getValue("e_occdesc", 1)));
    }

    @Test
    void submitUnderDeptWeightAsksWhenNoRowIsOfTheEvaluatingDept() {
        // The bill is owned by dept while its only row is risk1 of the root org.
        long pk = bill(evalType, "PG-1", "XT-1", "A", u1, dept, risk1);
        IFormView view = Host.openBill("rsa_evalwith", pk, null);
        Host.setValue(view, "e_occscore", 1, 0);
        // The first submit stops at a confirmation, so the operation reports failure and the
        // stored status stays A.
        assertFalse(Host.invokeOperation(view, "submitevalresult").isSuccess());
        assertEquals("A", load(pk, "rsa_evalwith").getString("billstatus"));

        // Answering the confirmation completes the submit: status C and the row's score are
        // stored, and the open view shows C without a refresh.
        Host.answerConfirm(view);
        assertEquals("C", load(pk, "rsa_evalwith").getString("billstatus"));
        assertEquals(1, num(load(pk, "rsa_evalwith").getDynamicObjectCollection("entryentity").get(0).get("e_occscore")));
        assertEquals("C", view.getModel().getValue("billstatus"));

        assertTrue(Host.invokeOperation(view, "revokevalresult").isSuccess());
        // After the revoke, the same mismatch asks again, for two confirmations in total.
        assertFalse(Host.invokeOperation(view, "submitevalresult").isSuccess());
        assertEquals(2, Host.confirms(view).size());
    }

    @Test
    void submitNeedsScoreSumWayAndRevokeStopsAtConfirmation() {
        long pk = bill(evalType, "PG-1", "XT-1", "C", u1, rootOrgId, risk1);
        IFormView view = Host.openBill("rsa_evalwith", pk, null);
        // Revoking from C back to A succeeds while no ackType bill exists.
        assertTrue(Host.invokeOperation(view, "revokevalresult").isSuccess());
        assertEquals("A", load(pk, "rsa_evalwith").getString("billstatus"));
        Host.setValue(view, "scoresumway", null);
        assertFalse(Host.invokeOperation(view, "submitevalresult").isSuccess());

        // The status is set directly in storage; the refresh makes the view read it, along with
        // the new ackType bill that shares XT-1, before the revoke runs.
        setStatus(pk, "C");
        bill(ackType, "QR-1", "XT-1", "A", null, rootOrgId, risk1);
        Host.invokeOperation(view, "refresh");
        assertFalse(Host.invokeOperation(view, "revokevalresult").isSuccess());
        assertEquals("C", load(pk, "rsa_evalwith").getString("billstatus"));
        // Errors collect on the view in call order.
        assertEquals(asList("分数汇总方式设置为空，请检查单据设置。", "已生成风险评估确认单，无法撤回评估结果。"), Host.messages(view, "error"));
    }

    @Test
    void changeOrgPicksAPermittedOrgAndSavesIt() {
        long pk = bill(evalType, "PG-1", "XT-1", "A", u1, rootOrgId, risk1);
        // The grant covers only dept, so after this login the picker lists dept alone.
        PermissionServiceHelper.grant(u1, dept, "rsa_evalwith", "3K91QVPAR3AZ", false);
        Host.login(u1, rootOrgId);
        IFormView view = Host.openBill("rsa_evalwith", pk, null);
        Host.invokeOperation(view, "changeorg");
        IFormView orgs = Host.lastChild(view);
        assertEquals(singletonList(dept), Host.listRows(orgs));

        // Returning dept saves the new duty org at once and also updates the open model.
        Host.returnListRows(orgs, dept);
        assertEquals(dept, load(pk, "rsa_evalwith").getLong("dutyorg_id"));
        assertEquals(dept, view.getModel().getValue("dutyorg_id"));
        assertEquals(singletonList("变更评估部门成功。"), Host.messages(view, "success"));
    }
}
