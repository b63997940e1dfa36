/*
 * Tests the risk bill form. Defaults come from list parameters, and copying from the list starts a
 * fresh draft. Occurrence and result scores are matched to bands, multiplied, and looked up in the
 * level matrix. Saving and check-in copy a row's score to the header and log residual analysis.
 * Opening a registered risk marks late plans overdue. Status and permission items drive the lock
 * fields, and lookups are filtered. Each test starts from a new RiskScales fixture. Helpers either
 * drive the form through Host or store risks with SaveServiceHelper, which reaches a chosen status
 * without going through the form.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.RiskScales;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskEditTest extends RsaTestBase {

    /**
     * Permission items on rsa_risk granted in the lock tests. Each one changes which lock values
     * the form sets on open.
     */
    private static final String MODIFY = "4715a0df000000ac";
    private static final String RESIDUAL = "3FZL+/JU99BG";
    private static final String PLAN = "3FZKT9ZWVP/U";
    /**
     * Header lock fields, read together so one list compares all three. A closed risk shows "1" in
     * each, and a fully editable one shows "0".
     */
    private static final String[] LOCKS = {"permbill", "permtabmon", "permtabcal"};

    /**
     * A new fixture for each test. Its band, criterion and level ids are what the assertions
     * compare against.
     */
    private RiskScales s;

    @BeforeEach
    void scales() {
        s = new RiskScales();
    }

    private static IFormView newRisk() {
        // A null key opens a new, unsaved risk.
        return Host.openBill("rsa_risk", null, null);
    }

    /** A new risk with its inherent row scored, saved through the form. */
    private static IFormView savedRisk(int occ, int res) {
        // Saving needs a name. The scores go on row 0, the inherent row every new risk starts
        // with.
        IFormView view = newRisk();
        Host.setValue(view, "name", "资金风险");
        score(view, 0, occ, res);
        assertTrue(Host.invokeOperation(view, "save").isSuccess());
        return view;
    }

    private static void score(IFormView view, int row, int occ, int res) {
        Host.setValue(view, "a_occscore", occ, row);
        Host.setValue(view, "a_resultscore", res, row);
    }

    private static int num(Object decimal) {
        // Scores come back as BigDecimal. intValueExact throws if a fraction remains, so each
        // comparison also checks that the score is whole.
        return ((BigDecimal) decimal).intValueExact();
    }

    private static List<Object> vals(IDataModel m, String... keys) {
        List<Object> l = new ArrayList<>();
        for (String k : keys) l.add(m.getValue(k));
        return l;
    }

    private static List<Object> rows(IDataModel m, String key) {
        // Reads rows 0 and 1 only, which in these tests are the inherent and the residual row.
        return asList(m.getValue(key, 0), m.getValue(key, 1));
    }

    /** A stored risk with one analysis row per evaluation number (null: none) and plan rows of these executors. */
    private long storedRisk(String status, Long dutyUser, List<String> evalNos, Long... executors) {
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("rsa_risk");
        risk.set("name", "资金风险");
        risk.set("billstatus", status);
        risk.set("dutyorg", rootOrgId);
        risk.set("dutyuser", dutyUser);
        // Each row is named by its position, so the first is "0", the name the form uses for the
        // inherent row.
        for (int i = 0; i < evalNos.size(); i++) {
            DynamicObject row = risk.getDynamicObjectCollection("anaentryentity").addNew();
            row.set("a_name", String.valueOf(i));
            row.set("a_evalbillno", evalNos.get(i));
        }
        // Each executor adds one plan row, so the number of plan rows equals the number of
        // executors passed.
        for (Long executor : executors) risk.getDynamicObjectCollection("calentryentity").addNew().set("c_execuser", executor);
        SaveServiceHelper.save(new DynamicObject[] {risk});
        return (Long) risk.getPkValue();
    }

    /** Logs in a user who is no super user, with these rsa_risk permission items on every org. */
    private long loginClerk(String... permItems) {
        long clerk = save("bos_user", "number", "clerk", "name", "职员");
        // Grants pass a null org and true, unlike the org-scoped grants with false used elsewhere.
        for (String item : permItems) PermissionServiceHelper.grant(clerk, null, "rsa_risk", item, true);
        Host.login(clerk, rootOrgId);
        return clerk;
    }

    @Test
    void newRiskStartsWithTheListsOrgAndGroupAndAnInherentRow() {
        long group = save("rsa_riskgroup", "number", "G1", "name", "财务风险");
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", String.valueOf(rootOrgId));
        params.put("riskGroupId", String.valueOf(group));

        // The list passes both ids as strings, and the new bill turns them into its org and group
        // references.
        IDataModel m = Host.openBill("rsa_risk", null, params).getModel();

        assertEquals(asList(rootOrgId, group), vals(m, "dutyorg_id", "group_id"));
        assertEquals(1, m.getEntryRowCount("anaentryentity"));
        assertEquals("0", m.getValue("a_name", 0));
        // Defaults applied on open do not count as a change.
        assertFalse(m.getDataChanged());
    }

    @Test
    void copyFromTheListStartsANewDraftWithOnlyAnInherentRow() {
        // The source is registered, with two evaluation numbers and one plan row. The copy must
        // drop the key, number, status, the extra analysis row and the evaluation number, but keep
        // the org, the duty user and the plan executor.
        long risk = storedRisk("C", userId, asList("PG-1", "PG-2"), userId);
        IFormView list = Host.openList("rsa_risk", null);
        Host.selectListRows(list, risk);

        assertTrue(Host.invokeOperation(list, "copy").isSuccess());

        IDataModel m = Host.lastChild(list).getModel();
        assertEquals(asList(null, "", "A", rootOrgId, userId), vals(m, "id", "billno", "billstatus", "dutyorg_id", "dutyuser_id"));
        assertEquals(1, m.getEntryRowCount("anaentryentity"));
        assertEquals(asList("0", ""), asList(m.getValue("a_name", 0), m.getValue("a_evalbillno", 0)));
        // The plan row is copied with a null id, so saving creates a new row instead of reusing
        // the source's.
        assertEquals(asList(null, userId), asList(m.getEntryEntity("calentryentity").get(0).get("id"), m.getValue("c_execuser_id", 0)));
    }

    @Test
    void scoresFillDescriptionsScoreAndLevelFromTheMatrix() {
        IFormView view = newRisk();

        // Occurrence 4 times result 5 gives score 20, which the matrix maps to s.high without any
        // message.
        score(view, 0, 4, 5);

        IDataModel m = view.getModel();
        assertEquals(asList("很可能", "严重", "高"), asList(m.getValue("a_occdesc", 0), m.getValue("a_resultdesc", 0), m.getValue("a_leveldesc", 0)));
        assertEquals(20, num(m.getValue("a_score", 0)));
        assertEquals(s.high, m.getValue("a_level_id", 0));
        assertTrue(Host.messages(view).isEmpty());
    }

    @Test
    void scoreFilledOutsideTheSelectedRowUpdatesItsOwnRow() {
        // Only a registered risk has the residual row 1, so the risk is checked in and reopened
        // first.
        IFormView view = savedRisk(4, 5);
        Host.invokeOperation(view, "checkin");
        view = Host.openBill("rsa_risk", view.getModel().getValue("id"), null);
        IDataModel m = view.getModel();

        Host.selectRows(view, "anaentryentity", 0);
        // Row 0 stays selected while row 1 is set through the model. Row 1 must get its own
        // descriptions and level, and row 0 keeps its own.
        m.setValue("a_occscore", 1, 1);
        m.setValue("a_resultscore", 2, 1);

        assertEquals(asList("很可能", "不太可能"), rows(m, "a_occdesc"));
        assertEquals(asList("高", "低"), rows(m, "a_leveldesc"));
    }

    @Test
    void scoreOutsideEveryBandIsClearedWithTheRange() {
        IFormView view = newRisk();
        score(view, 0, 4, 5);

        // 7 lies above the occurrence range (0,5]. The score, the product, the description and the
        // level are cleared, and the error names the range.
        Host.setValue(view, "a_occscore", 7, 0);
        IDataModel m = view.getModel();
        assertEquals(0, num(m.getValue("a_occscore", 0)));
        assertEquals(0, num(m.getValue("a_score", 0)));
        assertEquals("", m.getValue("a_occdesc", 0));
        assertNull(m.getValue("a_level", 0));
        assertEquals("", m.getValue("a_leveldesc", 0));
        assertEquals("输入的数值不在发生可能性的评估分数范围(0,5]内，请重新输入。", Host.messages(view, "error").get(0));

        Host.setValue(view, "a_resultscore", 0, 0);             // the range is open at its lower end
        assertEquals("", m.getValue("a_resultdesc", 0));
        assertTrue(Host.messages(view, "error").contains("输入的数值不在后果影响程度的评估分数范围(0,6]内，请重新输入。"));
    }

    @Test
    void saveCopiesTheInherentScoreAndLevelToTheHeader() {
        // 2 times 6 gives 12 at level s.low. Before check-in the header takes the inherent row, so
        // isresidue is "0" and no analysis log is written.
        IFormView view = savedRisk(2, 6);

        DynamicObject stored = load((Long) view.getModel().getValue("id"), "rsa_risk");
        assertEquals(12, num(stored.getBigDecimal("riskscore")));
        assertEquals(s.low, stored.get("risklevel_id"));
        assertEquals("0", stored.getString("isresidue"));
        assertEquals(0, BusinessDataServiceHelper.load("rsa_riskanalysislog", "id", null).length);

        score(view, 0, 4, 2);                                       // 很可能 × 轻微: no matrix row
        assertNull(view.getModel().getValue("a_level", 0));
        assertNull(view.getModel().getValue("risklevel"));
    }

    @Test
    void checkinNeedsASavedUnchangedRiskAndRegistersIt() {
        IFormView view = newRisk();
        Host.setValue(view, "name", "资金风险");
        // A new unsaved risk cannot be checked in. Neither can a saved one with pending changes,
        // and both cases give the same error.
        assertFalse(Host.invokeOperation(view, "checkin").isSuccess());
        Host.invokeOperation(view, "save");
        Host.setValue(view, "name", "资金风险2");
        assertFalse(Host.invokeOperation(view, "checkin").isSuccess());
        assertEquals(asList("风险单未保存，请先进行保存。", "风险单未保存，请先进行保存。"), Host.messages(view, "error"));
        Host.invokeOperation(view, "save");

        // Check-in stores status C and updates the open form as well.
        assertTrue(Host.invokeOperation(view, "checkin").isSuccess());

        assertEquals("C", load((Long) view.getModel().getValue("id"), "rsa_risk").getString("billstatus"));
        assertEquals("C", view.getModel().getValue("billstatus"));
    }

    @Test
    void registeredRiskGainsTheResidualRowAndSavingLogsItsAnalysis() {
        IFormView view = savedRisk(4, 5);
        Host.invokeOperation(view, "checkin");
        long id = (Long) view.getModel().getValue("id");

        view = Host.openBill("rsa_risk", id, null);
        // The reopened registered risk shows residual row "1" after inherent row "0".
        assertEquals(asList("0", "1"), rows(view.getModel(), "a_name"));
        score(view, 1, 1, 2);
        // Residual score 1 times 2 gives 2. Saving takes the header score and level from row 1,
        // sets isresidue to "1" and writes one analysis log for that row.
        assertTrue(Host.invokeOperation(view, "save").isSuccess());

        DynamicObject stored = load(id, "rsa_risk");
        assertEquals(2, num(stored.getBigDecimal("riskscore")));
        assertEquals(s.low, stored.get("risklevel_id"));
        assertEquals("1", stored.getString("isresidue"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("rsa_riskanalysislog", "risk,ananame,score,level",
                new QFilter[] {new QFilter("risk.id", "=", id)});
        assertEquals(1, logs.length);
        assertEquals("1", logs[0].getString("ananame"));
        assertEquals(s.low, logs[0].get("level_id"));
    }

    @Test
    void openingARegisteredRiskMarksUnfinishedLatePlansOverdue() {
        long risk = storedRisk("C", null, asList(null, null), userId, userId, userId);
        DynamicObject stored = load(risk, "rsa_risk");
        // Dates lie one day either side of now. Row 0 is late and unfinished, row 1 is late but
        // finished, row 2 is not yet due, so only row 0 becomes overdue.
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
        List<DynamicObject> plans = stored.getDynamicObjectCollection("calentryentity");
        plans.get(0).set("c_estcompletetime", yesterday);
        plans.get(1).set("c_estcompletetime", yesterday);
        plans.get(1).set("c_finish", "1");
        plans.get(2).set("c_estcompletetime", tomorrow);
        SaveServiceHelper.save(new DynamicObject[] {stored});

        // Merely opening the bill writes the overdue flags to storage, as the reload below shows.
        Host.openBill("rsa_risk", risk, null);

        List<Object> overtime = new ArrayList<>();
        for (DynamicObject plan : load(risk, "rsa_risk").getDynamicObjectCollection("calentryentity")) {
            overtime.add(plan.getString("c_overtime"));
        }
        assertEquals(asList("1", "0", "0"), overtime);
    }

    @Test
    void draftAndClosedRisksLockByStatusAndModifyRight() {
        // The draft gets one analysis row and the closed risk two. The clerk holds no permission
        // items yet.
        long draft = storedRisk("A", null, asList((String) null));
        long closed = storedRisk("D", null, asList(null, null));
        long clerk = loginClerk();

        // Without the modify right a draft locks only the bill field. A closed risk locks all
        // three even before any right is granted.
        assertEquals(asList("1", "0", "0"), vals(Host.openBill("rsa_risk", draft, null).getModel(), LOCKS));
        assertEquals(asList("1", "1", "1"), vals(Host.openBill("rsa_risk", closed, null).getModel(), LOCKS));

        PermissionServiceHelper.grant(clerk, null, "rsa_risk", MODIFY, true);
        IDataModel m = Host.openBill("rsa_risk", draft, null).getModel();
        // Once MODIFY is granted the draft opens unlocked, and setting the locks on open is not
        // counted as a change.
        assertEquals(asList("0", "0", "0"), vals(m, LOCKS));
        assertFalse(m.getDataChanged());
    }

    @Test
    void registeredRiskLocksFollowTheUsersRights() {
        long other = save("bos_user", "number", "other", "name", "他人");
        long clerk = loginClerk(PLAN);
        // The clerk holds only PLAN, is not the duty user, and executes plan row 0. The other user
        // is duty user and executes row 1.
        long risk = storedRisk("C", other, asList(null, null), clerk, other);

        IDataModel m = Host.openBill("rsa_risk", risk, null).getModel();
        assertEquals(asList("1", "1"), rows(m, "a_perm"));
        assertEquals(asList("0", "1", "2"), vals(m, LOCKS));
        // Plan row values follow the executor: the clerk's own row 0 gets "2" and the other user's
        // row gets "1".
        assertEquals(asList("2", "1"), rows(m, "c_perm"));

        // With RESIDUAL and MODIFY on the org, and the clerk as duty user, the inherent row stays
        // locked while the residual row, the header and both plan rows open.
        PermissionServiceHelper.grant(clerk, rootOrgId, "rsa_risk", RESIDUAL, false);
        PermissionServiceHelper.grant(clerk, rootOrgId, "rsa_risk", MODIFY, false);
        DynamicObject stored = load(risk, "rsa_risk");
        stored.set("dutyuser", clerk);
        SaveServiceHelper.save(new DynamicObject[] {stored});
        m = Host.openBill("rsa_risk", risk, null).getModel();
        assertEquals(asList("1", "0"), rows(m, "a_perm"));
        assertEquals(asList("0", "0", "0"), vals(m, LOCKS));
        assertEquals(asList("0", "0"), rows(m, "c_perm"));
    }

    @Test
    void lookupsOfferOnlyTheOrgsAndItemsTheCodeFiltersTo() {
        // Org tree: root has east and west, and east has eastSub. Items are created in root, east
        // and west, plus one without a create org.
        long east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        long eastSub = save("bos_org", "number", "e1", "name", "上海", "parent", east);
        long west = save("bos_org", "number", "w", "name", "华西", "parent", rootOrgId);
        long rootItem = save("rsa_riskitem", "number", "I1", "createorg", rootOrgId);
        long eastItem = save("rsa_riskitem", "number", "I2", "createorg", east);
        long westItem = save("rsa_riskitem", "number", "I3", "createorg", west);
        long sharedItem = save("rsa_riskitem", "number", "I4");
        long clerk = loginClerk();
        // The grant on east reaches its child as well, which is why the duty org candidates are
        // exactly east and eastSub.
        PermissionServiceHelper.grant(clerk, east, "rsa_risk", "47156aff000000ac", true);
        IFormView view = newRisk();

        assertEquals(new HashSet<>(asList(east, eastSub)), new HashSet<>(Host.f7Candidates(view, "dutyorg")));
        // The execution org lookup ignores the grant and offers all four orgs.
        assertEquals(new HashSet<>(asList(rootOrgId, east, eastSub, west)), new HashSet<>(Host.f7Candidates(view, "c_execorg")));
        // The item lookup offers nothing until a duty org is set, and shows an error instead.
        assertNull(Host.f7Candidates(view, "riskitem"));
        assertEquals("请选择责任部门。", Host.messages(view, "error").get(0));

        assertFalse(Host.pickF7(view, "dutyorg", west));
        assertTrue(Host.pickF7(view, "dutyorg", eastSub));
        // For eastSub the offered items are those of root and east, its ancestors, plus the one
        // without a create org. West's item is refused.
        assertEquals(new HashSet<>(asList(rootItem, eastItem, sharedItem)), new HashSet<>(Host.f7Candidates(view, "riskitem")));
        assertFalse(Host.pickF7(view, "riskitem", new Object[] {westItem}));
        assertTrue(Host.pickF7(view, "riskitem", new Object[] {eastItem}));

        Host.pickF7(view, "dutyorg", east);                       // another duty org drops the item
        assertTrue(((List<?>) view.getModel().getValue("riskitem")).isEmpty());
    }

    @Test
    void evaluationNumberOpensItsConfirmationBillOrSaysItIsGone() {
        // The bill type number separates confirmation bills from evaluation bills, so only PG001
        // is a confirmation.
        long ack = save("bos_billtype", "number", "rsa_evalack_BT_S");
        long eval = save("bos_billtype", "number", "rsa_riskeval_BT_S");
        long ackBill = save("rsa_evalwith", "evalno", "PG001", "billtype", ack);
        save("rsa_evalwith", "evalno", "PG002", "billtype", eval);
        IFormView view = Host.openBill("rsa_risk", storedRisk("A", null, asList("PG001", "PG002")), null);

        // Row 0 opens the confirmation layout with that bill's key. Row 1's number matches only an
        // evaluation bill, so it counts as missing and gives an error.
        Host.hyperLinkClick(view, "anaentryentity", "a_evalbillno", 0);
        Host.hyperLinkClick(view, "anaentryentity", "a_evalbillno", 1);

        List<FormShowParameter> shown = Host.shownForms(view);
        assertEquals(1, shown.size());
        assertEquals("rsa_evalack_layout", shown.get(0).getFormId());
        assertEquals(ackBill, ((BillShowParameter) shown.get(0)).getPkId());
        assertEquals("该评估结果确认单[PG002]已被删除或不存在!", Host.messages(view, "error").get(0));
    }
}
