/*
 * Tests the rsa_riskevent warning bill: warning() stores a warning with two detail rows, optional
 * dimension JSON and dated remarks, and each test opens it in the host and checks its layout, the
 * displayed values or an operation. On opening, the form should add one grid column per stored
 * dimension, fill the display fields of every row and list remarks newest first, without marking
 * the model changed. The closewarn, process and createriskwork tests check which status codes each
 * action accepts and what it saves or refuses. params builds custom-parameter maps and is also
 * used by RiskEventListTest.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskEventEditTest extends RsaTestBase {

    /** A warning with two detail rows and remarks of the given days (oldest first), other dimensions as stored JSON. */
    static long warning(String status, String dimensions, long orgId, int... remarkDays) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("rsa_riskevent");
        // The bill number combines the status and the remark count, e.g. YJ-0-3 for status 0 with
        // three remarks, so warnings that share both also share a number.
        e.set("billno", "YJ-" + status + "-" + remarkDays.length);
        e.set("name", "资产负债率预警");
        e.set("org", orgId);
        e.set("status", status);
        // Unit code 2 shows as 万 in the unit column; the second test switches it to 0 to get no
        // unit.
        e.set("numericalunit", "2");
        // Each call saves a new pa_fasindex, whose name is the text the detail rows display.
        e.set("fasindex", save("pa_fasindex", "number", "F01", "name", "资产负债率"));
        e.set("otherdimensionvalue_tag", dimensions);
        DynamicObjectCollection rows = e.getDynamicObjectCollection("entryentity");
        // The empty string gives a second row with a null value, which the form shows as zero.
        for (String v : new String[]{"12.5", ""}) {
            DynamicObject row = rows.addNew();
            row.set("displayperiod", "2024-01");
            row.set("displayvalue", v.isEmpty() ? null : new BigDecimal(v));
            row.set("displayrang", "[10,20)");
            // Every row gets the same other-dimension JSON, which the detail dialog receives as
            // its parameter.
            row.set("otherdimension_tag", "{\"区域\":\"华东\"}");
        }
        DynamicObjectCollection remarks = e.getDynamicObjectCollection("remarkentryentity");
        for (int day : remarkDays) {
            DynamicObject r = remarks.addNew();
            r.set("processremark", "第" + day + "天");
            // Day N becomes N × 86,400,000 ms after the epoch, e.g. day 3 is 259,200,000; the long
            // literal keeps the product from overflowing int.
            r.set("remarkdate", new Date(day * 86_400_000L));
        }
        SaveServiceHelper.save(new DynamicObject[]{e});
        return (Long) e.getPkValue();
    }

    private String twoDimensions() {
        // Type 3 gets enum items; value A maps to the title 线上, which the grid cell shows.
        long channel = save("pa_dimension", "number", "channel", "name", "渠道", "dimensiontype", "3");
        DynamicObject dim = load(channel, "pa_dimension");
        DynamicObject item = dim.getDynamicObjectCollection("entryentityenums").addNew();
        item.set("value", "A");
        item.set("title", "线上");
        SaveServiceHelper.save(new DynamicObject[]{dim});
        // Type 4 has no items, so its value 华东 is shown as stored.
        long region = save("pa_dimension", "number", "region", "name", "区域", "dimensiontype", "4");
        // The JSON refers to dimensions by their saved ids, so it can only be built after both
        // saves.
        return "[{\"dimensionId\":" + channel + ",\"value\":\"A\"},{\"dimensionId\":" + region + ",\"value\":\"华东\"}]";
    }

    @Test
    @SuppressWarnings("unchecked")
    void openingLaysOutDimensionColumnsAndRemarksNewestFirst() {
        // Remarks are stored out of order, on days 1, 3 and 2, so the form has to sort them by
        // date.
        long pk = warning("0", twoDimensions(), rootOrgId, 1, 3, 2);

        IFormView view = Host.openBill("rsa_riskevent", pk, null);

        // The first client call must create the detail grid's columns; its first argument is the
        // grid map holding a columns list.
        Object[] call = Host.clientCalls(view).get(0);
        assertEquals("entryentity", call[0]);
        assertEquals("createGridColumns", call[1]);
        List<String> columns = new ArrayList<>();
        Map<String, Object> grid = (Map<String, Object>) ((Object[]) call[2])[0];
        for (Map<String, Object> c : (List<Map<String, Object>>) grid.get("columns")) {
            columns.add((String) c.get("dataIndex"));
        }
        // Eight fixed columns come first, then one entry_ column per dimension, named after that
        // dimension's number.
        assertEquals(Arrays.asList("rk", "fseq", "displayorg", "displayperiod", "displayfasindextext", "displayvalue",
                "unit", "displayrang", "entry_channel", "entry_region"), columns);
        // The added field is bound to the detail entry, so it holds one value per row.
        TextEdit edit = view.getControl("entry_region");
        assertEquals("entryentity", edit.getEntryKey());
        for (int i = 0; i < 2; i++) {
            assertEquals("总部", view.getModel().getValue("displayorg", i));
            assertEquals("资产负债率", view.getModel().getValue("displayfasindextext", i));
            assertEquals("万", view.getModel().getValue("unit", i));
            assertEquals("线上", view.getModel().getValue("entry_channel", i));
            assertEquals("华东", view.getModel().getValue("entry_region", i));
        }
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) view.getModel().getValue("displayvalue", 0)));
        // The second row's null value reads back as zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("displayvalue", 1)));
        // Filling the display fields on open must not leave the bill changed.
        assertFalse(view.getModel().getDataChanged());
        List<String> remarks = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("remarkentryentity")) {
            remarks.add(r.getString("processremark"));
        }
        // Ordered by remark date, newest first.
        assertEquals(Arrays.asList("第3天", "第2天", "第1天"), remarks);
    }

    @Test
    void withoutDimensionsOrUnitOnlyFixedColumnsAndNoUnit() {
        long pk = warning("0", "", rootOrgId);
        DynamicObject e = load(pk, "rsa_riskevent");
        // Unit code 0 is written straight to storage before the bill is opened, and it leaves the
        // unit empty.
        e.set("numericalunit", "0");
        SaveServiceHelper.save(new DynamicObject[]{e});

        IFormView view = Host.openBill("rsa_riskevent", pk, null);

        // Without dimension JSON, no grid columns are sent and no dimension property is added.
        assertTrue(Host.clientCalls(view).isEmpty());
        assertNull(view.getModel().getDataEntityType().findProperty("entry_region"));
        assertTrue(StringUtils.isEmpty((String) view.getModel().getValue("unit", 0)));
        assertEquals("总部", view.getModel().getValue("displayorg", 1));
    }

    @Test
    void otherDimensionDetailOpensDialogWithRowText() {
        long pk = warning("0", "", rootOrgId);
        IFormView view = Host.openBill("rsa_riskevent", pk, null);

        Host.detailClick(view, "otherdimension", 1);

        FormShowParameter shown = Host.shownForms(view).get(0);
        assertEquals("rsa_otherdimension", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("{\"区域\":\"华东\"}", shown.getCustomParam("otherdimension"));
        // The single-key JSON yields one custom control meta in the dialog.
        assertEquals(1, Host.customControlMetas(Host.lastChild(view)).size());
    }

    @Test
    void closeWarnFromBillClosesWithRemarkAndRefreshes() {
        long pk = warning("1", "", rootOrgId);
        IFormView view = Host.openBill("rsa_riskevent", pk, null);

        // Status 1 is accepted; the dialog receives the pk as a JSON array of strings.
        Host.invokeOperation(view, "closewarn");
        IFormView dialog = Host.lastChild(view);
        assertEquals("rsa_closeevent", dialog.getFormShowParameter().getFormId());
        assertEquals("[\"" + pk + "\"]", dialog.getFormShowParameter().getCustomParam("pkid"));
        Host.setValue(dialog, "closeexplain", "已整改");
        // OK sets the status to 3, adds a remark carrying status 3, the text and the logged-in
        // user, and updates the open view.
        Host.click(dialog, "btnok");

        DynamicObject saved = load(pk, "rsa_riskevent");
        assertEquals("3", saved.getString("status"));
        DynamicObject remark = saved.getDynamicObjectCollection("remarkentryentity").get(0);
        assertEquals("3", remark.getString("remarkstatus"));
        assertEquals("已整改", remark.getString("processremark"));
        assertEquals(userId, remark.getLong("remarkuser_id"));
        assertEquals("3", view.getModel().getValue("status"));

        // The now closed warning is refused with an error and no second dialog, so the child count
        // stays at one.
        Host.invokeOperation(view, "closewarn");
        assertEquals(Collections.singletonList("该风险预警已关闭。"), Host.messages(view, "error"));
        assertEquals(1, Host.children(view).size());
    }

    @Test
    void processMarksOpenWarningsOnlyAndRefusesClosed() {
        long pk = warning("2", "", rootOrgId);
        IFormView view = Host.openBill("rsa_riskevent", pk, null);

        // Status 2 may be marked; the dialog receives the pk as plain text.
        Host.itemClick(view, "process");
        IFormView dialog = Host.lastChild(view);
        assertEquals("rsa_eventhandle", dialog.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(pk), dialog.getFormShowParameter().getCustomParam("eventid"));
        // Ticking status and giving a remark moves the warning to status 1.
        Host.setValue(dialog, "status", true);
        Host.setValue(dialog, "remark", "已核实");
        Host.click(dialog, "btnok");
        assertEquals(Collections.singletonList("标注成功。"), Host.messages(view, "success"));
        assertEquals("1", view.getModel().getValue("status"));

        // A warning at status 3 is refused before any dialog opens.
        long closed = warning("3", "", rootOrgId);
        IFormView closedView = Host.openBill("rsa_riskevent", closed, null);
        Host.itemClick(closedView, "process");
        assertEquals(Collections.singletonList("仅允许对未处理和处理中事件做状态标注。"), Host.messages(closedView, "error"));
        assertTrue(Host.shownForms(closedView).isEmpty());
    }

    @Test
    void createRiskWorkFromClosedWarningIsRefused() {
        IFormView view = Host.openBill("rsa_riskevent", warning("3", "", rootOrgId), null);

        // A closed warning is refused before any work order is created.
        assertFalse(Host.invokeOperation(view, "createriskwork").isSuccess());
        assertEquals(Collections.singletonList("该风险预警已关闭。"), Host.messages(view, "error"));
    }

    /**
     * Builds a map from alternating keys and values; an odd count throws on the last key, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
