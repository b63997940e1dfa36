/*
 * Checks the case where the confirmation bill is deleted while the callback dialog is open. The
 * next evaluator lookup then closes the dialog and posts a tip on the opening form, which stays
 * open.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.datastore.MemoryStore;

class EvalCallBackFormPluginTest extends EvalWithTestBase {

    @Test
    void evaluatorLookupOnDeletedBillTellsTheOpenerAndCloses() {
        long risk = risk("FX001", "C", rootOrgId, "PG001");
        long ack = bill(ackType, "QR001", "PG001", "A", null, rootOrgId, risk);
        IFormView view = openFromRisk(risk);
        Host.invokeOperation(view, "callback");
        IFormView dialog = Host.lastChild(view);

        // Removes the bill beneath the open dialog; the F7 lookup on evaluser is what has to
        // notice it.
        MemoryStore.delete("rsa_evalwith", ack);
        Host.f7Candidates(dialog, "evaluser");

        assertTrue(Host.isClosed(dialog));
        assertEquals(singletonList("需打回的单据在系统中不存在，可能已经被删除。"), Host.messages(view, "tip"));
        assertFalse(Host.isClosed(view));
    }
}
