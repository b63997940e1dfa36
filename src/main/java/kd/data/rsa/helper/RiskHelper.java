/*
 * Builds the risk heat map and its drill-down report, and answers status checks on risk bills.
 * getEvalScoreMap reads each risk's occurrence and consequence scores from the analysis entry row
 * that matches its residual flag. getHeatMapData counts the risks in each cell formed by the axis
 * bands and looks up the cell's level in the risk matrix. getHeatMapListDataSet lists risks with
 * their counts of alerts and work orders, optionally only those inside one clicked cell. Both
 * heat-map paths test band membership with ScoreBandHelper.inBand, so a band covers (from, to].
 * updateOverDue refreshes overdue flags on response plans, and the check methods report risks
 * blocked by earlier or unfinished work.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;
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

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.model.RiskHeatMapModel;

/**
 * 风险单(rsa_risk)相关处理
 */
public final class RiskHelper {

    /**
     * Used only by updateOverDue, which logs and swallows its errors.
     */
    private static final Log logger = LogFactory.getLog(RiskHelper.class);

    /** 风险分析分录 */
    private static final String ANA_ENTRY = "anaentryentity";
    /** 应对计划分录及其字段: 预计完成日期、是否完成、是否超期 */
    private static final String CAL_ENTRY = "calentryentity";
    /**
     * Date of the response-plan row; compared with today's midnight in updateOverDue.
     */
    private static final String ESTCOMPLETETIME = "c_estcompletetime";
    /**
     * Completion flag of a plan row; "1" means finished, and any other value, including null,
     * means not finished.
     */
    private static final String FINISH = "c_finish";
    /**
     * Overdue flag written by updateOverDue as "1" or "0".
     */
    private static final String OVERTIME = "c_overtime";

    /** 风险热力图报表的列, 其中风险事件数、工单数不是风险单字段, 由统计得到 */
    private static final String RISK_EVENT_NUM = "riskeventnum";
    private static final String RISK_WORK_NUM = "riskworknum";
    /**
     * Order must match the Object[] built per row in getHeatMapListDataSet, with the two counts
     * last.
     */
    private static final String[] HEAT_MAP_COLUMNS = {"billno", "group", "risklevel", "dutyorg", "riskscore", "lossamount", RISK_EVENT_NUM, RISK_WORK_NUM};

    private RiskHelper() {
    }

    /**
     * 风险热力图: 每对区间(后果影响程度 x 发生可能性)一个单元格, 含落入该格的风险数量及风险矩阵中的风险等级
     *
     * @param qFilters 风险单过滤条件
     * @param riskHeatMapModel 热力图模型(坐标轴)
     * @return 单元格列表, 数量为0的单元格也返回
     */
    public static List<RiskHeatMapModel.CellModel> getHeatMapData(List<QFilter> qFilters, RiskHeatMapModel riskHeatMapModel) {
        // Scores are queried once and reused for every cell; each value is {occurrence score,
        // consequence score}.
        Map<Long, BigDecimal[]> scoreMap = getEvalScoreMap(qFilters);
        List<RiskHeatMapModel.XAxisModel> xAxisModelList = riskHeatMapModel.getxAxisModelList();
        List<RiskHeatMapModel.YAxisModel> yAxisModelList = riskHeatMapModel.getyAxisModelList();
        // One cell per (y, x) pair in row-major order by y; e.g. 3 y bands and 4 x bands give 12
        // cells, with x running 0..3 inside each y.
        List<RiskHeatMapModel.CellModel> cellModelList = new ArrayList<>(xAxisModelList.size() * yAxisModelList.size());
        for (int y = 0; y < yAxisModelList.size(); y++) {
            RiskHeatMapModel.YAxisModel yAxisModel = yAxisModelList.get(y);
            for (int x = 0; x < xAxisModelList.size(); x++) {
                RiskHeatMapModel.XAxisModel xAxisModel = xAxisModelList.get(x);
                // Ranges are kept as two-element lists, the same shape getHeatMapListDataSet later
                // reads from extraParam under xRange and yRange.
                List<Integer> xRange = toRange(xAxisModel.getScoreFrom(), xAxisModel.getScoreTo());
                List<Integer> yRange = toRange(yAxisModel.getScoreFrom(), yAxisModel.getScoreTo());
                int count = 0;
                for (BigDecimal[] scores : scoreMap.values()) {
                    // The x axis is tested against the consequence score (index 1) and the y axis
                    // against the occurrence score (index 0). A null score is never counted, and a
                    // score inside overlapping bands counts in each of them.
                    if (inRange(scores[1], xRange) && inRange(scores[0], yRange)) {
                        count++;
                    }
                }
                RiskHeatMapModel.CellModel cellModel = new RiskHeatMapModel.CellModel();
                cellModel.setX(x);
                cellModel.setY(y);
                cellModel.setxRange(xRange);
                cellModel.setyRange(yRange);
                cellModel.setCount(count);
                // 风险矩阵: 发生可能性 x 后果影响程度 -> 风险等级
                DynamicObject criteriaDy = RiskLevelEvalCriteriaHelper.getSingle(yAxisModel.getId(), xAxisModel.getId());
                // The y band id is passed as the occurrence id and the x band id as the
                // consequence id. Each cell does its own cached lookup, and a cell with no matrix
                // row or no level keeps its level fields unset.
                if (criteriaDy != null && criteriaDy.get("risklevelid") != null) {
                    cellModel.setRiskLevelId(criteriaDy.getLong("risklevelid.id"));
                    cellModel.setRiskLevelName(criteriaDy.getString("risklevelid.name"));
                }
                cellModelList.add(cellModel);
            }
        }
        return cellModelList;
    }

    /**
     * 风险热力图报表数据: 每个风险一行, 含风险事件数和工单数; 点击单元格时只取落入该格区间的风险
     *
     * @param qFilters 过滤条件, 可含风险事件数、工单数的表头过滤
     * @param extraParam 为空或含点击单元格的 xRange、yRange
     * @return 报表列的数据集
     */
    public static DataSet getHeatMapListDataSet(List<QFilter> qFilters, Map<String, Object> extraParam) {
        // 统计列的过滤在统计后再做
        List<QFilter> riskFilterList = new ArrayList<>(qFilters.size());
        // Alert and work-order counts are not risk fields, so filters on them cannot go into the
        // risk query; they are set aside and applied to each row after counting.
        List<QFilter> countFilterList = new ArrayList<>(2);
        for (QFilter qFilter : qFilters) {
            if (RISK_EVENT_NUM.equals(qFilter.getProperty()) || RISK_WORK_NUM.equals(qFilter.getProperty())) {
                countFilterList.add(qFilter);
            } else {
                riskFilterList.add(qFilter);
            }
        }
        // Rows come back ordered by bill number, and the report keeps that order.
        DynamicObjectCollection riskRows = QueryServiceHelper.query("rsa_risk", "id,billno,group,risklevel,dutyorg,riskscore,lossamount",
            riskFilterList.toArray(new QFilter[0]), "billno");
        Map<Long, BigDecimal[]> scoreMap = null;
        // extraParam must not be null. An empty map means no cell was chosen, so no score filter
        // applies. A non-empty map is assumed to hold both xRange and yRange.
        if (!extraParam.isEmpty()) {
            // Scores are read with the same risk filters that selected riskRows, so the two sets
            // of risks line up.
            scoreMap = getEvalScoreMap(riskFilterList);
        }
        List<Long> riskIdList = new ArrayList<>(riskRows.size());
        for (DynamicObject riskRow : riskRows) {
            riskIdList.add(riskRow.getLong("id"));
        }
        // Risks with no related bills are missing from these maps and are read as 0 below.
        Map<Long, Integer> eventNumMap = countByRisk("rsa_riskevent", "risk.id", riskIdList);
        Map<Long, Integer> workNumMap = countByRisk("rsa_riskwork", "riskid.id", riskIdList);
        List<Object[]> rows = new ArrayList<>(riskRows.size());
        for (DynamicObject riskRow : riskRows) {
            Long riskId = riskRow.getLong("id");
            if (scoreMap != null) {
                // 只保留评估分值落入点击单元格的风险
                BigDecimal[] scores = scoreMap.get(riskId);
                // When a cell is chosen, a risk with no matching analysis row, or with scores
                // outside the cell, is dropped.
                if (scores == null || !inRange(scores[1], extraParam.get("xRange")) || !inRange(scores[0], extraParam.get("yRange"))) {
                    continue;
                }
            }
            int eventNum = eventNumMap.getOrDefault(riskId, 0);
            int workNum = workNumMap.getOrDefault(riskId, 0);
            boolean matched = true;
            for (QFilter countFilter : countFilterList) {
                int num = RISK_EVENT_NUM.equals(countFilter.getProperty()) ? eventNum : workNum;
                // All count filters must hold; e.g. riskeventnum >= 2 together with riskworknum =
                // 0 keeps a risk with 3 alerts and no work orders.
                matched = matched && compareCount(num, countFilter);
            }
            if (matched) {
                rows.add(new Object[] {riskRow.get("billno"), riskRow.get("group"), riskRow.get("risklevel"), riskRow.get("dutyorg"),
                    riskRow.get("riskscore"), riskRow.get("lossamount"), eventNum, workNum});
            }
        }
        // The data set is built in memory from rows, with columns in HEAT_MAP_COLUMNS order.
        return Algo.create("RiskHelper.getHeatMapListDataSet").createDataSet(HEAT_MAP_COLUMNS, rows);
    }

    /**
     * 风险的评估分值 {发生可能性分值, 后果影响程度分值}: 启用剩余风险时取剩余风险行, 否则取固有风险行
     */
    private static Map<Long, BigDecimal[]> getEvalScoreMap(List<QFilter> qFilters) {
        // Selecting entry fields returns one row per analysis entry row, so a risk with inherent
        // and residual rows appears twice and only one is kept.
        DynamicObjectCollection rows = QueryServiceHelper.query("rsa_risk",
            "id,isresidue,anaentryentity.a_name as a_name,anaentryentity.a_occscore as a_occscore,anaentryentity.a_resultscore as a_resultscore",
            qFilters.toArray(new QFilter[0]));
        Map<Long, BigDecimal[]> scoreMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // isresidue "1" selects the a_name "1" row; any other value, including null, selects
            // the a_name "0" row. If several rows match, the last one read overwrites the others.
            String evalName = "1".equals(row.getString("isresidue")) ? "1" : "0";
            if (evalName.equals(row.getString("a_name"))) {
                scoreMap.put(row.getLong("id"), new BigDecimal[] {row.getBigDecimal("a_occscore"), row.getBigDecimal("a_resultscore")});
            }
        }
        return scoreMap;
    }

    /**
     * Bounds are kept exactly as given, nulls included.
     */
    private static List<Integer> toRange(Integer scoreFrom, Integer scoreTo) {
        List<Integer> range = new ArrayList<>(2);
        range.add(scoreFrom);
        range.add(scoreTo);
        return range;
    }

    /**
     * 分值是否落在区间 (下限, 上限] 内, 区间为两个元素的列表
     */
    private static boolean inRange(BigDecimal score, Object range) {
        // Bounds pass through String.valueOf, so Integer, Long or numeric strings all work. A null
        // score returns false before any bound is parsed, but a null bound becomes "null" and
        // fails to parse.
        List<?> rangeList = (List<?>) range;
        return score != null && ScoreBandHelper.inBand(score, new BigDecimal(String.valueOf(rangeList.get(0))),
            new BigDecimal(String.valueOf(rangeList.get(1))));
    }

    /**
     * 按风险统计单据数量
     */
    private static Map<Long, Integer> countByRisk(String entityNumber, String riskProperty, List<Long> riskIdList) {
        // One query per entity fetches every related bill of the listed risks.
        QFilter riskFilter = new QFilter(riskProperty, "in", riskIdList);
        Map<Long, Integer> countMap = new HashMap<>(riskIdList.size());
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, riskProperty, new QFilter[] {riskFilter})) {
            // Adds 1 per related bill row; e.g. three alerts pointing at risk 7 give {7=3}.
            countMap.merge(row.getLong(riskProperty), 1, Integer::sum);
        }
        return countMap;
    }

    /**
     * 统计数与表头过滤值比较
     */
    private static boolean compareCount(int num, QFilter countFilter) {
        // The filter value must be numeric, or parsing throws; the int count is widened to long
        // for the comparison.
        long value = Long.parseLong(String.valueOf(countFilter.getValue()));
        switch (countFilter.getCP()) {
            case "=":
                return num == value;
            case "!=":
            case "<>":
                return num != value;
            case ">":
                return num > value;
            case ">=":
                return num >= value;
            case "<":
                return num < value;
            case "<=":
                return num <= value;
            default:
                // Any other operator, such as in or like, stops the report with a business
                // exception.
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较方式: %s", "RiskHelper_0", "data-rsa-formplugin"),
                    countFilter.getCP()));
        }
    }

    /**
     * 更新风险单应对计划的超期标志: 未完成且预计完成日期早于今天零点的为超期("1"), 否则"0"; 有变化才保存
     *
     * @param riskId 风险id
     */
    public static void updateOverDue(Long riskId) {
        // Any failure is logged and swallowed, so a caller cannot tell a failure from "nothing
        // changed".
        try {
            DynamicObject riskDy = BusinessDataServiceHelper.loadSingle(riskId, "rsa_risk");
            if (riskDy == null) {
                return;
            }
            // Midnight of the current day in the JVM default time zone. A plan due at any time
            // today is not overdue; one due at any time yesterday is.
            Date todayStart = getTodayStart();
            boolean changed = false;
            DynamicObjectCollection calEntryEntity = riskDy.getDynamicObjectCollection(CAL_ENTRY);
            for (DynamicObject entryDy : calEntryEntity) {
                // 已完成的计划不再判断超期
                if ("1".equals(entryDy.getString(FINISH))) {
                    // Finished plans keep whatever flag they last had.
                    continue;
                }
                Date estCompleteTime = entryDy.getDate(ESTCOMPLETETIME);
                // Rows without a due date are left untouched.
                if (estCompleteTime == null) {
                    continue;
                }
                String overTime = estCompleteTime.before(todayStart) ? "1" : "0";
                if (!overTime.equals(entryDy.getString(OVERTIME))) {
                    entryDy.set(OVERTIME, overTime);
                    changed = true;
                }
            }
            // Only writes when at least one flag actually flipped, so repeated calls on an
            // unchanged bill issue no update.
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
        // Only bills in status "A" are checked; ids of bills in other statuses are ignored.
        QFilter filter = new QFilter("id", QCP.in, riskIds).and("billstatus", QCP.equals, "A");
        for (DynamicObject riskDy : BusinessDataServiceHelper.load("rsa_risk", "id,billno,anaentryentity", new QFilter[] {filter})) {
            for (DynamicObject anaDy : riskDy.getDynamicObjectCollection(ANA_ENTRY)) {
                // The break keeps each bill number to a single entry even if several rows match.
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
        // Filtering on an entry field returns one row per matching entry row, so one evaluation
        // bill that covers two listed risks yields two rows.
        DynamicObjectCollection evalRows = QueryServiceHelper.query("rsa_evalwith", "evalno,entryentity.e_risk.id",
            new QFilter[] {new QFilter("entryentity.e_risk.id", QCP.in, riskIds)});
        // 风险id -> 评估号(保持顺序去重)
        Map<Long, Set<String>> riskEvalNoMap = new LinkedHashMap<>();
        // The LinkedHashMap and LinkedHashSet keep the first-seen order of risks and evaluation
        // numbers and drop duplicate pairs; evalNoSet gathers every number for one confirmation
        // query.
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
        // Confirmations live in the same entity, rsa_evalwith, and are told apart by bill type;
        // only those in status C mark an evaluation number as finished.
        QFilter ackFilter = new QFilter("evalno", QCP.in, evalNoSet).and("billtype.number", QCP.equals, "rsa_evalack_BT_S")
            .and("billstatus", QCP.equals, "C");
        for (DynamicObject ack : QueryServiceHelper.query("rsa_evalwith", "evalno", new QFilter[] {ackFilter})) {
            finishEvalNoSet.add(ack.getString("evalno"));
        }
        // Risks that cannot be loaded are skipped in the loop below.
        Map<Object, DynamicObject> riskMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "id,billno,name",
            new QFilter[] {new QFilter("id", QCP.in, riskEvalNoMap.keySet())});
        for (Map.Entry<Long, Set<String>> entry : riskEvalNoMap.entrySet()) {
            DynamicObject riskDy = riskMap.get(entry.getKey());
            if (riskDy == null) {
                continue;
            }
            // e.g. risk R in evaluations E1 and E2, where only E2 is confirmed, yields one map for
            // (R, E1).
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
                // The first unfinished row is enough; the break keeps one entry per risk, and a
                // risk with no plan rows never appears.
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
        // Clears the time fields of the current instant, leaving 00:00:00.000 today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
