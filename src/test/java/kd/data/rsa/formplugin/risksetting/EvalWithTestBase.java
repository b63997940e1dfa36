/*
 * Stores two bill types and two evaluator users before each test, and offers static helpers for
 * the collaborative evaluation tests. Risks come first: bill() reads each listed risk back from
 * storage to copy its duty org onto the bill row. Once a bill exists, setStatus() can move its
 * status. openFromRisk() reaches the confirmation form by clicking the risk's evaluation number
 * link, the way a user would.
 */
package kd.data.rsa.formplugin.risksetting;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;

/**
 * 协同评估的测试数据：两种单据类型、两个评估人，及存储的风险、评估单、确认单
 */
abstract class EvalWithTestBase extends RsaTestBase {

    /**
     * Primary keys of the two bill types stored in evalWithData. Passing one of them to bill()
     * sets which kind of rsa_evalwith bill is created.
     */
    protected long evalType;
    protected long ackType;
    /**
     * Primary keys of the two stored users, for use as the evaluator of a bill. bill() also
     * accepts null for no evaluator.
     */
    protected long u1;
    protected long u2;

    @BeforeEach
    void evalWithData() {
        evalType = save("bos_billtype", "number", "rsa_riskeval_BT_S");
        ackType = save("bos_billtype", "number", "rsa_evalack_BT_S");
        u1 = save("bos_user", "number", "u1", "name", "张三");
        u2 = save("bos_user", "number", "u2", "name", "李四");
    }

    /** A stored bill of the evaluation number; its rows point at the risks (duty org of each risk). */
    protected static long bill(long billType, String billNo, String evalNo, String status, Long evalUser, long dutyOrg, long... risks) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("rsa_evalwith");
        d.set("billno", billNo);
        d.set("evalno", evalNo);
        d.set("billtype", billType);
        d.set("billstatus", status);
        d.set("evaluser", evalUser);
        d.set("dutyorg", dutyOrg);
        d.set("scoresumway", "4");
        for (long risk : risks) {
            DynamicObject row = d.getDynamicObjectCollection("entryentity").addNew();
            row.set("e_risk", risk);
            // The risk is loaded by its key, so every id in risks must already be saved. The row
            // carries that risk's own duty org, which can differ from the header's dutyOrg.
            row.set("e_dutyorg", load(risk, "rsa_risk").get("dutyorg"));
        }
        SaveServiceHelper.save(new DynamicObject[] {d});
        // The key is read only after saving, so the caller gets the stored id.
        return (Long) d.getPkValue();
    }

    /** A risk of the org in the given status whose inherent row carries the evaluation number (may be null). */
    protected static long risk(String billNo, String status, long org, String evalNo) {
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("rsa_risk");
        risk.set("billno", billNo);
        risk.set("name", "风险" + billNo);
        risk.set("riskdesc", "描述" + billNo);
        risk.set("billstatus", status);
        risk.set("dutyorg", org);
        DynamicObject row = risk.getDynamicObjectCollection("anaentryentity").addNew();
        row.set("a_name", "0");
        row.set("a_evalbillno", evalNo);
        SaveServiceHelper.save(new DynamicObject[] {risk});
        return (Long) risk.getPkValue();
    }

    protected static void setStatus(long pk, String status) {
        // Loads, changes and saves the stored record, so pk must be the key of an rsa_evalwith
        // bill.
        DynamicObject o = load(pk, "rsa_evalwith");
        o.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    /** The confirmation bill as a user opens it: from the evaluation number link of the risk. */
    protected static IFormView openFromRisk(long risk) {
        IFormView riskView = Host.openBill("rsa_risk", risk, null);
        // Clicks row 0, the only analysis row that risk() creates. The form this opens is the last
        // child of the risk view, which is what gets returned.
        Host.hyperLinkClick(riskView, "anaentryentity", "a_evalbillno", 0);
        return Host.lastChild(riskView);
    }
}
