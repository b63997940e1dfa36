/*
 * Drives the risk check form end to end through the host. It covers the parameter pickers and
 * their resets, the risk lookup, the checks and confirmations before a run, the asynchronous run
 * itself, and the summary grid the run fills. CheckData builds the orgs, items, indicators,
 * periods and risks, and it provides form setup, a full run by item, and polling until progress
 * reaches 100. The tests read summary rows through helpers that match on org, time type and
 * status, then follow the list forms that summary cells and buttons open.
 */
package kd.data.rsa.formplugin.riskcheck;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.CheckData;
import kd.data.rsa.formplugin.RsaTestBase;

class RSARiskCheckFormPluginTest extends RsaTestBase {

    /**
     * Time type values are comma-wrapped lists; this one selects both accounting periods and
     * analysis periods.
     */
    private static final String BOTH = ",bd_period,pa_analysisperiod,";
    private CheckData d;

    @BeforeEach
    void data() {
        d = new CheckData(rootOrgId);
    }

    /** 汇总行 (风险数, 检查项数, 预警数), 没有该行时为 null */
    private static List<Integer> row(IDataModel m, long org, String timeType, String status) {
        for (DynamicObject r : m.getEntryEntity("entryentity")) {
            if (r.getLong("orgentry_id") == org && timeType.equals(r.getString("timetypeentry")) && status.equals(r.getString("status"))) {
                return asList(r.getInt("riskentry"), r.getInt("riskitementry"), r.getInt("riskevent"));
            }
        }
        return null;
    }

    private static int rowIndex(IDataModel m, long org, String timeType) {
        for (DynamicObject r : m.getEntryEntity("entryentity")) {
            if (r.getLong("orgentry_id") == org && timeType.equals(r.getString("timetypeentry"))) {
                // seq is 1-based, so subtracting 1 gives the grid row index that the cell-click
                // helper expects.
                return r.getInt("seq") - 1;
            }
        }
        return -1;
    }

    private static DynamicObject[] events(long org) {
        // Results are sorted by bill number, so index 0 is always the same warning.
        return BusinessDataServiceHelper.load("rsa_riskevent", "id", new QFilter[]{new QFilter("org", "=", org)}, "billno");
    }

    private static ListShowParameter lastList(IFormView view) {
        List<FormShowParameter> shown = Host.shownForms(view);
        // The most recently shown form is the one that the last action opened.
        return (ListShowParameter) shown.get(shown.size() - 1);
    }

    private static void disable(String entity, long pk) {
        DynamicObject o = load(pk, entity);
        o.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    private static String last(List<String> l) {
        return l.get(l.size() - 1);
    }

    @Test
    void opensOnParametersWithFilteredPickersAndResets() {
        // Disabling the shared item leaves only org A's own item for the picker to offer.
        disable("rsa_riskitem", d.item);
        long itemA = d.item("I2", "甲公司检查", d.fasindex, d.orgA, d.timeDim);
        // This second period type has its own period, which the period picker must not offer.
        long otherType = save("bd_periodtype", "number", "PT2", "name", "其他期间");
        save("bd_period", "number", "X01", "name", "其他1期", "periodtype", otherType);
        IFormView v = Host.openForm("rsa_riskcheck", null);
        FormView fv = (FormView) v;
        IDataModel m = v.getModel();
        // At first only the parameter panel shows. The check info and detail panels appear only
        // after a run.
        assertEquals(asList(true, false, false), asList(fv.getVisible("parampanelap"), fv.getVisible("checkinfo"), fv.getVisible("detailinfo")));
        assertNull(Host.f7Candidates(v, "riskcheckitem"));
        assertEquals("请按要求填写“组织”。", last(Host.messages(v)));
        assertTrue(Host.f7Candidates(v, "org").containsAll(asList(d.orgA, d.orgB)));

        assertTrue(Host.pickF7(v, "org", new Object[]{d.orgB}));
        // Org B has no usable item, so picking org B alone gives a tip and leaves the item picker
        // with no candidates.
        assertEquals("所选择组织下没有可用的风险检查项，请重新选择。", last(Host.messages(v)));
        assertNull(Host.f7Candidates(v, "riskcheckitem"));
        assertTrue(Host.pickF7(v, "org", new Object[]{d.orgA}));
        assertEquals(asList(itemA), Host.f7Candidates(v, "riskcheckitem"));

        Host.setValue(v, "timetype", ",bd_period,");
        assertNull(Host.f7Candidates(v, "period"));
        assertEquals("请按要求填写“会计期间类型”。", last(Host.messages(v)));
        assertTrue(Host.pickF7(v, "periodtype", d.periodType));
        // Once the period type is set, the period picker offers only that type's period.
        assertEquals(asList(d.period), Host.f7Candidates(v, "period"));
        assertTrue(Host.pickF7(v, "period", d.period));
        // Picking the period type again clears the chosen period, even when the same type is
        // picked.
        assertTrue(Host.pickF7(v, "periodtype", d.periodType));
        assertNull(m.getValue("period"));

        assertTrue(Host.pickF7(v, "riskcheckitem", new Object[]{itemA}));
        Host.setValue(v, "risk", "资金风险");
        Host.setValue(v, "riskid_tag", "[1]");
        // Changing the orgs clears the picked items and also the risk text and ids.
        Host.pickF7(v, "org", new Object[]{d.orgA, d.orgB});
        assertTrue(((List<?>) m.getValue("riskcheckitem")).isEmpty());
        assertEquals(asList("", ""), asList(m.getValue("risk"), m.getValue("riskid_tag")));

        Host.setValue(v, "timetype", BOTH);
        Host.pickF7(v, "analysisperiod", d.anaPeriod);
        Host.setValue(v, "timetype", ",bd_period,");
        // Removing analysis periods from the time type clears that field and sets its mi metadata
        // to false.
        assertNull(m.getValue("analysisperiod"));
        assertEquals(false, ((java.util.Map<?, ?>) fv.getControlMetadata("analysisperiod").get("item")).get("mi"));

        Host.pickF7(v, "riskcheckitem", new Object[]{itemA});
        // Switching the scan object to 0 also clears the picked items.
        Host.setValue(v, "scanobject", "0");
        assertTrue(((List<?>) m.getValue("riskcheckitem")).isEmpty());
    }

    @Test
    void pickingRisksOpensTheLookupOfRegisteredRisksOfTheOrgsAndKeepsThem() {
        long fund = d.risk("资金风险", d.orgA, d.item);
        long rate = d.risk("汇率风险", d.orgA);
        // The lookup must leave out both this org C risk and the next line's draft (status A) risk
        // of org A.
        d.risk("丙风险", d.orgC, d.item);
        save("rsa_risk", "name", "草稿风险", "billstatus", "A", "dutyorg", d.orgA);
        IFormView v = Host.openForm("rsa_riskcheck", null);
        Host.click(v, "risk");
        assertEquals("请按要求填写“组织”。", last(Host.messages(v)));
        // With no org chosen, a tip is shown and no lookup child opens.
        assertNull(Host.lastChild(v));

        Host.pickF7(v, "org", new Object[]{d.orgA});
        Host.click(v, "risk");
        IFormView lookup = Host.lastChild(v);
        // The lookup is a tree-list F7 over rsa_risk.
        assertEquals(asList("rsa_risk", "bos_treelistf7"), asList(lastList(v).getBillFormId(), lastList(v).getFormId()));
        // rate is offered too, even though it was created without an item.
        assertEquals(new HashSet<>(asList(fund, rate)), new HashSet<>(Host.listRows(lookup)));
        Host.returnListRows(lookup, fund, rate);
        IDataModel m = v.getModel();
        assertEquals(new HashSet<>(asList(fund, rate)), new HashSet<>(JSON.parseArray((String) m.getValue("riskid_tag"), Long.class)));
        // The text joins the picked names with commas, while the ids go into riskid_tag as JSON.
        assertEquals("资金风险,汇率风险", m.getValue("risk"));

        Host.click(v, "risk");
        assertEquals(new HashSet<>(asList(fund, rate)), new HashSet<>(asList(lastList(v).getSelectedRows())));
        // Reopening the lookup preselects the kept ids, both in the show parameter and in the list
        // view.
        assertEquals(2, ((kd.bos.mvc.list.ListView) Host.lastChild(v)).getSelectedRows().size());
    }

    @Test
    void checkGathersTipsAndIsCancelledWithoutCodeRule() {
        IFormView v = Host.openForm("rsa_riskcheck", null);
        Host.setValue(v, "timetype", ",bd_period,");
        // With org, period type and period unset, the check fails, and one tip holds a line for
        // each, joined by \n\r.
        assertFalse(Host.invokeOperation(v, "check").isSuccess());
        assertEquals("所选组织不可用，请重新选择。\n\r所选期间类型不可用，请重新选择。\n\r所选会计期间不可用，请重新选择。", last(Host.messages(v, "tip")));

        // Every code rule is disabled, so warnings have no numbering rule.
        MemoryStore.all("bos_coderule").forEach(r -> disable("bos_coderule", (Long) r.getPkValue()));
        v = d.form(",bd_period,", d.orgA);
        assertFalse(Host.invokeOperation(v, "check").isSuccess());
        assertEquals(asList("找不到风险预警的可用的编号规则，请检查编号规则配置情况。"), Host.messages(v, "error"));
        // The cancelled check starts no task, so no task key is cached.
        assertNull(v.getPageCache().get("cache_taskKey"));
    }

    @Test
    void checkNamesItemsOfTheOtherPeriodTypeAndUnusableItemsAndIndicators() {
        // This item uses the bd dimension, so the check asks for accounting periods when only
        // analysis periods are chosen.
        long monthItem = d.item("I2", "会计月检查", d.fasindex, rootOrgId, d.bdDim);
        IFormView v = d.form(",pa_analysisperiod,", d.orgA);
        Host.pickF7(v, "riskcheckitem", new Object[]{monthItem});
        Host.invokeOperation(v, "check");
        assertEquals("风险检查项：会计月检查 需要选择 会计期间 进行扫描，请重新选择执行的期间类型。", last(Host.messages(v, "message")));

        // 选好后检查项改为丙公司创建, 甲公司不能再用: 确认后只扫描可用的检查项
        long moved = d.item("I3", "转出检查", d.fasindex, rootOrgId, d.timeDim);
        d.value(d.orgA, "bd_period", d.period, 90, d.orgA);
        v = d.form(",bd_period,", d.orgA);
        Host.pickF7(v, "riskcheckitem", new Object[]{d.item, moved});
        DynamicObject movedItem = load(moved, "rsa_riskitem");
        // The item's creating org is moved to org C after the item was picked, so the check finds
        // it unusable for org A.
        movedItem.set("createorg", d.orgC);
        SaveServiceHelper.save(new DynamicObject[]{movedItem});
        Host.invokeOperation(v, "check");
        assertEquals("因该组织无法使用所选风险检查项（I3），系统将不会执行扫描这些检查项，请确认是否继续扫描。", Host.confirms(v).get(0).message);
        // After confirming, only the usable item is scanned, so the item count is 1.
        Host.answerConfirm(v);
        assertEquals(100, CheckData.poll(v));
        assertEquals(1, v.getModel().getValue("riskitemcount"));

        // Org C creates this indicator, and org A may not use it.
        long otherIndex = save("pa_fasindex", "number", "F2", "name", "丙指标", "createorg", d.orgC);
        long foreign = d.item("I4", "丙指标检查", otherIndex, rootOrgId, d.timeDim);
        v = d.form(",bd_period,", d.orgA);
        Host.pickF7(v, "riskcheckitem", new Object[]{foreign});
        Host.invokeOperation(v, "check");
        // When the only picked item has an unusable indicator, the check stops with a message
        // instead of asking for confirmation.
        assertEquals("该组织无法使用下列风险检查项关联的指标，请前往指标列表维护指标数据。", last(Host.messages(v, "message")));
        Host.pickF7(v, "riskcheckitem", new Object[]{d.item, foreign});
        Host.invokeOperation(v, "check");
        // When a usable item is also picked, the check asks for confirmation and names the
        // excluded item by number.
        assertEquals("因该组织无法使用所选风险检查项（I4）关联的指标，系统将不会执行扫描这些检查项，请确认是否继续扫描。", Host.confirms(v).get(0).message);
    }

    @Test
    void earlierRunForTheSameOrgsPeriodAndItemsAsksFirst() {
        // A first run for orgs A and B leaves earlier results for the same period and item.
        d.runByItem();
        IFormView v = d.form(",bd_period,", d.orgA, d.orgB);
        Host.pickF7(v, "riskcheckitem", new Object[]{d.item});
        Host.invokeOperation(v, "check");
        String text = Host.confirms(v).get(0).message;
        // The confirmation names each item together with the orgs that were already checked.
        assertTrue(text.startsWith("以下组织在所选择的期间下已执行过风险检查,请确认是否继续执行: \r\n检查项(资产负债率检查)：组织("), text);
        assertTrue(text.contains("甲公司") && text.contains("乙公司"));
        Host.answerConfirm(v, kd.bos.form.MessageBoxResult.Cancel);
        // Cancelling starts no task.
        assertNull(v.getPageCache().get("cache_taskKey"));
    }

    @Test
    void runByItemCreatesWarningsAndLogsAndSummarises() {
        IFormView v = d.runByItem();
        IDataModel m = v.getModel();
        // After a run by item, riskitemcount is 4 and successcount 3, the item texts read 3 and 1,
        // and the risk counts stay 0 in this mode.
        assertEquals(asList(4, 3, 3, 1, 0, 0, 0), asList(m.getValue("riskitemcount"), m.getValue("successcount"),
                m.getValue("riskitemtext"), m.getValue("failriskitemtext"), m.getValue("totalriskcount"), m.getValue("risksuccess"),
                m.getValue("riskerror")));
        // The period text joins both chosen period names with 、.
        assertEquals("2024年一季度、2024年1期", m.getValue("periodtext"));
        // Each org and time type gets its own row. Org B's analysis-period row sits under status
        // 1, the failed run.
        assertEquals(asList(0, 1, 1), row(m, d.orgA, "bd_period", "0"));
        assertEquals(asList(0, 1, 1), row(m, d.orgA, "pa_analysisperiod", "0"));
        assertEquals(asList(0, 1, 0), row(m, d.orgB, "bd_period", "0"));
        assertEquals(asList(0, 1, 0), row(m, d.orgB, "pa_analysisperiod", "1"));
        assertEquals(4, m.getEntryRowCount("entryentity"));
        assertEquals(true, ((FormView) v).getVisible("detailinfo"));

        DynamicObject[] eventsA = events(d.orgA);
        // Only org A's runs raised warnings, one for each time type.
        assertEquals(0, events(d.orgB).length);
        assertEquals(2, eventsA.length);
        DynamicObject hit = BusinessDataServiceHelper.loadSingle(eventsA[0].getPkValue(), "rsa_riskevent");
        assertTrue(hit.getString("billno").startsWith("YJ"));
        // The warning records the time type, period, item, indicator and level, status 0, the
        // matched range text (80,] and the current user.
        assertEquals(asList("bd_period", d.period, d.item, d.fasindex, d.high, "0", "(80,]", userId),
                asList(hit.getString("timetype"), hit.getLong("period"), hit.getLong("riskitem_id"), hit.getLong("fasindex_id"),
                        hit.getLong("risklevel_id"), hit.getString("status"), hit.getString("rang"),
                        hit.getDynamicObjectCollection("user").get(0).getLong("fbasedataid_id")));
        // compareTo ignores scale, so 90 matches however many decimals are stored.
        assertEquals(0, new BigDecimal("90").compareTo(hit.getBigDecimal("value")));
        // The dimension tag records the department dimension with org A as its value.
        assertEquals("[{\"dimensionId\":" + d.deptDim + ",\"value\":" + d.orgA + "}]", hit.getString("otherdimensionvalue_tag"));

        List<Long> logEvents = new ArrayList<>();
        List<DynamicObject> logs = MemoryStore.all("rsa_exelog");
        // There are three logs, and together their entries reference exactly the two warnings.
        assertEquals(3, logs.size());
        logs.forEach(l -> l.getDynamicObjectCollection("entryentity").forEach(r -> logEvents.add(r.getLong("eventid"))));
        assertEquals(new HashSet<>(asList(eventsA[0].getPkValue(), eventsA[1].getPkValue())), new HashSet<>(logEvents));
    }

    @Test
    void runByRiskCountsRisksAndShowsFailuresOnTheirOwnRows() {
        long riskA = d.risk("资金风险", d.orgA, d.item);
        long riskB = d.risk("汇率风险", d.orgB, d.item);
        // Only org A has a value (70), and org B's risk run ends as a failure.
        d.value(d.orgA, "bd_period", d.period, 70, d.orgA);
        IFormView v = d.form(",bd_period,", d.orgA, d.orgB);
        Host.setValue(v, "scanobject", "0");
        assertTrue(Host.invokeOperation(v, "check").isSuccess());
        assertEquals(100, CheckData.poll(v));
        IDataModel m = v.getModel();
        // In a run by risk, two risks are counted: one succeeded and one failed.
        assertEquals(asList(2, 1, 1), asList(m.getValue("totalriskcount"), m.getValue("risksuccess"), m.getValue("riskerror")));
        assertEquals(asList(1, 1, 1), row(m, d.orgA, "bd_period", "0"));
        assertEquals(asList(1, 1, 0), row(m, d.orgB, "bd_period", "1"));
        DynamicObject event = load((Long) events(d.orgA)[0].getPkValue(), "rsa_riskevent");
        // This warning takes the low level and the risk's duty user, not the current user.
        assertEquals(asList(riskA, d.low, d.dutyUser), asList(event.getLong("risk_id"), event.getLong("risklevel_id"),
                event.getDynamicObjectCollection("user").get(0).getLong("fbasedataid_id")));

        Host.cellClick(v, "entryentity", "riskentry", rowIndex(m, d.orgB, "bd_period"));
        ListShowParameter risks = lastList(v);
        // The risk cell of org B's failure row opens the rsa_risk list for that org, linked to its
        // one risk.
        assertEquals(asList("rsa_risk", String.valueOf(d.orgB)), asList(risks.getBillFormId(), risks.getCustomParam("orgid")));
        assertEquals(asList(riskB), new ArrayList<>(risks.getLinkQueryPkIdCollection()));
    }

    @Test
    void pickedRiskWithoutItemsGetsItsOwnSummaryRow() {
        long fund = d.risk("资金风险", d.orgA, d.item);
        long rate = d.risk("汇率风险", d.orgA);
        d.value(d.orgA, "bd_period", d.period, 90, d.orgA);
        IFormView v = d.form(",bd_period,", d.orgA);
        Host.setValue(v, "scanobject", "0");
        Host.click(v, "risk");
        Host.returnListRows(Host.lastChild(v), fund, rate);
        assertTrue(Host.invokeOperation(v, "check").isSuccess());
        assertEquals(100, CheckData.poll(v));
        IDataModel m = v.getModel();
        assertEquals(asList(2, 2, 0), asList(m.getValue("totalriskcount"), m.getValue("risksuccess"), m.getValue("riskerror")));
        assertEquals(asList(1, 1, 1), row(m, d.orgA, "bd_period", "0"));
        // The risk without an item gets its own row with an empty time type: 1 risk, 0 items and 0
        // warnings.
        assertEquals(asList(1, 0, 0), row(m, d.orgA, "", "0"));
        Host.cellClick(v, "entryentity", "riskentry", rowIndex(m, d.orgA, ""));
        // That row's risk cell links only to rate.
        assertEquals(asList(rate), new ArrayList<>(lastList(v).getLinkQueryPkIdCollection()));
    }

    @Test
    void laterCheckOnThePageKeepsNothingOfAnEarlierOne() {
        long monthItem = d.item("I2", "会计月检查", d.fasindex, rootOrgId, d.bdDim);
        long fund = d.risk("资金风险", d.orgA, d.item);
        long rate = d.risk("汇率风险", d.orgA);
        d.risk("月度风险", d.orgA, monthItem);
        d.value(d.orgA, "bd_period", d.period, 90, d.orgA);
        d.value(d.orgA, "pa_analysisperiod", d.anaPeriod, 60, d.orgA);
        IFormView v = d.form(",pa_analysisperiod,", d.orgA);
        IDataModel m = v.getModel();
        Host.setValue(v, "scanobject", "0");
        Host.invokeOperation(v, "check");
        assertEquals(100, CheckData.poll(v));
        // The first run scans by risk on analysis periods.
        assertEquals(asList(1, 2), asList(m.getValue("riskitemcount"), m.getValue("totalriskcount")));

        // Back returns to the parameters. A second check with the picked risks is then cancelled
        // at its confirmation.
        Host.click(v, "back");
        Host.click(v, "risk");
        Host.returnListRows(Host.lastChild(v), fund, rate);
        Host.invokeOperation(v, "check");
        Host.answerConfirm(v, kd.bos.form.MessageBoxResult.Cancel);

        Host.setValue(v, "scanobject", "1");
        Host.setValue(v, "timetype", ",bd_period,");
        Host.pickF7(v, "periodtype", d.periodType);
        Host.pickF7(v, "period", d.period);
        Host.invokeOperation(v, "check");
        assertEquals(100, CheckData.poll(v));
        // The third run scans by item on accounting periods. Its counts and its single summary row
        // carry nothing from the earlier runs.
        assertEquals(asList(2, 0, 1), asList(m.getValue("riskitemcount"), m.getValue("totalriskcount"), m.getEntryRowCount("entryentity")));
    }

    @Test
    void taskErrorIsShownAsTheFormShowsIt() {
        d.runByItem();
        IFormView v = d.form(",bd_period,", d.orgA);
        Host.pickF7(v, "riskcheckitem", new Object[]{d.item});
        Host.invokeOperation(v, "check");
        // 确认重新执行之前编号规则被禁用
        MemoryStore.all("bos_coderule").forEach(r -> disable("bos_coderule", (Long) r.getPkValue()));
        // Confirming now starts the task, which fails because no code rule is available.
        Host.answerConfirm(v);
        CheckData.poll(v);
        // The task's error reaches the form as a tip. A general message goes into errormessage,
        // back1 is shown and the progress bar is stopped.
        assertEquals("找不到风险预警的可用的编号规则，请检查编号规则配置情况。", last(Host.messages(v, "tip")));
        assertEquals("风险检查项执行异常。", v.getModel().getValue("errormessage"));
        assertEquals(true, ((FormView) v).getVisible("back1"));
        assertFalse(((kd.bos.form.control.ProgressBar) v.getControl("progressbarap")).isStarted());
    }

    @Test
    void summaryCellsOpenTheirDataAndLogsAndBackReturns() {
        IFormView v = d.runByItem();
        IDataModel m = v.getModel();
        int rowA = rowIndex(m, d.orgA, "bd_period");
        // The item cell opens a template tree list of items for that org, flagged as opened from
        // the risk check form.
        Host.cellClick(v, "entryentity", "riskitementry", rowA);
        ListShowParameter items = lastList(v);
        assertEquals(asList("rsa_riskitem", "bos_templatetreelist", String.valueOf(d.orgA), "riskCheckForm"),
                asList(items.getBillFormId(), items.getFormId(), items.getCustomParam("orgId"), items.getCustomParam("riskCheckForm")));
        assertEquals(asList(d.item), new ArrayList<>(items.getLinkQueryPkIdCollection()));
        Host.cellClick(v, "entryentity", "riskevent", rowA);
        ListShowParameter events = lastList(v);
        // The warning cell opens warnings filtered to the row's time type and linked to its one
        // warning.
        assertEquals(asList("rsa_riskevent", "bd_period"), asList(events.getBillFormId(), events.getCustomParam("timetype")));
        assertEquals(1, events.getLinkQueryPkIdCollection().size());
        Host.cellClick(v, "entryentity", "riskentry", rowA);
        // A run by item has no risks, so clicking the risk cell only shows a tip.
        assertEquals("没有关联数据。", last(Host.messages(v, "tip")));

        // The check log button opens all three logs of the run, with no time type parameter.
        Host.click(v, "checklog");
        ListShowParameter logs = lastList(v);
        assertEquals(asList("rsa_exelog", null), asList(logs.getBillFormId(), logs.getCustomParam("timetype")));
        assertEquals(3, logs.getLinkQueryPkIdCollection().size());

        // Back clears the grid and the counts and shows the parameter panel again.
        Host.click(v, "back");
        assertEquals(asList(0, 0, true, false), asList(m.getEntryRowCount("entryentity"), m.getValue("riskitemcount"),
                ((FormView) v).getVisible("parampanelap"), ((FormView) v).getVisible("detailinfo")));
    }
}
