/*
 * Tests the occurrence possibility band editor. It loads bands into an entry grid, lets rows be
 * added, edited and deleted, and writes the grid back on saveentry. RiskScales supplies two
 * audited, enabled bands and matrix criteria that reference them. Bands saved here check the
 * listing filter and deletion rules. Criteria numbers are read back after saving because saving
 * the bands renumbers the matrix.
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

class OccurPossibilityEditTest extends RsaTestBase {

    private static final String FORM = "rsa_occpossibilityedit";

    @Test
    void listsAuditedEnabledBandsHighestFirst() {
        RiskScales s = new RiskScales();
        // Neither the status-A band nor the disabled status-C band may be listed, which leaves
        // just the two fixture bands.
        save("rsa_occurpossibility", "number", "O8", "name", "草稿", "scorefrom", 5, "scoreto", 8, "status", "A", "enable", "1");
        save("rsa_occurpossibility", "number", "O9", "name", "停用", "scorefrom", 8, "scoreto", 9, "status", "C", "enable", "0");

        IFormView view = Host.openForm(FORM, null);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Rows are sorted by score, highest first, so occHigh is row 0.
        assertEquals(2, rows.size());
        assertEquals(s.occHigh, rows.get(0).getLong("e_id"));
        assertEquals("很可能", rows.get(0).getString("e_name"));
        assertEquals(s.occLow, rows.get(1).getLong("e_id"));
        // Filling the grid on open does not mark the model changed.
        assertFalse(view.getModel().getDataChanged());

        // A band stored after the form opened appears only after refreshentry. With scores 5 to 9
        // it sorts to row 0.
        RiskScales.band("rsa_occurpossibility", "O3", "几乎确定", 5, 9);
        Host.invokeOperation(view, "refreshentry");
        assertEquals("几乎确定", view.getModel().getValue("e_name", 0).toString());
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void savesEditedBandsWithoutBlankRowsAndRenumbersTheMatrix() {
        RiskScales s = new RiskScales();
        IFormView view = Host.openForm(FORM, null);
        Host.setValue(view, "e_scorefrom", 1, 1);          // 不太可能 (0,2] -> (1,2]
        // This blank row must be dropped at save, so three records remain: the two fixture bands
        // plus O3.
        Host.invokeOperation(view, "newentry");            // left blank
        Host.invokeOperation(view, "newentry");
        // Row 3 is the second new row, since rows 0 and 1 are fixture bands and row 2 is the blank
        // one.
        Host.setValue(view, "e_number", "O3", 3);
        Host.setValue(view, "e_name", "几乎确定", 3);
        Host.setValue(view, "e_scorefrom", 5, 3);
        Host.setValue(view, "e_scoreto", 9, 3);

        assertTrue(Host.invokeOperation(view, "saveentry").isSuccess());

        assertEquals(1, load(s.occLow, "rsa_occurpossibility").getInt("scorefrom"));
        assertEquals(3, BusinessDataServiceHelper.load("rsa_occurpossibility", "id", null).length);
        // With a third occurrence band saved, the criteria keys change: low/low becomes "10" and
        // high/high becomes "23".
        assertEquals("10", load(s.lowLow, "rsa_risklevelevacriteria").getString("number"));
        assertEquals("23", load(s.highHigh, "rsa_risklevelevacriteria").getString("number"));
        // After saving, the grid rows carry their stored ids.
        assertTrue(view.getModel().getEntryEntity("entryentity").get(0).getLong("e_id") != 0L);
    }

    @Test
    void refusesDeletingABandTheMatrixUses() {
        RiskScales s = new RiskScales();
        IFormView view = Host.openForm(FORM, null);

        // Row 1 is occLow, which fixture matrix criteria reference. Deletion is refused, the grid
        // keeps both rows and the record stays stored.
        Host.selectRows(view, "entryentity", 1);
        assertFalse(Host.invokeOperation(view, "deleteentry").isSuccess());

        assertEquals("该行分录已被风险等级评价标准引用，不允许删除。", Host.messages(view, "error").get(0));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertNotNull(load(s.occLow, "rsa_occurpossibility"));
    }

    @Test
    void unusedAndUnsavedBandsAreDeletedAtSave() {
        RiskScales s = new RiskScales();
        // No matrix criterion references this band, and its higher scores put it at row 0 of the
        // grid.
        long unused = RiskScales.band("rsa_occurpossibility", "O3", "几乎确定", 5, 9);
        IFormView view = Host.openForm(FORM, null);
        Host.invokeOperation(view, "newentry");
        Host.setValue(view, "e_number", "O4", 3);

        // Row 3 is the new O4 row, which was never saved, so deleting it only drops it from the
        // grid.
        Host.selectRows(view, "entryentity", 3);
        assertTrue(Host.invokeOperation(view, "deleteentry").isSuccess());
        // Row 0 is the unreferenced band. Its deletion is allowed, and its record is gone once the
        // grid is saved.
        Host.selectRows(view, "entryentity", 0);
        assertTrue(Host.invokeOperation(view, "deleteentry").isSuccess());
        assertTrue(Host.invokeOperation(view, "saveentry").isSuccess());

        assertTrue(Host.messages(view, "error").isEmpty());
        assertNull(load(unused, "rsa_occurpossibility"));
        assertEquals(2, BusinessDataServiceHelper.load("rsa_occurpossibility", "id", null).length);
        assertEquals(s.occHigh, view.getModel().getEntryEntity("entryentity").get(0).getLong("e_id"));
    }
}
