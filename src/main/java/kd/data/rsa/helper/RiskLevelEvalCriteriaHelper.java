/*
 * Reads and maintains the risk matrix, which maps an occurrence-likelihood band and a consequence
 * band to a risk level. getSingle returns one matrix row through the cache, which the heat map
 * calls once per cell. updateRiskLevelEvaCriteria rebuilds every row's number from the lower
 * bounds of its two bands and saves only the rows whose number changed.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险等级评价标准(风险矩阵 rsa_risklevelevacriteria)
 */
public final class RiskLevelEvalCriteriaHelper {

    private static final Log logger = LogFactory.getLog(RiskLevelEvalCriteriaHelper.class);

    private static final String ENTITY = "rsa_risklevelevacriteria";

    /**
     * Shared by both methods, so cached and loaded rows carry the same properties.
     */
    private static final String FIELDS = "id,number,occurpossibilityid,resulteffectid,risklevelid,status,enable";

    private RiskLevelEvalCriteriaHelper() {
    }

    /**
     * 按发生可能性和后果影响程度取风险矩阵的一行
     *
     * @param occurPossibilityId 发生可能性id
     * @param resultEffectId 后果影响程度id
     * @return 完整加载的矩阵行(risklevelid 为风险等级对象), 不存在时返回null
     */
    public static DynamicObject getSingle(long occurPossibilityId, long resultEffectId) {
        QFilter occFilter = new QFilter("occurpossibilityid.id", "=", occurPossibilityId);
        QFilter resFilter = new QFilter("resulteffectid.id", "=", resultEffectId);
        // A row is returned only when both band ids match.
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, FIELDS, new QFilter[] {occFilter, resFilter});
    }

    /**
     * 评分区间变更后重算矩阵行的编码: 发生可能性下限 + 后果影响程度下限 (字符串拼接), 只保存编码有变化的行
     */
    public static void updateRiskLevelEvaCriteria() {
        // An empty filter array loads every matrix row, whatever its status.
        DynamicObject[] criteriaArr = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[0]);
        List<DynamicObject> changedList = new ArrayList<>(criteriaArr.length);
        for (DynamicObject criteria : criteriaArr) {
            DynamicObject occDy = criteria.getDynamicObject("occurpossibilityid");
            DynamicObject resDy = criteria.getDynamicObject("resulteffectid");
            // 区间已不存在或下限为空的行无法编码, 保持原样
            if (occDy == null || resDy == null || occDy.get("scorefrom") == null || resDy.get("scorefrom") == null) {
                // Rows whose band is missing, or whose lower bound is empty, cannot be numbered
                // and keep their old number.
                continue;
            }
            // The two lower bounds are joined with no separator; e.g. occurrence lower bound 2 and
            // consequence lower bound 5 give "25".
            String number = occDy.getString("scorefrom") + resDy.getString("scorefrom");
            if (!number.equals(criteria.getString("number"))) {
                criteria.set("number", number);
                changedList.add(criteria);
            }
        }
        if (!changedList.isEmpty()) {
            // All changed rows are saved in one call, and the log records how many there were.
            SaveServiceHelper.save(changedList.toArray(new DynamicObject[0]));
            logger.info("[DATA-RSA] updateRiskLevelEvaCriteria renumbered " + changedList.size() + " rows");
        }
    }
}
