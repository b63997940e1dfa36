/*
 * Exercises the rsa_risklevelevacriteriaedit form, which shows the risk-level evaluation matrix as
 * entry rows, one per stored rsa_risklevelevacriteria record, and writes them back on saveentry. A
 * new RiskScales supplies the ids of the bands, levels and matrix records the form loads, three
 * rows in all. Rows carry an ifmodify flag, 2 for unchanged loaded rows and 1 once edited, and
 * saving renumbers records from their occurrence and result bands, drops blank rows and deletes
 * removed ones. Assertions read stored records through load or BusinessDataServiceHelper.load.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.RiskScales;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskLevelEvaCriteriaEditTest extends RsaTestBase {

    private static final String FORM = "rsa_risklevelevacriteriaedit";
    private static final String MATRIX = "rsa_risklevelevacriteria";

    @Test
    void listsEveryMatrixRowByNumberDescending() {
        RiskScales s = new RiskScales();

        IFormView view = Host.openForm(FORM, null);

        IDataModel m = view.getModel();
        assertEquals(3, m.getEntryRowCount("entryentity"));
        assertEquals(s.highHigh, m.getValue("evacriteria_id", 0));
        assertEquals(s.occHigh, m.getValue("occurpossibility_id", 0));
        assertEquals(s.resHigh, m.getValue("resulteffect_id", 0));
        assertEquals(s.high, m.getValue("risklevel_id", 0));
        assertEquals("2", m.getValue("ifmodify", 2));
        assertFalse(m.getDataChanged());
    }

    @Test
    void editedRowIsMarkedAndSavedWithItsNewNumber() {
        RiskScales s = new RiskScales();
        IFormView view = Host.openForm(FORM, null);

        // Only the edited row turns to 1; after saving the record holds the new band and number
        // 20, and the flag is back to 2.
        Host.setValue(view, "occurpossibility", s.occHigh, 2);     // 不太可能×轻微 -> 很可能×轻微
        assertEquals("1", view.getModel().getValue("ifmodify", 2));
        assertEquals("2", view.getModel().getValue("ifmodify", 1));
        Host.invokeOperation(view, "saveentry");

        DynamicObject row = load(s.lowLow, MATRIX);
        assertEquals(s.occHigh, row.get("occurpossibilityid_id"));
        assertEquals("20", row.getString("number"));
        assertEquals("保存成功。", Host.messages(view, "success").get(0));
        assertEquals("2", view.getModel().getValue("ifmodify", 0));
    }

    @Test
    void newRowIsSavedAuditedWithItsNumber() {
        RiskScales s = new RiskScales();
        IFormView view = Host.openForm(FORM, null);
        // The new row becomes index 3; once saved it is stored with status C, enable 1 and number
        // 20, the same number the edited high-occurrence, low-result row got.
        Host.invokeOperation(view, "newentry");
        Host.setValue(view, "occurpossibility", s.occHigh, 3);
        Host.setValue(view, "resulteffect", s.resLow, 3);
        Host.setValue(view, "risklevel", s.high, 3);

        Host.invokeOperation(view, "saveentry");

        DynamicObject added = BusinessDataServiceHelper.load(MATRIX, "id,number,risklevelid,status,enable",
                new QFilter[] {new QFilter("occurpossibilityid.id", "=", s.occHigh), new QFilter("resulteffectid.id", "=", s.resLow)})[0];
        assertEquals("20", added.getString("number"));
        assertEquals(s.high, added.get("risklevelid_id"));
        assertEquals("C", added.getString("status"));
        assertEquals("1", added.getString("enable"));
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * Raising the high occurrence band's scorefrom to 3 changes highHigh's number to 33 on the
     * next save although no row was edited, while lowLow stays 00.
     */
    @Test
    void loadedRowIsRenumberedWhenItsBandMoved() {
        RiskScales s = new RiskScales();
        DynamicObject band = load(s.occHigh, "rsa_occurpossibility");
        band.set("scorefrom", 3);
        SaveServiceHelper.save(new DynamicObject[] {band});
        IFormView view = Host.openForm(FORM, null);

        Host.invokeOperation(view, "saveentry");

        assertEquals("33", load(s.highHigh, MATRIX).getString("number"));
        assertEquals("00", load(s.lowLow, MATRIX).getString("number"));
    }

    @Test
    void removedRowsAreDeletedOnlyAtTheNextSave() {
        RiskScales s = new RiskScales();
        IFormView view = Host.openForm(FORM, null);

        // Deleting rows 0 and 2 only removes them from the grid; their records stay until
        // saveentry.
        Host.selectRows(view, "entryentity", 0, 2);
        Host.invokeOperation(view, "deleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertNotNull(load(s.highHigh, MATRIX));
        Host.invokeOperation(view, "newentry");

        // The added blank row is not stored, so lowHigh is the only record left.
        Host.invokeOperation(view, "saveentry");
        assertNull(load(s.highHigh, MATRIX));
        assertNull(load(s.lowLow, MATRIX));
        assertNotNull(load(s.lowHigh, MATRIX));
        assertEquals(1, BusinessDataServiceHelper.load(MATRIX, "id", null).length);
    }

    @Test
    void blankRowsAreDroppedAndTheirRecordsDeleted() {
        RiskScales s = new RiskScales();
        IFormView view = Host.openForm(FORM, null);
        // Clearing both bands makes row 0 blank; saving drops it and deletes its record, and the
        // blank new row is dropped too, leaving two rows and two records.
        Host.setValue(view, "occurpossibility", null, 0);
        Host.setValue(view, "resulteffect", null, 0);
        Host.invokeOperation(view, "newentry");

        Host.invokeOperation(view, "saveentry");

        assertNull(load(s.highHigh, MATRIX));
        assertEquals(2, BusinessDataServiceHelper.load(MATRIX, "id", null).length);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }
}
