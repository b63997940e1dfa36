package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险单(rsa_risk)相关处理
 */
public final class RiskHelper {

    private static final Log logger = LogFactory.getLog(RiskHelper.class);

    /** 应对计划分录及其字段: 预计完成日期、是否完成、是否超期 */
    /** 风险分析分录 */
    private static final String ANA_ENTRY = "anaentryentity";
    private static final String CAL_ENTRY = "calentryentity";
    private static final String ESTCOMPLETETIME = "c_estcompletetime";
    private static final String FINISH = "c_finish";
    private static final String OVERTIME = "c_overtime";

    private RiskHelper() {
    }

    /**
     * 更新风险单应对计划的超期标志: 未完成且预计完成日期早于今天零点的为超期("1"), 否则"0"; 有变化才保存
     *
     * @param riskId 风险id, 为空时不处理
     */
    public static void updateOverDue(Long riskId) {
        if (riskId == null || riskId == 0L) {
            return;
        }
        try {
            DynamicObject riskDy = BusinessDataServiceHelper.loadSingle(riskId, "rsa_risk");
            if (riskDy == null) {
                return;
            }
            Date todayStart = getTodayStart();
            boolean changed = false;
            DynamicObjectCollection calEntryEntity = riskDy.getDynamicObjectCollection(CAL_ENTRY);
            for (DynamicObject entryDy : calEntryEntity) {
                // 已完成的计划不再判断超期
                if ("1".equals(entryDy.getString(FINISH))) {
                    continue;
                }
                Date estCompleteTime = entryDy.getDate(ESTCOMPLETETIME);
                if (estCompleteTime == null) {
                    continue;
                }
                String overTime = estCompleteTime.before(todayStart) ? "1" : "0";
                if (!overTime.equals(entryDy.getString(OVERTIME))) {
                    entryDy.set(OVERTIME, overTime);
                    changed = true;
                }
            }
            if (changed) {
                SaveServiceHelper.update(riskDy);
            }
        } catch (Exception e) {
            logger.error("[DATA-RSA] RiskHelper updateOverDue error!", e);
        }
    }

    /**
     * 校验暂存状态的风险是否已做过固有风险评估: 固有风险行(a_name = "0")已有评估号或风险等级的视为已评估
     *
     * @param riskIds 风险id列表
     * @return 已评估的暂存风险的单据编号, 无则为空列表
     */
    public static List<String> checkRepeatEval(List<Long> riskIds) {
        List<String> billNoList = new ArrayList<>(10);
        QFilter filter = new QFilter("id", QCP.in, riskIds).and("billstatus", QCP.equals, "A");
        for (DynamicObject riskDy : BusinessDataServiceHelper.load("rsa_risk", "id,billno,anaentryentity", new QFilter[] {filter})) {
            for (DynamicObject anaDy : riskDy.getDynamicObjectCollection(ANA_ENTRY)) {
                if ("0".equals(anaDy.getString("a_name"))
                    && (StringUtils.isNotEmpty(anaDy.getString("a_evalbillno")) || anaDy.getDynamicObject("a_level") != null)) {
                    billNoList.add(riskDy.getString("billno"));
                    break;
                }
            }
        }
        return billNoList;
    }

    /**
     * 查询风险未完成的协同评估流程: 协同评估单分录含该风险, 且同一评估号下没有已提交(C)的评估结果确认单
     *
     * @param riskIds 风险id列表
     * @return 每个(风险, 评估号)一条: riskBillNo、riskName、evalNo; 无则为空列表
     */
    public static List<Map<String, String>> checkDoingEval(List<Long> riskIds) {
        List<Map<String, String>> resultList = new ArrayList<>(10);
        DynamicObjectCollection evalRows = QueryServiceHelper.query("rsa_evalwith", "evalno,entryentity.e_risk.id",
            new QFilter[] {new QFilter("entryentity.e_risk.id", QCP.in, riskIds)});
        // 风险id -> 评估号(保持顺序去重)
        Map<Long, Set<String>> riskEvalNoMap = new LinkedHashMap<>();
        Set<String> evalNoSet = new HashSet<>();
        for (DynamicObject row : evalRows) {
            String evalNo = row.getString("evalno");
            if (StringUtils.isEmpty(evalNo)) {
                continue;
            }
            riskEvalNoMap.computeIfAbsent(row.getLong("entryentity.e_risk.id"), k -> new LinkedHashSet<>()).add(evalNo);
            evalNoSet.add(evalNo);
        }
        if (evalNoSet.isEmpty()) {
            return resultList;
        }
        // 已确认的评估号
        Set<String> finishEvalNoSet = new HashSet<>();
        QFilter ackFilter = new QFilter("evalno", QCP.in, evalNoSet).and("billtype.number", QCP.equals, "rsa_evalack_BT_S")
            .and("billstatus", QCP.equals, "C");
        for (DynamicObject ack : QueryServiceHelper.query("rsa_evalwith", "evalno", new QFilter[] {ackFilter})) {
            finishEvalNoSet.add(ack.getString("evalno"));
        }
        Map<Object, DynamicObject> riskMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "id,billno,name",
            new QFilter[] {new QFilter("id", QCP.in, riskEvalNoMap.keySet())});
        for (Map.Entry<Long, Set<String>> entry : riskEvalNoMap.entrySet()) {
            DynamicObject riskDy = riskMap.get(entry.getKey());
            if (riskDy == null) {
                continue;
            }
            for (String evalNo : entry.getValue()) {
                if (finishEvalNoSet.contains(evalNo)) {
                    continue;
                }
                Map<String, String> map = new HashMap<>(4);
                map.put("riskBillNo", riskDy.getString("billno"));
                map.put("riskName", riskDy.getString("name"));
                map.put("evalNo", evalNo);
                resultList.add(map);
            }
        }
        return resultList;
    }

    /**
     * 查询应对计划未全部完成的风险: 应对计划分录中有未完成(c_finish 不为 "1")的行; 无计划行的视为已完成
     *
     * @param riskIds 风险id列表
     * @return 每个未完成的风险一条: billno; 无则为空列表
     */
    public static List<Map<String, String>> checkFinishCal(List<Long> riskIds) {
        List<Map<String, String>> resultList = new ArrayList<>(10);
        for (DynamicObject riskDy : BusinessDataServiceHelper.load("rsa_risk", "id,billno," + CAL_ENTRY,
            new QFilter[] {new QFilter("id", QCP.in, riskIds)})) {
            for (DynamicObject calDy : riskDy.getDynamicObjectCollection(CAL_ENTRY)) {
                if (!"1".equals(calDy.getString(FINISH))) {
                    Map<String, String> map = new HashMap<>(2);
                    map.put("billno", riskDy.getString("billno"));
                    resultList.add(map);
                    break;
                }
            }
        }
        return resultList;
    }

    private static Date getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
