/*
 * Tests the result effect band editor through the same steps as the occurrence editor. It lists
 * only audited enabled bands, highest first. It saves edits, drops blank rows and renumbers the
 * matrix criteria. It refuses to delete a band the matrix references.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.rsa.formplugin.RiskScales;
import kd.data.rsa.formplugin.RsaTestBase;

class ResultEffectEditTest extends RsaTestBase {

    private static final String FORM = "rsa_resulteffectedit";

    @Test
    void listsAuditedEnabledBandsHighestFirst() {
        RiskScales s = new RiskScales();
        // The disabled band must be left out, so only the two fixture bands are listed.
        save("rsa_resulteffect", "number", "R9", "name", "停用", "scorefrom", 6, "scoreto", 9, "status", "C", "enable", "0");

        DynamicObjectCollection rows = Host.openForm(FORM, null).getModel().getEntryEntity("entryentity");

        assertEquals(2, rows.size());
        assertEquals(s.resHigh, rows.get(0).getLong("e_id"));
        assertEquals(s.resLow, rows.get(1).getLong("e_id"));
    }

    @Test
    void savesEditedBandsWithoutBlankRowsAndRenumbersTheMatrix() {
        RiskScales s = new RiskScales();
        IFormView view = Host.openForm(FORM, null);
        // Row 0 is resHigh because the grid lists the highest band first.
        Host.setValue(view, "e_scorefrom", 4, 0);          // 严重 (3,6] -> (4,6]
        // The new row stays blank, so after saving only the two original records exist.
        Host.invokeOperation(view, "newentry");

        assertTrue(Host.invokeOperation(view, "saveentry").isSuccess());

        assertEquals(4, load(s.resHigh, "rsa_resulteffect").getInt("scorefrom"));
        assertEquals(2, BusinessDataServiceHelper.load("rsa_resulteffect", "id", null).length);
        // Both criteria are read back to check that renumbering after a result band edit reaches
        // rows of either occurrence band.
        assertEquals("24", load(s.highHigh, "rsa_risklevelevacriteria").getString("number"));
        assertEquals("04", load(s.lowHigh, "rsa_risklevelevacriteria").getString("number"));
    }

    @Test
    void refusesDeletingABandTheMatrixUses() {
        // Only the stored bands and matrix criteria created by the fixture are needed here.
        new RiskScales();
        IFormView view = Host.openForm(FORM, null);

        // Row 0 is resHigh, which the matrix uses, so the delete fails with the error and both
        // rows stay.
        Host.selectRows(view, "entryentity", 0);
        assertFalse(Host.invokeOperation(view, "deleteentry").isSuccess());

        assertEquals("该行分录已被风险等级评价标准引用，不允许删除。", Host.messages(view, "error").get(0));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }
}
