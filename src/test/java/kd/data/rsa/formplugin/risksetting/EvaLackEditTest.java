/*
 * Drives the confirmation layout of rsa_evalwith through its UI. The label follows the current
 * entry row, and confirm sets billstatus to C. Callback opens a dialog that sends the chosen
 * evaluators' bills back and deletes the confirmation bill. Before each test, one confirmation
 * bill in status A is built over risk1 and risk2. The callback tests check which bills are
 * reopened, deleted or left alone, and the refusals when the bill is already C or no evaluator is
 * picked.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.host.Host;

class EvaLackEditTest extends EvalWithTestBase {

    private long risk1;
    private long risk2;
    private long ack;

    @BeforeEach
    void data() {
        risk1 = risk("FX001", "C", rootOrgId, "PG001");
        risk2 = risk("FX002", "C", rootOrgId, null);
        // The confirmation bill lists risk1 before risk2, so entry row 0 shows FX001 and row 1
        // shows FX002.
        ack = bill(ackType, "QR001", "PG001", "A", null, rootOrgId, risk1, risk2);
    }

    private static String label(IFormView view) {
        // Reads the text the form puts in labelap1 for the current entry row; the tests compare it
        // with risk numbers.
        return ((Label) view.getControl("labelap1")).getText();
    }

    @Test
    void confirmationBillShowsRiskNumberOfCurrentRow() {
        // 按单据类型以确认单布局打开
        IFormView view = Host.openBill("rsa_evalwith", ack, null);
        assertEquals("FX001", label(view));
        // Clicking row 1 makes risk2's row current, so the label has to switch to FX002.
        Host.cellClick(view, "entryentity", "e_riskname", 1);
        assertEquals("FX002", label(view));
    }

    @Test
    void confirmConfirmsTheBill() {
        IFormView view = openFromRisk(risk1);
        assertTrue(Host.invokeOperation(view, "confirm").isSuccess());
        // Confirm has to update both the stored bill and the open form's model; checking only one
        // would miss a stale form.
        assertEquals("C", load(ack, "rsa_evalwith").getString("billstatus"));
        assertEquals("C", view.getModel().getValue("billstatus"));
        assertEquals(singletonList("确认成功。"), Host.messages(view, "success"));
    }

    @Test
    void callbackReturnsChosenEvaluatorsBillsAndDeletesTheConfirmation() {
        // b1 and b2 share evaluation number PG001 with the confirmation bill, while other uses
        // PG002 and must stay out of the candidates and unchanged.
        long b1 = bill(evalType, "PG-1", "PG001", "C", u1, rootOrgId, risk1);
        long b2 = bill(evalType, "PG-2", "PG001", "C", u2, rootOrgId, risk1);
        long other = bill(evalType, "PG-3", "PG002", "C", userId, rootOrgId, risk1);
        IFormView view = openFromRisk(risk1);

        Host.invokeOperation(view, "callback");
        IFormView dialog = Host.lastChild(view);
        assertEquals("rsa_evalwithcallback", dialog.getFormShowParameter().getFormId());
        // 只能选本评估号的评估人
        assertEquals(new HashSet<>(asList(u1, u2)), new HashSet<>(Host.f7Candidates(dialog, "evaluser")));
        // userId's bill is under PG002, so it is not a candidate and the pick is refused.
        assertFalse(Host.pickF7(dialog, "evaluser", new Object[] {userId}));
        assertTrue(Host.pickF7(dialog, "evaluser", new Object[] {u1}));
        Host.setValue(dialog, "callbackinfo", "分数偏高");
        Host.click(dialog, "btnok");
        // OK alone does nothing yet: the dialog waits for the confirm answer, and only after it
        // are the dialog and the bill form closed.
        assertFalse(Host.isClosed(dialog));
        Host.answerConfirm(dialog);

        assertTrue(Host.isClosed(dialog));
        assertTrue(Host.isClosed(view));
        assertEquals(singletonList("打回成功。"), Host.messages(view.getParentView(), "success"));
        // Only b1, the chosen evaluator's bill, goes back to A with the reason "分数偏高"; b2 and
        // other stay C, and the confirmation bill itself is gone.
        assertNull(load(ack, "rsa_evalwith"));
        DynamicObject back = load(b1, "rsa_evalwith");
        assertEquals(asList("A", "分数偏高"), asList(back.getString("billstatus"), back.getString("callbackinfo")));
        assertEquals("C", load(b2, "rsa_evalwith").getString("billstatus"));
        assertEquals("C", load(other, "rsa_evalwith").getString("billstatus"));
    }

    @Test
    void callbackOnTheBillOpenedFromTheMenuShowsSuccessOnTheMainPage() {
        bill(evalType, "PG-1", "PG001", "C", u1, rootOrgId, risk1);
        // Opened directly rather than through openFromRisk, yet the success message still lands on
        // the parent view.
        IFormView view = Host.openBill("rsa_evalwith", ack, null);
        Host.invokeOperation(view, "callback");
        IFormView dialog = Host.lastChild(view);
        assertTrue(Host.pickF7(dialog, "evaluser", new Object[] {u1}));
        Host.click(dialog, "btnok");
        Host.answerConfirm(dialog);

        assertTrue(Host.isClosed(view));
        assertEquals(singletonList("打回成功。"), Host.messages(view.getParentView(), "success"));
        assertNull(load(ack, "rsa_evalwith"));
    }

    @Test
    void callbackRefusedOnceConfirmedAndWithoutEvaluators() {
        // With the bill already C, callback is refused before any dialog opens.
        setStatus(ack, "C");
        IFormView view = openFromRisk(risk1);
        Host.invokeOperation(view, "callback");
        assertEquals(singletonList("只允许对处理中的风险评估确认单进行打回操作，请重新选择。"), Host.messages(view, "error"));
        assertNull(Host.lastChild(view));

        // 未选评估人：提示，确认单保留
        setStatus(ack, "A");
        Host.invokeOperation(view, "callback");
        IFormView dialog = Host.lastChild(view);
        Host.setValue(dialog, "callbackinfo", "重评");
        Host.click(dialog, "btnok");
        // The missing-evaluator tip appears only after the confirm answer, not on OK.
        Host.answerConfirm(dialog);
        assertEquals(singletonList("请选择需要重新评估的人员。"), Host.messages(view, "tip"));
        assertFalse(Host.isClosed(view));
        assertNotNull(load(ack, "rsa_evalwith"));
    }
}
