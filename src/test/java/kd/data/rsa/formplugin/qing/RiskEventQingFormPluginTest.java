/*
 * Tests the data provider of the rsa_eventqing form, which supplies column metadata and paged rows
 * of warnings. The warning helper stores one fully filled risk event with its own dimension, item,
 * group, period and level, plus two users. The tests open the form with or without a serialized
 * org filter. They then compare each column's value, found by key through the data index, against
 * the stored fields.
 */
package kd.data.rsa.formplugin.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskEventQingFormPluginTest extends RsaTestBase {

    /**
     * Each call creates new base data whose numbers end in the bill number, so several warnings
     * can exist together without their numbers clashing.
     */
    private long warning(long orgId, String billno, String status) {
        long region = save("pa_dimension", "number", "region" + billno, "name", "区域", "dimensiontype", "4");
        long item = save("rsa_riskitem", "number", "I" + billno, "name", "偿债能力",
                "group", save("rsa_riskgroup", "number", "G" + billno, "name", "财务风险"));
        long pk = save("rsa_riskevent", "billno", billno, "name", "资产负债率预警", "org", orgId, "status", status,
                "timetype", "bd_period", "period", save("bd_period", "number", "P" + billno, "name", "2024年1期"),
                "risklevel", save("rsa_risklevel", "number", "L" + billno, "name", "高"),
                "riskitem", item, "value", new BigDecimal("0.85"), "remark", "已核实", "influence", "偿债压力大",
                "checktime", new Date(1_700_000_000_000L),
                "otherdimensionvalue_tag", "[{\"dimensionId\":" + region + ",\"value\":\"华东\"}]");
        DynamicObject e = load(pk, "rsa_riskevent");
        // Users are added after the first save, so the current user and a second user both sit in
        // the multi-valued field.
        e.getDynamicObjectCollection("user").addNew().set("fbasedataid", userId);
        e.getDynamicObjectCollection("user").addNew().set("fbasedataid",
                save("bos_user", "number", "u" + billno, "name", "李四"));
        SaveServiceHelper.save(new DynamicObject[]{e});
        return pk;
    }

    @Test
    void providerGivesColumnsAndOneRowPerFilteredWarning() {
        long branch = save("bos_org", "number", "b1", "name", "分部");
        warning(rootOrgId, "YJ001", "1");
        warning(branch, "YJ002", "0");
        // The filter is passed in serialized form as a custom parameter, and it keeps only the
        // root org's warning.
        IFormView view = Host.openForm("rsa_eventqing", Collections.singletonMap("qingfilter",
                new QFilter("org.id", "=", rootOrgId).toSerializedString()));

        List<String> keys = new ArrayList<>();
        for (Field f : Host.qingMeta(view).getColumns()) {
            keys.add(f.getKey());
        }
        assertEquals(Arrays.asList("org.name", "period.name", "risklevel.name", "billno", "name", "riskitem.group.name",
                "riskitem.name", "otherdimensionvalue", "value", "status", "remark", "user.name", "influence",
                "checktime"), keys);
        // Column index 8 is the value column, and it is the only column whose field type is
        // checked as numeric.
        assertEquals(QingFieldType.Number.toNumber(), Host.qingMeta(view).getColumns().get(8).getFieldType());

        // Page 1 with a page size of 100 covers every stored warning.
        QingData data = Host.qingData(view, 1, 100);
        assertEquals(1, data.getRows().size());
        Object[] row = data.getRows().get(0);
        List<Object> expected = Arrays.asList("总部", "2024年1期", "高", "YJ001", "资产负债率预警", "财务风险", "偿债能力",
                "区域:华东", new BigDecimal("0.85"), "已处理", "已核实", "管理员,李四", "偿债压力大", 1_700_000_000_000L);
        for (int i = 0; i < keys.size(); i++) {
            // Each row is an array, so each value is found through its column key's data index
            // rather than by list position.
            assertEquals(expected.get(i), row[data.getDataindex().get(keys.get(i))], keys.get(i));
        }

        // a warning without time type has no period: that column stays empty, the others keep their places
        DynamicObject noPeriod = load(warning(rootOrgId, "YJ003", "1"), "rsa_riskevent");
        // The time type is cleared after saving, while the period reference itself stays set.
        noPeriod.set("timetype", null);
        SaveServiceHelper.save(new DynamicObject[]{noPeriod});
        // The new warning is the second row, after YJ001.
        row = Host.qingData(view, 1, 100).getRows().get(1);
        assertNull(row[data.getDataindex().get("period.name")]);
        assertEquals("YJ003", row[data.getDataindex().get("billno")]);
    }

    @Test
    void withoutFilterEveryWarningIsPaged() {
        warning(rootOrgId, "YJ001", "1");
        warning(rootOrgId, "YJ002", "3");
        IFormView view = Host.openForm("rsa_eventqing", null);

        // With no filter, both warnings are returned even though their statuses differ.
        assertEquals(2, Host.qingData(view, 1, 100).getRows().size());
        // A page size of 1 returns only the first warning, YJ001.
        QingData page = Host.qingData(view, 1, 1);
        assertEquals(1, page.getRows().size());
        assertEquals("YJ001", page.getRows().get(0)[page.getDataindex().get("billno")]);
    }
}
