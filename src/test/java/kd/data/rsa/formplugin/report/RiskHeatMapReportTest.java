/*
 * Tests the risk heat-map report: the duty-org filter, the heat-map control's data, cell clicks
 * that narrow the report list, header filters and the bill-number link. Setup builds an org tree
 * (root, sub, sub-of-sub and one unrelated org) and a group tree. The risk helper stores each risk
 * with an inherent analysis row and, optionally, a residual row. The control's output is read from
 * the last message it sent, and its cells are folded into a 2×2 grid of counts for comparison.
 */
package kd.data.rsa.formplugin.report;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.RiskScales;
import kd.data.rsa.formplugin.RsaTestBase;
import kd.data.rsa.model.RiskHeatMapModel;

class RiskHeatMapReportTest extends RsaTestBase {

    private static final String REPORT = "rsa_riskheatmap";

    private RiskScales s;
    /**
     * sub and subSub sit under the root org. other has no parent, so it falls outside the default
     * scope.
     */
    private long sub;
    private long subSub;
    private long other;
    /**
     * subGroup sits under group, while otherGroup is unrelated to both.
     */
    private long group;
    private long subGroup;
    private long otherGroup;

    @BeforeEach
    void data() {
        s = new RiskScales();
        sub = save("bos_org", "number", "S1", "name", "子公司", "parent", rootOrgId);
        subSub = save("bos_org", "number", "S11", "name", "分部", "parent", sub);
        other = save("bos_org", "number", "O1", "name", "外部公司");
        group = save("rsa_riskgroup", "number", "G1", "name", "财务风险");
        subGroup = save("rsa_riskgroup", "number", "G11", "name", "资金风险", "parent", group);
        otherGroup = save("rsa_riskgroup", "number", "G2", "name", "合规风险");
    }

    /** A stored risk: an inherent row (occ, res) and, when residual is given, a residual row in use. */
    private long risk(String billNo, String status, long org, long grp, int occ, int res, int... residual) {
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("rsa_risk");
        risk.set("billno", billNo);
        risk.set("billstatus", status);
        risk.set("dutyorg", org);
        risk.set("group", grp);
        // Every risk gets the low level whatever its scores, so the level column does not reflect
        // the analysis rows.
        risk.set("risklevel", s.low);
        // The stored score is the inherent product, for example 1 × 2 = 2. A residual row does not
        // change it.
        risk.set("riskscore", occ * res);
        row(risk, "0", occ, res);
        // The residual row and the isresidue flag are added only when exactly two residual values
        // are given.
        if (residual.length == 2) {
            risk.set("isresidue", "1");
            row(risk, "1", residual[0], residual[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {risk});
        return (Long) risk.getPkValue();
    }

    private static void row(DynamicObject risk, String name, int occ, int res) {
        DynamicObject row = risk.getDynamicObjectCollection("anaentryentity").addNew();
        row.set("a_name", name);
        row.set("a_occscore", occ);
        row.set("a_resultscore", res);
    }

    /** R1 轻微×不太可能, R2 严重×很可能 (sub-org, sub-group), R6 by its residual row 严重×很可能; the others are filtered out. */
    private void risks() {
        risk("R1", "C", sub, group, 1, 2);
        risk("R2", "D", subSub, subGroup, 4, 5);
        risk("R3", "A", sub, group, 1, 2);
        risk("R4", "C", other, group, 1, 2);
        risk("R5", "C", sub, otherGroup, 1, 2);
        risk("R6", "C", sub, group, 1, 2, 4, 5);
    }

    private static IFormView openReport() {
        return Host.openForm(REPORT, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastSent(IFormView view) {
        List<Object> sent = ((CustomControl) view.getControl("heatmapcontrol")).getSentData();
        // The control may send several messages, and only the latest one reflects the current
        // state.
        return (Map<String, Object>) sent.get(sent.size() - 1);
    }

    /** Cell counts by [y][x]. */
    @SuppressWarnings("unchecked")
    private static List<List<Integer>> counts(Map<String, Object> data) {
        // The grid is a fixed 2×2 to match the two ranges per axis that the query asserts. Cells
        // missing from the data stay at 0.
        List<List<Integer>> grid = asList(new ArrayList<>(asList(0, 0)), new ArrayList<>(asList(0, 0)));
        for (RiskHeatMapModel.CellModel c : (List<RiskHeatMapModel.CellModel>) data.get("cells")) {
            // Cells carry x and y as range indexes, so the grid is indexed [y][x].
            grid.get(c.getY()).set(c.getX(), c.getCount());
        }
        return grid;
    }

    private static List<String> billNos(IFormView view) {
        List<String> l = new ArrayList<>();
        for (DynamicObject row : ((ReportList) view.getControl("reportlistap")).getRows()) l.add(row.getString("billno"));
        return l;
    }

    private static void chooseOrgAndGroup(IFormView view, long org, long grp) {
        Host.setValue(view, "dutyorg", org);
        Host.setValue(view, "group", grp);
        // Changing the filter fields alone does not refresh the report. The query call rebuilds
        // both the list and the heat map.
        Host.query(view);
    }

    @Test
    void dutyOrgFilterOffersOnlyPermittedOrgsWithTheFirstAsDefault() {
        long clerk = save("bos_user", "number", "clerk", "name", "职员");
        // The clerk is granted the report permission on sub and other only, not on the root.
        PermissionServiceHelper.grant(clerk, sub, REPORT, "47150e89000000ac", false);
        PermissionServiceHelper.grant(clerk, other, REPORT, "47150e89000000ac", false);
        Host.login(clerk, sub);

        IFormView view = openReport();

        CommonFilterColumn column = (CommonFilterColumn) ((ReportView) view).getCommonFilterColumns().get(0);
        List<String> values = new ArrayList<>();
        for (ComboItem item : column.getComboItems()) values.add(item.getValue());
        // Only permitted orgs appear as combo items, in grant order, and the first one is the
        // default value.
        assertEquals(asList(String.valueOf(sub), String.valueOf(other)), values);
        assertEquals(String.valueOf(sub), column.getDefaultValues().get(0));
        assertEquals(sub, view.getModel().getValue("dutyorg_id"));
        // The F7 behind the filter offers the same two orgs.
        assertEquals(asList((Object) sub, other), Host.filterF7Candidates(view, "dutyorg.id"));
    }

    @Test
    void heatMapCountsRegisteredAndClosedRisksOfTheChosenOrgAndGroupWithSubs() {
        risks();
        IFormView view = openReport();

        // Nothing is sent until the control reports mounted. It then receives a create message
        // carrying the axes and cells.
        Host.customEvent(view, "heatmapcontrol", "mounted", null);
        Map<String, Object> mounted = lastSent(view);
        assertEquals("create", mounted.get("event"));
        assertEquals(asList("后果影响程度", "发生可能性"), asList(mounted.get("xAxisLabel"), mounted.get("yAxisLabel")));
        // 默认组织为根组织及其下级 (不含外部公司的 R4): R1、R5 在 轻微×不太可能
        assertEquals(asList(asList(2, 0), asList(0, 2)), counts(mounted));

        chooseOrgAndGroup(view, sub, group);

        Map<String, Object> queried = lastSent(view);
        assertEquals(2, ((List<?>) queried.get("xAxis")).size());
        assertEquals(2, ((List<?>) queried.get("yAxis")).size());
        // Once the group is chosen, R5 drops out, leaving one risk in the low cell and two in the
        // high cell.
        assertEquals(asList(asList(1, 0), asList(0, 2)), counts(queried));
        @SuppressWarnings("unchecked")
        List<RiskHeatMapModel.CellModel> cells = (List<RiskHeatMapModel.CellModel>) queried.get("cells");
        List<String> levels = new ArrayList<>();
        for (RiskHeatMapModel.CellModel c : cells) levels.add(c.getRiskLevelName());
        // Each cell carries a level name from the matrix. One of the four cells has no matrix
        // level and gives null.
        assertEquals(asList("低", "低", null, "高"), levels);
    }

    @Test
    void clickingACellNarrowsTheRowsAndClearingShowsThemAll() {
        risks();
        IFormView view = openReport();
        chooseOrgAndGroup(view, sub, group);
        assertEquals(asList("R1", "R2", "R6"), billNos(view));

        // xRange [3,6] and yRange [2,5] take in the 4 × 5 pair, so only R2 and R6, by its residual
        // row, remain.
        Host.customEvent(view, "heatmapcontrol", "cell_click", "{\"xRange\":[3,6],\"yRange\":[2,5]}");

        assertEquals(asList("R2", "R6"), billNos(view));
        // After a click the control is only told to stop loading, not redrawn, and queryparam
        // records the value query.
        assertEquals("clear_loading", lastSent(view).get("event"));
        assertEquals("query", view.getModel().getValue("queryparam"));

        Host.customEvent(view, "heatmapcontrol", "cell_clear_click", null);

        // Clearing the cell restores all rows and sends a fresh create message.
        assertEquals(asList("R1", "R2", "R6"), billNos(view));
        assertEquals("create", lastSent(view).get("event"));
    }

    @Test
    void rowsCarryTheRiskColumnsAndCountsAndANumberHeaderFilterNarrowsThem() {
        long r1 = risk("R1", "C", sub, group, 1, 2);
        long r2 = risk("R2", "C", sub, group, 4, 5);
        // Two events reference R1 and one work item references R2. These produce the event and
        // work counts in the rows.
        save("rsa_riskevent", "risk", r1);
        save("rsa_riskevent", "risk", r1);
        save("rsa_riskwork", "riskid", r2);
        IFormView view = openReport();

        DynamicObject row = ((ReportList) view.getControl("reportlistap")).getRows().get(0);
        // R1 has score 1 × 2 = 2, two events and no work items.
        assertEquals(asList("R1", group, s.low, sub, 2, 2, 0), asList(row.get("billno"), row.get("group"), row.get("risklevel"),
                row.get("dutyorg"), row.getBigDecimal("riskscore").intValue(), row.get("riskeventnum"), row.get("riskworknum")));

        // A numeric header filter on the work count keeps only R2.
        assertTrue(Host.headFilter(view, "riskworknum", ">=", "1"));

        assertEquals(asList("R2"), billNos(view));
    }

    @Test
    void headerFilterOnABaseDataColumnMatchesItsName() {
        risks();
        IFormView view = openReport();

        // On a base-data column, like is matched against the referenced group's name. Only R2's
        // group, 资金风险, matches.
        assertTrue(Host.headFilter(view, "group", "like", "%资金%"));

        assertEquals(asList("R2"), billNos(view));
    }

    @Test
    void headerFilterOnAScoreTakesDecimalsAndANewOneReplacesIt() {
        risks();
        IFormView view = openReport();

        // The threshold accepts a decimal. Only R2 reaches 12.5, because the stored inherent score
        // is used, not R6's residual one.
        assertTrue(Host.headFilter(view, "riskscore", ">=", "12.5"));
        assertEquals(asList("R2"), billNos(view));
        // The second filter replaces the first rather than adding to it. R3 and R4 stay out
        // because of their status and org scope.
        assertTrue(Host.headFilter(view, "riskscore", ">=", "1.5"));

        assertEquals(asList("R1", "R2", "R5", "R6"), billNos(view));
        assertTrue(Host.messages(view, "error").isEmpty());
    }

    @Test
    void riskNumberOpensTheRiskAndADeletedRiskShowsAnError() {
        long r1 = risk("R1", "C", sub, group, 1, 2);
        IFormView view = openReport();

        // The link opens the risk in view status.
        Host.hyperLinkClick(view, "reportlistap", "billno", 0);

        BillShowParameter shown = (BillShowParameter) Host.shownForms(view).get(0);
        assertEquals(asList("rsa_risk", r1, OperationStatus.VIEW), asList(shown.getFormId(), shown.getPkId(), shown.getStatus()));

        DeleteServiceHelper.delete("rsa_risk", new Object[] {r1});
        // After the risk is deleted, the same click shows an error naming the bill number and
        // opens no second form.
        Host.hyperLinkClick(view, "reportlistap", "billno", 0);

        assertEquals(asList("该风险单[R1]已被删除或不存在!"), Host.messages(view, "error"));
        assertEquals(1, Host.shownForms(view).size());
    }
}
