/*
 * Runs the risk module end to end on freshly seeded data. It saves an org and a super user and
 * logs in. It builds two score bands per axis, two risk levels and a four-cell matrix that maps
 * each band pair to a level, then fills, saves and checks in a risk bill. It then seeds an
 * analysis period, a time dimension, an index with one stored value for the org, and a check item
 * whose range row points to the high level. Last, it runs the risk check form on that item, polls
 * its progress and prints the generated warnings. Each record is created through the save helper,
 * which returns the new primary key that later records link to.
 */
package kd.data.rsa.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 示例：登录、准备组织/评分区间/风险等级/风险矩阵，新增一张风险单，录入评分，保存并登记；
 * 再按风险检查项对总部做一次风险检查，打印生成的风险预警
 */
public class RiskExample {

    public static void main(String[] args) {
        // 平台数据：组织、用户、风险单编码规则
        long orgId = save("bos_org", "number", "HQ", "name", "总部");
        long userId = save("bos_user", "number", "admin", "name", "管理员", "issuperuser", Boolean.TRUE);
        CodeRuleServiceHelper.addRule("rsa_risk", "风险单", "FX", null, null);
        // Login has to come after the org and user are saved, because the bill and form operations
        // below run as this user in this org.
        Host.login(userId, orgId);

        // 评分区间 (0,5] (5,10]，风险等级，风险矩阵
        long occLow = band("rsa_occurpossibility", "01", "不太可能", 0, 5);
        long occHigh = band("rsa_occurpossibility", "02", "很可能", 5, 10);
        long resLow = band("rsa_resulteffect", "01", "轻微", 0, 5);
        long resHigh = band("rsa_resulteffect", "02", "严重", 5, 10);
        long low = save("rsa_risklevel", "number", "L", "name", "低", "apprange", ",0,1,2,", "status", "C");
        long high = save("rsa_risklevel", "number", "H", "name", "高", "apprange", ",0,1,2,", "status", "C");
        // Each row is {occurrence band, effect band, level}. Only the low/low pair maps to the low
        // level; any pair with a high band maps to high. The scores entered below, 4 and 8, fall
        // in the low occurrence band (0 to 5) and the high effect band (5 to 10), which is the
        // second row.
        long[][] matrix = {{occLow, resLow, low}, {occLow, resHigh, high}, {occHigh, resLow, high}, {occHigh, resHigh, high}};
        for (long[] row : matrix) {
            save("rsa_risklevelevacriteria", "occurpossibilityid", row[0], "resulteffectid", row[1], "risklevelid", row[2],
                    "status", "C");
        }

        // 新增风险单，录入固有风险评分，保存并登记
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", String.valueOf(orgId));
        IFormView view = Host.openBill("rsa_risk", null, params);
        Host.setValue(view, "name", "应收账款回收风险");
        Host.setValue(view, "a_occscore", new BigDecimal("4"), 0);
        Host.setValue(view, "a_resultscore", new BigDecimal("8"), 0);
        // Save runs before checkin. The values printed below are read back from the stored bill,
        // not from the view.
        Host.invokeOperation(view, "save");
        Host.invokeOperation(view, "checkin");

        // The id is read from the view model after both operations, so reloading by it shows what
        // they persisted.
        Object pk = view.getModel().getValue("id");
        DynamicObject risk = BusinessDataServiceHelper.loadSingle(pk, "rsa_risk");
        System.out.println("风险单号: " + risk.getString("billno"));
        System.out.println("单据状态: " + risk.getString("billstatus"));
        // stripTrailingZeros can switch to exponent form, for example 100.00 becomes 1E+2;
        // toPlainString prints it back as 100.
        System.out.println("风险分值: " + risk.getBigDecimal("riskscore").stripTrailingZeros().toPlainString());
        System.out.println("风险等级: " + risk.getString("risklevel.name"));
        System.out.println("提示信息: " + Host.messages(view));

        // 风险检查：分析期间、时间维度、指标及其取值 90，检查项值范围 (80,] 为高，按检查项扫描总部
        CodeRuleServiceHelper.addRule("rsa_riskevent", "风险预警", "YJ", null, null);
        long anaPeriod = save("pa_analysisperiod", "number", "2024Q1", "name", "2024年一季度");
        long timeDim = save("pa_dimension", "number", "time", "name", "时间", "dimensiontype", "5");
        long fasindex = save("pa_fasindex", "number", "F1", "name", "资产负债率");
        // The index value is stored for this org under the analysis-period time type and this
        // period, so a check on the same period can find it.
        save("pa_fasindexvalue", "fasindex", fasindex, "org", orgId, "timetype", "pa_analysisperiod", "period", anaPeriod,
                "value", new BigDecimal("90"));
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rsa_riskitem");
        item.set("number", "I1");
        item.set("name", "资产负债率检查");
        item.set("createorg", orgId);
        item.set("fasindex", fasindex);
        // The only default dimension has dimensiontype 5, which RiskCheckHelper.getTimeTypes
        // accepts as supporting every time type.
        item.set("defaultdimension", new Object[]{timeDim});
        DynamicObject range = item.getDynamicObjectCollection("entryentity").addNew();
        // Only the lower bound is set on the range row, and the range row points to the high
        // level.
        range.set("start", 80);
        range.set("risklevel", high);
        SaveServiceHelper.save(new DynamicObject[]{item});

        IFormView check = Host.openForm("rsa_riskcheck", null);
        Host.pickF7(check, "org", new Object[]{orgId});
        Host.pickF7(check, "analysisperiod", anaPeriod);
        Host.pickF7(check, "riskcheckitem", new Object[]{item.getPkValue()});
        Host.invokeOperation(check, "check");
        int percent = Host.pollProgress(check, "progressbarap");
        // The wait ends at 100 percent or as soon as the form shows any message. The shown loop
        // has no other time limit.
        while (percent < 100 && Host.messages(check).isEmpty()) {
            ThreadPools.awaitIdle(100);
            percent = Host.pollProgress(check, "progressbarap");
        }
        System.out.println("检查进度: " + percent + "%，成功 " + check.getModel().getValue("successcount")
                + "，失败 " + check.getModel().getValue("failriskitemtext"));
        // The load has no filter, so every warning in the database is printed, including any left
        // from earlier runs.
        for (DynamicObject event : BusinessDataServiceHelper.load("rsa_riskevent", "billno, name, value, rang, risklevel", null)) {
            System.out.println("风险预警: " + event.getString("billno") + " " + event.getString("name") + " 指标值 "
                    + event.getBigDecimal("value").toPlainString() + " 范围 " + event.getString("rang") + " 等级 "
                    + event.getString("risklevel.name"));
        }
    }

    private static long band(String entity, String number, String name, int from, int to) {
        // The bounds are stored as scorefrom and scoreto, with status C, the same status the
        // levels and matrix rows use.
        return save(entity, "number", number, "name", name, "scorefrom", from, "scoreto", to, "status", "C");
    }

    /**
     * keyValues alternates field name and value. An odd count makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    private static long save(String entity, Object... keyValues) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            dy.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        // The primary key is read after the save and cast to Long, so an entity whose key is not a
        // Long fails here.
        return (Long) dy.getPkValue();
    }
}
