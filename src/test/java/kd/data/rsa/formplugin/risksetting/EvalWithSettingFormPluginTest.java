/*
 * Tests the rsa_evalwithsetting form that starts a collaborative evaluation. It takes risk ids as
 * a JSON array under riskjson and lets the user pick a score-sum way, an evaluator group and
 * evaluators. Weights are set in the rsa_weightsetting dialog. On OK it asks to confirm the bill
 * count, then creates one rsa_evalwith bill per weighted evaluator and a message to each. The
 * refusals cover missing risks, evaluators and weights, and missing code rules. A risk with an
 * unfinished evaluation also stops the batch.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EvalWithSettingFormPluginTest extends EvalWithTestBase {

    private long dept;
    private long group;
    private long risk1;
    private long risk2;

    @BeforeEach
    void data() {
        dept = save("bos_org", "number", "d1", "name", "财务部", "parent", rootOrgId);
        // u1 主职财务部（另有兼职），u2 无任职
        DynamicObject user = load(u1, "bos_user");
        DynamicObjectCollection posts = user.getDynamicObjectCollection("entryentity");
        DynamicObject part = posts.addNew();
        part.set("dpt", rootOrgId);
        part.set("ispartjob", true);
        // The dept post has no part-time flag, unlike the root post; the tests expect u1's bill to
        // carry dept as its duty org, while u2's carries rootOrgId.
        posts.addNew().set("dpt", dept);
        // Saves the user so the new posts are stored before any form reads them.
        SaveServiceHelper.save(new DynamicObject[] {user});
        group = save("bos_usergroup", "number", "g1", "name", "评估组");
        long disabled = save("bos_user", "number", "u3", "name", "王五", "enable", "0");
        save("bos_usergroupstaff", "usergroup", group, "user", u2);
        save("bos_usergroupstaff", "usergroup", group, "user", disabled);
        risk1 = risk("FX001", "C", dept, null);
        risk2 = risk("FX002", "C", rootOrgId, null);
    }

    /**
     * Two rules are keyed by bill type and one by the evalno field; the last test adds them in
     * stages to reach each numbering error.
     */
    private static void codeRules() {
        CodeRuleServiceHelper.addRule("rsa_evalwith", "风险评估单", "PG-", null, "rsa_riskeval_BT_S");
        CodeRuleServiceHelper.addRule("rsa_evalwith", "评估结果确认单", "QR-", null, "rsa_evalack_BT_S");
        CodeRuleServiceHelper.addRule("rsa_evalwith", "协同评估号", "XT-", "evalno", null);
    }

    /**
     * The form gets its risks only from riskjson, a JSON array such as "[" + risk1 + "]"; an empty
     * array fails at init.
     */
    private IFormView open(String riskJson) {
        Map<String, Object> params = new HashMap<>();
        params.put("riskjson", riskJson);
        return Host.openForm("rsa_evalwithsetting", params);
    }

    private static List<String> errors(IFormView view) {
        return Host.messages(view, "error");
    }

    /** Weights in the weight dialog by user, then OK. */
    private static void weigh(IFormView dialog, Map<Long, Integer> weights) {
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        // Rows are matched by user_id, so the map needs a weight for every user the dialog lists.
        for (int i = 0; i < rows.size(); i++) Host.setValue(dialog, "weight", weights.get(rows.get(i).getLong("user_id")), i);
        Host.click(dialog, "btnok");
    }

    @Test
    void evalWithFromRiskListCreatesOneBillPerWeightedEvaluatorAndNotifiesThem() {
        codeRules();
        IFormView list = Host.openList("rsa_risk", null);
        Host.selectListRows(list, risk1, risk2);
        Host.invokeOperation(list, "evalwith");
        IFormView view = Host.lastChild(list);
        assertEquals("rsa_evalwithsetting", view.getFormShowParameter().getFormId());
        Host.setValue(view, "scoresumway", "1");
        // The group yields only u2, since its other member is disabled, and u1 is picked directly,
        // giving two evaluators.
        assertTrue(Host.pickF7(view, "evalusergroup", new Object[] {group}));
        assertTrue(Host.pickF7(view, "evaluser", new Object[] {u1}));
        Host.click(view, "weightsetting");
        IFormView weights = Host.lastChild(view);
        assertEquals("rsa_weightsetting", weights.getFormShowParameter().getFormId());
        Map<Long, Integer> w = new HashMap<>();
        w.put(u1, 60);
        w.put(u2, 40);
        weigh(weights, w);
        // After the dialog closes, the weight field shows a fixed "filled" text rather than the
        // numbers.
        assertEquals("已填写", view.getModel().getValue("weightsetting"));
        assertTrue(Host.pickF7(view, "ackuser", userId));

        Host.click(view, "btnok");
        // Two evaluators with non-zero weights give two bills, each covering both risks.
        assertEquals("系统将生成2张风险评估单，请确认单据数量是否正确，确认正确后，将自动发送消息通知评估人。", Host.confirms(view).get(0).message);
        Host.answerConfirm(view);

        assertTrue(Host.isClosed(view));
        assertEquals(singletonList("操作成功。"), Host.messages(list, "success"));
        // Ordering by evaluser.number fixes the order; the index checks expect u1's bill first.
        DynamicObject[] bills = BusinessDataServiceHelper.load("rsa_evalwith", "*", null, "evaluser.number");
        assertEquals(2, bills.length);
        String evalNo = bills[0].getString("evalno");
        // Both bills share one evalno, the first number issued by the XT- rule.
        assertEquals("XT-000001", evalNo);
        assertEquals(asList(u1, u2), asList(bills[0].getLong("evaluser_id"), bills[1].getLong("evaluser_id")));
        assertEquals(asList(dept, rootOrgId), asList(bills[0].getLong("dutyorg_id"), bills[1].getLong("dutyorg_id")));
        for (DynamicObject bill : bills) {
            assertEquals(asList(evalNo, "A", "rsa_riskeval_BT_S", userId, "1"), asList(bill.getString("evalno"),
                    bill.getString("billstatus"), bill.getString("billtype.number"), bill.getLong("ackuser_id"), bill.getString("scoresumway")));
            assertTrue(bill.getString("billno").startsWith("PG-"));
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            assertEquals(new HashSet<>(asList(risk1, risk2)), new HashSet<>(asList(rows.get(0).getLong("e_risk_id"), rows.get(1).getLong("e_risk_id"))));
            DynamicObject row = rows.get(0).getLong("e_risk_id") == risk1 ? rows.get(0) : rows.get(1);
            // Each risk row takes its name and description built from FX001, the risk's duty org
            // and a starting score of 0.
            assertEquals(asList("风险FX001", "描述FX001", dept, 0), asList(row.getString("e_riskname"), row.getString("e_riskdesc"),
                    row.getLong("e_dutyorg_id"), row.getBigDecimal("e_score").intValue()));
        }
        List<DynamicObject> sent = MemoryStore.all("bos_message");
        assertEquals(new HashSet<>(asList(u1, u2)), new HashSet<>(asList(sent.get(0).getLong("receiver_id"), sent.get(1).getLong("receiver_id"))));
        // One message per evaluator, whose url opens the rsa_evalwith bill by pkId.
        assertTrue(sent.get(0).getString("url").contains("formId=rsa_evalwith&pkId="));
    }

    @Test
    void missingRisksUsersAndWeightsAreRefused() {
        assertEquals(singletonList("初始化失败。"), errors(open("[]")));
        IFormView view = open("[" + risk1 + "]");
        Host.setValue(view, "scoresumway", "1");
        Host.click(view, "weightsetting");
        Host.click(view, "btnok");
        Host.pickF7(view, "evalusergroup", new Object[] {save("bos_usergroup", "number", "g2", "name", "空组")});
        Host.click(view, "weightsetting");
        Host.pickF7(view, "evaluser", new Object[] {u1, u2});
        Host.click(view, "btnok");
        // 权重为 0 的评估人不生成单据
        Host.click(view, "weightsetting");
        Map<Long, Integer> w = new HashMap<>();
        w.put(u1, 100);
        w.put(u2, 0);
        weigh(Host.lastChild(view), w);
        Host.click(view, "btnok");
        assertEquals(asList("请输入评估用户组或评估人。", "已选的评估用户组中找不到可用的人员，请重新选择。",
                "已选的评估用户组中找不到可用的人员，请重新选择。", "权重设置有误，请重新设置。"), errors(view));
        // With u1 at 100 and u2 at 0, the question counts 1 bill.
        assertEquals("系统将生成1张风险评估单，请确认单据数量是否正确，确认正确后，将自动发送消息通知评估人。", Host.confirms(view).get(0).message);
        // 换评估人清空权重
        Host.pickF7(view, "evaluser", new Object[] {u1});
        // Both the hidden weight JSON and the display text become empty strings.
        assertEquals(asList("", ""), asList(view.getModel().getValue("weightjson_tag"), view.getModel().getValue("weightsetting")));
    }

    @Test
    void missingCodeRuleOrRiskUnderEvaluationStopsTheBatch() {
        IFormView view = open("[" + risk1 + "]");
        // Uses scoresumway 4 and u1 alone. The first OK fails on the evaluation-bill rule, the
        // next on the confirmation-bill rule. With all rules in place, the status-C bill PG-9 on
        // risk1 blocks the batch.
        Host.setValue(view, "scoresumway", "4");
        Host.pickF7(view, "evaluser", new Object[] {u1});
        Host.click(view, "btnok");
        Host.answerConfirm(view);
        CodeRuleServiceHelper.addRule("rsa_evalwith", "风险评估单", "PG-", null, "rsa_riskeval_BT_S");
        Host.click(view, "btnok");
        Host.answerConfirm(view);
        codeRules();
        bill(evalType, "PG-9", "XT-9", "C", u2, rootOrgId, risk1);
        Host.click(view, "btnok");
        Host.answerConfirm(view);
        assertEquals(asList("找不到风险评估单的可用的编号规则，请检查编号规则配置情况。", "找不到风险评估确认单的可用的编号规则，请检查编号规则配置情况。",
                "所选的风险还有未完成的风险评估流程。"), errors(view));
        // Only PG-9 is stored, so none of the three attempts saved a bill, and the form stays
        // open.
        assertEquals(1, BusinessDataServiceHelper.load("rsa_evalwith", "id", new QFilter[0]).length);
        assertFalse(Host.isClosed(view));
    }
}
