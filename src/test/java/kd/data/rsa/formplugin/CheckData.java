/*
 * Test fixture that saves everything a risk check needs. It also offers helpers to add index
 * values and risks, open the risk check form and run it. The initialised fields are saved first,
 * in declaration order, and only then does the constructor body run, so the levels low and high
 * already exist when item() builds its ranges. runByItem() ties it together: it stores values,
 * fills the form, starts the check operation and waits on the progress bar until it reaches 100.
 */
package kd.data.rsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险检查的数据: 两个组织、期间、时间维度与部门维度、指标及其取值、风险检查项(值范围 (50,80] 低, (80,] 高)
 */
public final class CheckData {
    /**
     * The organizations are saved in the constructor because they need the root organization id
     * passed in.
     */
    public final long orgA;
    public final long orgB;
    public final long orgC;
    public final long periodType = RsaTestBase.save("bd_periodtype", "number", "PT", "name", "自然期间");
    public final long period = RsaTestBase.save("bd_period", "number", "202401", "name", "2024年1期", "periodtype", periodType);
    public final long anaPeriod = RsaTestBase.save("pa_analysisperiod", "number", "2024Q1", "name", "2024年一季度");
    public final long timeDim;
    public final long bdDim;
    public final long deptDim;
    public final long fasindex = RsaTestBase.save("pa_fasindex", "number", "F1", "name", "资产负债率");
    public final long low = RsaTestBase.save("rsa_risklevel", "number", "L1", "name", "低", "status", "C");
    public final long high = RsaTestBase.save("rsa_risklevel", "number", "L2", "name", "高", "status", "C");
    /** 时间维度, 两种期间都可扫描 */
    public final long item;
    public final long dutyUser = RsaTestBase.save("bos_user", "number", "u1", "name", "张三");

    public CheckData(long rootOrgId) {
        orgA = RsaTestBase.save("bos_org", "number", "A", "name", "甲公司", "parent", rootOrgId);
        orgB = RsaTestBase.save("bos_org", "number", "B", "name", "乙公司", "parent", rootOrgId);
        orgC = RsaTestBase.save("bos_org", "number", "C", "name", "丙公司", "parent", rootOrgId);
        // These entity records are saved before the dimensions that name bd_period and bos_org as
        // their source.
        source("bd_period");
        source("bos_org");
        timeDim = RsaTestBase.save("pa_dimension", "number", "time", "name", "时间", "dimensiontype", "5");
        bdDim = RsaTestBase.save("pa_dimension", "number", "month", "name", "会计月", "dimensiontype", "1", "dimensionsource", "bd_period");
        deptDim = RsaTestBase.save("pa_dimension", "number", "dept", "name", "部门", "dimensiontype", "1", "dimensionsource", "bos_org");
        item = item("I1", "资产负债率检查", fasindex, rootOrgId, timeDim);
        // Without an rsa_riskevent code rule the check task stops before scanning any unit.
        CodeRuleServiceHelper.addRule("rsa_riskevent", "风险预警", "YJ", null, null);
    }

    private static void source(String entity) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        source.set("id", entity);
        source.set("number", entity);
        SaveServiceHelper.save(new DynamicObject[]{source});
    }

    /** 风险检查项: 指标、创建组织、默认维度, 值范围 (50,80] 低 与 (80,] 高 */
    public long item(String number, String name, long fasindexId, long createOrg, Object... dimensions) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rsa_riskitem");
        item.set("number", number);
        item.set("name", name);
        item.set("createorg", createOrg);
        item.set("fasindex", fasindexId);
        item.set("defaultdimension", dimensions);
        // The first row gets end 80. The second has no end, so the task treats it as having no
        // upper bound.
        range(item, 50, low).set("end", 80);
        range(item, 80, high);
        SaveServiceHelper.save(new DynamicObject[]{item});
        return (Long) item.getPkValue();
    }

    private static DynamicObject range(DynamicObject item, int start, long level) {
        DynamicObject row = item.getDynamicObjectCollection("entryentity").addNew();
        row.set("start", start);
        row.set("risklevel", level);
        return row;
    }

    /** 指标在组织、期间下的一个取值, 维度值为部门 */
    public void value(long org, String timeType, long periodId, double value, long dept) {
        // The dimension value is a one-element JSON array naming the department dimension.
        // runByItem passes the organization id as the department.
        RsaTestBase.save("pa_fasindexvalue", "fasindex", fasindex, "org", org, "timetype", timeType, "period", periodId,
                "value", BigDecimal.valueOf(value), "dimensionvalue", "[{\"dimensionId\":" + deptDim + ",\"value\":" + dept + "}]");
    }

    /** 已登记的风险 */
    public long risk(String name, long dutyOrg, Object... items) {
        // Every risk gets the same duty user, so a scan by risk would notify that user rather than
        // the one running the check.
        return RsaTestBase.save("rsa_risk", "name", name, "billstatus", "C", "dutyorg", dutyOrg, "dutyuser", dutyUser, "riskitem", items);
    }

    /** 打开风险检查并填好组织、时间类型及其期间 */
    public IFormView form(String timeType, Object... orgs) {
        // The time type string is comma-separated with leading and trailing commas. Each entity
        // name it contains decides which period pickers are filled.
        IFormView view = Host.openForm("rsa_riskcheck", null);
        assertTrue(Host.pickF7(view, "org", orgs));
        Host.setValue(view, "timetype", timeType);
        if (timeType.contains("bd_period")) {
            assertTrue(Host.pickF7(view, "periodtype", periodType));
            assertTrue(Host.pickF7(view, "period", period));
        }
        if (timeType.contains("pa_analysisperiod")) {
            assertTrue(Host.pickF7(view, "analysisperiod", anaPeriod));
        }
        return view;
    }

    /** 像客户端一样每 10 毫秒轮询一次进度条直到其停止(最多 10 秒), 返回最后的进度 */
    public static int poll(IFormView view) {
        int percent = Host.pollProgress(view, "progressbarap");
        // After 1000 rounds the loop gives up and returns whatever percent was last read, which
        // need not be 100.
        for (int i = 0; i < 1000 && view.<ProgressBar>getControl("progressbarap").isStarted(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            percent = Host.pollProgress(view, "progressbarap");
        }
        return percent;
    }

    /** 按风险检查项扫描甲乙两组织的两种期间: 甲 会计期间 90(高)、分析期间 60(低), 乙 会计期间 30(未命中)、分析期间无值 */
    public IFormView runByItem() {
        // Against the ranges (50,80] and (80,]: 90 is above 80 and hits high, 60 falls in (50,80]
        // for low, and 30 is not above 50 and hits nothing.
        value(orgA, "bd_period", period, 90, orgA);
        value(orgA, "pa_analysisperiod", anaPeriod, 60, orgA);
        value(orgB, "bd_period", period, 30, orgB);
        IFormView view = form(",bd_period,pa_analysisperiod,", orgA, orgB);
        assertTrue(Host.pickF7(view, "riskcheckitem", new Object[]{item}));
        assertTrue(Host.invokeOperation(view, "check").isSuccess());
        // Full progress means every unit finished, failed ones included, because progress counts
        // successes plus failures.
        assertTrue(poll(view) == 100);
        return view;
    }
}
