/*
 * Works on collaborative evaluation bills. One method returns the numbers of org-weighted bills in
 * which no entry row's duty org equals the header duty org. The other sends an acknowledgement
 * bill back inside one transaction. It checks that the bill exists and has status A. It then sets
 * the chosen evaluators' bills (same evaluation number, bill type rsa_riskeval_BT_S) back to A
 * with the return reason, saves them and deletes the acknowledgement bill.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.enums.ScoreSumWayEnum;

/**
 * 协同评估单(rsa_evalwith)的校验与打回
 */
public final class EvalWithHelper {

    private static final Log logger = LogFactory.getLog(EvalWithHelper.class);

    private static final String ENTITY = "rsa_evalwith";

    private EvalWithHelper() {
    }

    /**
     * 部门权重的评估单中, 没有任何风险的责任部门与评估部门相同的单据
     *
     * @param evalWithIds 评估单id
     * @return 这些单据的单据编号, 没有时为空列表
     */
    public static List<String> checkEvalEntry(Set<Object> evalWithIds) {
        List<String> billNoList = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "in", evalWithIds);
        // All requested bills are loaded in one query together with their entry rows, so the loop
        // makes no further reads.
        for (DynamicObject evalWithDy : BusinessDataServiceHelper.load(ENTITY, "billno, scoresumway, dutyorg, entryentity", new QFilter[] {idFilter})) {
            // 只有部门权重需要校验
            if (!StringUtils.equals(ScoreSumWayEnum.ORG_WEIGHT.getCode(), evalWithDy.getString("scoresumway"))) {
                continue;
            }
            long dutyOrgId = evalWithDy.getLong("dutyorg_id");
            boolean sameOrg = evalWithDy.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(entryDy -> entryDy.getLong("e_dutyorg_id") == dutyOrgId);
            // For example, a header org 10 with entry orgs 11 and 12 has no match, so the bill
            // number is returned. A single entry with org 10 keeps the bill out.
            if (!sameOrg) {
                billNoList.add(evalWithDy.getString("billno"));
            }
        }
        return billNoList;
    }

    /**
     * 打回评估确认单: 所选评估人的风险评估单退回处理中并记下打回原因, 再删除该确认单
     *
     * @param returnData 打回界面返回的数据: pkid 确认单id, callbackinfo 打回原因, evaluser 评估人id的json数组
     * @return t1 是否成功, t2 失败时的提示
     */
    public static Tuple2<Boolean, String> evalWithRollBack(Map<String, String> returnData) {
        // Every step runs inside this handle. The early returns below happen before any write, so
        // they leave nothing to undo.
        try (TXHandle tx = TX.required("rsa_evalwith_rollback")) {
            try {
                // Long.parseLong throws on a missing or non-numeric pkid. The catch below handles
                // it and returns the exception message.
                DynamicObject ackDy = BusinessDataServiceHelper.loadSingle(Long.parseLong(returnData.get("pkid")), ENTITY);
                if (ackDy == null) {
                    return new Tuple2<>(false, ResManager.loadKDString("需打回的单据在系统中不存在，可能已经被删除。", "EvalWithHelper_0", "data-rsa-formplugin"));
                }
                if (!"A".equals(ackDy.getString("billstatus"))) {
                    return new Tuple2<>(false, ResManager.loadKDString("只允许对处理中的风险评估确认单进行打回操作，请重新选择。", "EvalWithHelper_1", "data-rsa-formplugin"));
                }
                // evaluser must be a JSON array of ids such as [101,102]. If it is null or empty,
                // the prompt below is returned and nothing is written.
                List<Long> userIds = JSON.parseArray(returnData.get("evaluser"), Long.class);
                if (userIds == null || userIds.isEmpty()) {
                    return new Tuple2<>(false, ResManager.loadKDString("请选择需要重新评估的人员。", "EvalWithHelper_2", "data-rsa-formplugin"));
                }
                // 同一评估号下所选评估人的风险评估单
                QFilter evalFilter = new QFilter("evalno", "=", ackDy.getString("evalno"))
                        .and("billtype.number", "=", "rsa_riskeval_BT_S")
                        .and("evaluser", "in", userIds);
                // Only billstatus and callbackinfo are loaded, which are the only fields changed
                // before the save.
                DynamicObject[] evalDys = BusinessDataServiceHelper.load(ENTITY, "billstatus, callbackinfo", new QFilter[] {evalFilter});
                for (DynamicObject evalDy : evalDys) {
                    evalDy.set("billstatus", "A");
                    evalDy.set("callbackinfo", returnData.get("callbackinfo"));
                }
                // The save comes before the delete. If either throws, the catch marks the
                // transaction for rollback, so neither change is kept.
                SaveServiceHelper.save(evalDys);
                DeleteServiceHelper.delete(ENTITY, new Object[] {ackDy.getPkValue()});
                return new Tuple2<>(true, null);
            } catch (Exception e) {
                // Marking rollback instead of rethrowing gives the caller a false result with the
                // message while the transaction still undoes the save.
                tx.markRollback();
                logger.error("[DATA-RSA] EvalWithRollBack error!", e);
                return new Tuple2<>(false, e.getMessage());
            }
        }
    }
}
