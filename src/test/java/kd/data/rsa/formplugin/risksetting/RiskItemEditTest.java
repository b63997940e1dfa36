/*
 * Drives the rsa_riskitem bill through the Host harness and checks how picking, changing or
 * clearing a financial indicator reshapes the form: which indicators and dimensions the F7 pickers
 * offer, which fields are enabled, visible or greyed, which unit options the combo lists, and how
 * units spread to range rows. The @BeforeEach method stores the fixture every test shares: three
 * analysis systems tied to module ranges, two dimensions and four indicators whose ids go into
 * fields. Tests open a view, act on it through Host calls such as setValue, pickF7 and
 * invokeOperation, then read the model, the FormView state, the recorded messages or the shown
 * forms. Later tests also store risk items and events to check how saved bills are locked and
 * copied.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskItemEditTest extends RsaTestBase {

    /**
     * Ids of the stored dimensions and indicators, set again by analysisPlatform before each test;
     * indicator reads region and product, so both must be saved before any indicator is.
     */
    private long region;
    private long product;
    private long amount;
    private long quantity;
    private long bare;
    private long foreign;

    /** Two dimensions; indicators of the app's system, of a child app's system and of another app's system. */
    @BeforeEach
    void analysisPlatform() {
        // An app record whose masterid is the module range of S1, while S2 uses this record's own
        // id; the candidate test expects indicators of S1 and S2 to be offered and the S3
        // indicator to be refused.
        DynamicObject childApp = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        childApp.set("id", "0N9BMKTGBIA1");
        childApp.set("masterid", "0N9BMKTGBIA0");
        SaveServiceHelper.save(new DynamicObject[]{childApp});
        long rsaSystem = save("pa_anasystemsetting", "number", "S1", "modulerange", "0N9BMKTGBIA0");
        long childSystem = save("pa_anasystemsetting", "number", "S2", "modulerange", "0N9BMKTGBIA1");
        long otherSystem = save("pa_anasystemsetting", "number", "S3", "modulerange", "OTHERAPP");
        region = save("pa_dimension", "number", "region", "name", "地区", "dimensiontype", "1");
        product = save("pa_dimension", "number", "product", "name", "产品", "dimensiontype", "3");
        // amount requires region, quantity has region optional, bare has no dimension rows, and
        // foreign requires region but sits in the other app's system; the unit categories 1, 2 and
        // 0 decide the unit options the unit tests expect.
        amount = indicator("收入", "1", rsaSystem, true);
        quantity = indicator("销量", "2", childSystem, false);
        bare = indicator("评分", "0", rsaSystem, null);
        foreign = indicator("外部", "1", otherSystem, true);
    }

    /** An indicator with the region (required when given) and product dimensions; no dimensions for null. */
    private long indicator(String name, String unitCategory, long system, Boolean regionRequired) {
        DynamicObject idx = BusinessDataServiceHelper.newDynamicObject("pa_fasindex");
        idx.set("name", name);
        idx.set("unitcategory", unitCategory);
        idx.set("system", system);
        // Row order matters: the other-dimension picker is expected to list region before product.
        if (regionRequired != null) {
            DynamicObjectCollection rows = idx.getDynamicObjectCollection("entryentity");
            DynamicObject r = rows.addNew();
            r.set("dimension", region);
            r.set("isnecessity", regionRequired);
            r = rows.addNew();
            r.set("dimension", product);
            r.set("isnecessity", false);
        }
        SaveServiceHelper.save(new DynamicObject[]{idx});
        // The pk is read from the same object after saving, so the save must put the generated id
        // on it.
        return (Long) idx.getPkValue();
    }

    /**
     * Opens a new risk item and sets its create org to the base class's rootOrgId, the state most
     * tests start from.
     */
    private IFormView newItem() {
        IFormView view = Host.openBill("rsa_riskitem", null, null);
        Host.setValue(view, "createorg", rootOrgId);
        return view;
    }

    /**
     * Reads fbasedataid_id from each row of a multi-select base-data field; a field with no rows
     * gives an empty list, and the cast assumes the value is a DynamicObjectCollection.
     */
    private static List<Object> ids(IDataModel m, String key) {
        List<Object> l = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) m.getValue(key)) l.add(row.get("fbasedataid_id"));
        return l;
    }

    /**
     * Values of the numericalunit combo's current options, in order, so the option list can be
     * compared after each change.
     */
    private static List<String> unitOptions(IFormView view) {
        List<String> l = new ArrayList<>();
        for (ComboItem i : ((ComboEdit) view.getControl("numericalunit")).getComboItems()) l.add(i.getValue());
        return l;
    }

    /**
     * The concrete FormView is needed for getEnable, getVisible and getControlMetadata, which read
     * UI state that IFormView does not expose here.
     */
    private static FormView fv(IFormView view) {
        return (FormView) view;
    }

    @Test
    void newItemGreysFixedFieldsHidesUnitsAndDisablesValueType() {
        // Opened with no create org and no indicator, so this is the untouched initial state.
        FormView view = fv(Host.openBill("rsa_riskitem", null, null));

        // Value type stays disabled until an indicator is picked, and both unit fields start
        // hidden.
        assertEquals(Boolean.FALSE, view.getEnable("valuetype"));
        assertEquals(asList(false, false), asList(view.getVisible("numericalunit"), view.getVisible("fasindexunit")));
        // Each fixed field gets font colour #b2b2b2 in its control metadata; number gets no
        // metadata at all on a new bill, unlike a saved bill referenced by an event.
        for (String f : new String[]{"group", "createorg", "defaultdimension", "model", "ctrlstrategy", "fasindexunit"}) {
            Map<?, ?> item = (Map<?, ?>) view.getControlMetadata(f).get("item");
            assertEquals("#b2b2b2", item.get("fc"), f);
        }
        assertNull(view.getControlMetadata("number"));
    }

    @Test
    void pickingAnIndicatorFillsModelDimensionsAndUnitsAndClearingEmptiesThem() {
        IFormView view = newItem();
        IDataModel m = view.getModel();

        // foreign is missing from the candidates and picking it returns false, while amount is
        // accepted.
        assertEquals(new HashSet<>(asList(amount, quantity, bare)), new HashSet<>(Host.f7Candidates(view, "fasindex")));
        assertFalse(Host.pickF7(view, "fasindex", foreign));
        assertTrue(Host.pickF7(view, "fasindex", amount));

        // Only region is filled, being amount's one required dimension; value type defaults to 00
        // and the unit to 0.
        assertEquals(asList((Object) region), ids(m, "defaultdimension"));
        assertEquals(asList("00", "0"), asList(m.getValue("valuetype"), m.getValue("numericalunit")));
        assertEquals(Boolean.TRUE, fv(view).getEnable("valuetype"));
        // With unit category 1 and value type 00 the combo offers four units and fasindexunit is
        // captioned 指标币别.
        assertEquals(asList("0", "1", "2", "3"), unitOptions(view));
        assertEquals("指标币别", String.valueOf(fv(view).getControlMetadata("fasindexunit").get("caption")));
        // The model field takes the analysis system S1 the indicator belongs to.
        DynamicObject model = (DynamicObject) m.getValue("model");
        assertEquals("S1", model.getString("number"));

        assertTrue(Host.pickF7(view, "otherdimension", new Object[]{product}));
        assertEquals(asList((Object) product), ids(m, "otherdimension"));
        // Clearing the indicator also empties the hand-picked other dimension, clears the model
        // and disables value type again.
        Host.setValue(view, "fasindex", null);

        assertEquals(Collections.emptyList(), ids(m, "defaultdimension"));
        assertEquals(Collections.emptyList(), ids(m, "otherdimension"));
        assertNull(m.getValue("model"));
        assertEquals(Boolean.FALSE, fv(view).getEnable("valuetype"));
    }

    @Test
    void aNewItemTakesTheLoginOrgAsCreateOrgForTheIndicatorsDimensions() {
        // createorg is never set here, yet the bill ends with rootOrgId and still finds the
        // indicator's required dimension.
        IFormView view = Host.openBill("rsa_riskitem", null, null);

        assertTrue(Host.pickF7(view, "fasindex", amount));

        assertEquals(rootOrgId, view.getModel().getValue("createorg_id"));
        assertEquals(asList((Object) region), ids(view.getModel(), "defaultdimension"));
    }

    @Test
    void dimensionPickersOfferTheIndicatorsRequiredOrAllDimensions() {
        IFormView view = newItem();
        Host.pickF7(view, "fasindex", amount);

        // The default picker offers only required dimensions, here region; the other picker offers
        // every dimension of the indicator in row order.
        assertEquals(asList((Object) region), Host.f7Candidates(view, "defaultdimension"));
        assertEquals(asList((Object) region, product), Host.f7Candidates(view, "otherdimension"));
    }

    @Test
    void anIndicatorOfAnotherOrgGivesTheCreateOrgNoDimensions() {
        // The indicator is moved to west while the bill's create org is east; picking it then
        // fills no dimension and the other-dimension picker has no candidates (null).
        long east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        long west = save("bos_org", "number", "w", "name", "华西", "parent", rootOrgId);
        DynamicObject idx = load(amount, "pa_fasindex");
        idx.set("createorg", west);
        SaveServiceHelper.save(new DynamicObject[]{idx});
        IFormView view = Host.openBill("rsa_riskitem", null, null);
        Host.setValue(view, "createorg", east);

        Host.pickF7(view, "fasindex", amount);

        assertEquals(Collections.emptyList(), ids(view.getModel(), "defaultdimension"));
        assertNull(Host.f7Candidates(view, "otherdimension"));
    }

    @Test
    void dimensionPickersNeedAnIndicatorWithDimensions() {
        IFormView view = newItem();

        // Each null candidate list records one tip, in order: no indicator yet, then quantity with
        // no required dimension, then bare with no dimensions at all.
        assertNull(Host.f7Candidates(view, "otherdimension"));
        Host.pickF7(view, "fasindex", quantity);
        assertNull(Host.f7Candidates(view, "defaultdimension"));
        Host.pickF7(view, "fasindex", bare);
        assertNull(Host.f7Candidates(view, "otherdimension"));

        assertEquals(asList("请先选择指标", "没找到符合条件的维度", "没找到符合条件的维度"), Host.messages(view, "tip"));
    }

    @Test
    void valueTypeAndUnitKeepOptionsAndRowUnitsConsistent() {
        IFormView view = newItem();
        IDataModel m = view.getModel();
        Host.pickF7(view, "fasindex", amount);
        // Two range rows are added so the spread of units to entry rows can be seen.
        Host.invokeOperation(view, "newentry");
        Host.invokeOperation(view, "newentry");

        // Value type 01 adds option 4 and forces the header unit and both row units to 4; going
        // back to 00 drops 4 and resets all three to 0.
        Host.setValue(view, "valuetype", "01");
        assertEquals(asList("0", "1", "2", "3", "4"), unitOptions(view));
        assertEquals(asList("4", "4", "4"), asList(m.getValue("numericalunit"), m.getValue("unit", 0), m.getValue("unit", 1)));

        // A new header unit is copied to every range row.
        Host.setValue(view, "numericalunit", "2");
        assertEquals(asList("2", "2"), asList(m.getValue("unit", 0), m.getValue("unit", 1)));

        Host.setValue(view, "valuetype", "00");
        assertEquals(asList("0", "1", "2", "3"), unitOptions(view));
        assertEquals(asList("0", "0", "0"), asList(m.getValue("numericalunit"), m.getValue("unit", 0), m.getValue("unit", 1)));
    }

    @Test
    void unitOptionsFollowTheIndicatorsUnitCategory() {
        IFormView view = newItem();
        FormView v = fv(view);

        // bare's unit category 0 gives six options, shows numericalunit and hides fasindexunit.
        Host.pickF7(view, "fasindex", bare);
        assertEquals(asList("0", "1", "2", "3", "4", "5"), unitOptions(view));
        assertEquals(asList(true, false), asList(v.getVisible("numericalunit"), v.getVisible("fasindexunit")));

        // quantity's category 2 cuts the options to 0 and 4, hides numericalunit and shows
        // fasindexunit captioned 指标单位 instead.
        Host.pickF7(view, "fasindex", quantity);
        assertEquals(asList("0", "4"), unitOptions(view));
        assertEquals(asList(false, true), asList(v.getVisible("numericalunit"), v.getVisible("fasindexunit")));
        assertEquals("指标单位", String.valueOf(v.getControlMetadata("fasindexunit").get("caption")));
        // Value type 03 shows numericalunit again with value 4; back to 00 hides it and resets it
        // to 0.
        Host.setValue(view, "valuetype", "03");
        assertEquals(asList(true, "4"), asList(v.getVisible("numericalunit"), view.getModel().getValue("numericalunit")));
        Host.setValue(view, "valuetype", "00");
        assertEquals(asList(false, "0"), asList(v.getVisible("numericalunit"), view.getModel().getValue("numericalunit")));
    }

    /** A stored item of the amount indicator, value type 00 and unit 万. */
    private long storedItem(String number) {
        return save("rsa_riskitem", "number", number, "name", "收入下降", "createorg", rootOrgId,
                "fasindex", amount, "valuetype", "00", "numericalunit", "2");
    }

    @Test
    void savedItemReferencedByAnEventLocksNumberIndicatorAndValueType() {
        // The event's reference is what locks the item; savedItemWithoutEventsStaysEditable is the
        // case without one.
        long item = storedItem("RI-1");
        save("rsa_riskevent", "billno", "E-1", "riskitem", item);

        FormView view = fv(Host.openBill("rsa_riskitem", item, null));

        // number, indicator and value type are disabled and number is greyed, while the unit
        // options still follow value type 00 and the indicator's category.
        assertEquals(asList(false, false, false), asList(view.getEnable("number"), view.getEnable("fasindex"), view.getEnable("valuetype")));
        assertEquals("#b2b2b2", ((Map<?, ?>) view.getControlMetadata("number").get("item")).get("fc"));
        assertEquals(asList("0", "1", "2", "3"), unitOptions(view));
    }

    @Test
    void copyOfASavedItemIsNewAndShowsTheUnitsOfItsIndicator() {
        // Status C and a range row ending at 10 are stored first, so the copy has both a header
        // and an entry whose ids and status must be reset.
        DynamicObject stored = load(storedItem("RI-3"), "rsa_riskitem");
        stored.set("status", "C");
        stored.getDynamicObjectCollection("entryentity").addNew().set("end", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        IFormView bill = Host.openBill("rsa_riskitem", stored.getPkValue(), null);

        assertTrue(Host.invokeOperation(bill, "copy").isSuccess());

        // The copy opens as a child of the bill, which Host.lastChild returns.
        FormView copy = fv(Host.lastChild(bill));
        IDataModel m = copy.getModel();
        // The copy has no id, an empty number and status A but keeps the indicator; its range row
        // has no id and keeps unit 2.
        assertEquals(asList(null, "", "A", amount), asList(m.getValue("id"), m.getValue("number"), m.getValue("status"), m.getValue("fasindex_id")));
        assertEquals(asList(null, "2"), asList(m.getEntryEntity("entryentity").get(0).get("id"), m.getValue("unit", 0)));
        // Both unit fields are shown on the copy, unlike a new bill before an indicator is picked.
        assertEquals(asList(true, true), asList(copy.getVisible("numericalunit"), copy.getVisible("fasindexunit")));
        assertEquals(asList("0", "1", "2", "3"), unitOptions(copy));
    }

    @Test
    void savedItemWithoutEventsStaysEditable() {
        FormView view = fv(Host.openBill("rsa_riskitem", storedItem("RI-2"), null));

        // With no event reference the enable state of number is never set (null) and no metadata
        // is added.
        assertNull(view.getEnable("number"));
        assertNull(view.getControlMetadata("number"));
    }

    @Test
    void previewOpensTheCalculationReportOfTheIndicatorForTheCreateOrg() {
        IFormView view = newItem();
        Host.pickF7(view, "fasindex", amount);

        // Preview opens pa_fasindex_testcalculate in a new main tab, passing the indicator id and
        // the create org id as a string.
        Host.itemClick(view, "preview");

        FormShowParameter p = Host.shownForms(view).get(0);
        assertEquals("pa_fasindex_testcalculate", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(asList((Object) amount, String.valueOf(rootOrgId)), asList(p.getCustomParam("fasindex"), p.getCustomParam("useOrgId")));
    }

    @Test
    void previewNeedsIndicatorAndCreateOrg() {
        // The first click has neither indicator nor create org and records only the indicator tip;
        // after the org is cleared again the second click records the create-org tip, and neither
        // click shows a form.
        IFormView view = Host.openBill("rsa_riskitem", null, null);
        Host.itemClick(view, "preview");
        Host.setValue(view, "createorg", rootOrgId);
        Host.pickF7(view, "fasindex", amount);
        Host.setValue(view, "createorg", null);
        Host.itemClick(view, "preview");

        assertEquals(asList("请先选择指标", "请先选择创建组织"), Host.messages(view, "tip"));
        assertTrue(Host.shownForms(view).isEmpty());
    }

    @Test
    void newRangeRowStartsAtThePreviousEndWithTheUnit() {
        IFormView view = newItem();
        IDataModel m = view.getModel();
        Host.pickF7(view, "fasindex", amount);
        Host.setValue(view, "numericalunit", "2");
        Host.invokeOperation(view, "newentry");
        // The first row ends at 100, so the next new row must start at 100.
        Host.setValue(view, "end", new BigDecimal("100"), 0);

        Host.invokeOperation(view, "newentry");

        assertEquals(asList("2", "2"), asList(m.getValue("unit", 0), m.getValue("unit", 1)));
        // compareTo is used because BigDecimal.equals also compares scale, which the stored start
        // may not share with 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) m.getValue("start", 1)));
    }
}
