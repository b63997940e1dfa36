/*
 * Decides what a risk check has to compute. Given orgs, check items, the chosen periods and an
 * optional risk-to-item map, it keeps items the org can see that are enabled and whose linked
 * index the org can also see. For each org, item and selected time type the item supports, it
 * emits one calculation unit. Item visibility comes from the platform base-data filter, index
 * visibility from FasindexHelper, and time-type support from the item's default dimensions. Ids
 * arrive as Object and are turned into Long through their string form before any comparison.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.data.rsa.enums.TimeTypeEnum;
import kd.data.rsa.external.FasindexHelper;
import kd.data.rsa.model.RiskCalculateDTO;

/**
 * 风险检查: 组织可用的风险检查项、风险及指标, 以及计算单元的拆分
 */
public final class RiskCheckHelper {

    private static final String RISK_ITEM = "rsa_riskitem";
    private static final String FASINDEX = "pa_fasindex";

    private RiskCheckHelper() {
    }

    /**
     * 组织可用(基础数据可见且已启用)的风险检查项
     *
     * @param orgIds 组织id
     * @return 风险检查项id, 可修改的集合
     */
    public static Set<Object> checkAvailableRiskItem(Set<Long> orgIds) {
        Set<Object> riskItemIds = new HashSet<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return riskItemIds;
        }
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(RISK_ITEM, new ArrayList<>(orgIds), true);
        filter.and(new QFilter("enable", "=", "1"));
        // The keys are copied into a new HashSet, so the caller can change the result.
        riskItemIds.addAll(QueryServiceHelper.queryPrimaryKeys(RISK_ITEM, new QFilter[]{filter}, null, -1));
        return riskItemIds;
    }

    /**
     * 组织下已登记的风险
     *
     * @param orgIds 组织id
     * @return 风险id, 含未关联风险检查项的风险
     */
    public static List<Object> checkAvailableRisk(Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Only bills with status C and a duty org in the set are returned. Links to check items
        // are not looked at here.
        QFilter filter = new QFilter("dutyorg", "in", orgIds).and(new QFilter("billstatus", "=", "C"));
        return QueryServiceHelper.queryPrimaryKeys("rsa_risk", new QFilter[]{filter}, null, -1);
    }

    /**
     * 所选风险检查项中组织可用的部分
     *
     * @param riskItemIds 风险检查项id
     * @param orgIds      组织id
     * @return 可用的风险检查项, 元素取自传入的集合
     */
    public static Set<Object> validateRiskItem(Set<Object> riskItemIds, Object[] orgIds) {
        Set<Object> available = checkAvailableRiskItem(toLongSet(orgIds));
        Set<Long> availableIds = toLongSet(available.toArray());
        Set<Object> result = new HashSet<>(riskItemIds.size());
        // Ids are compared as Longs built from their string form, so Integer 5, Long 5 and "5" all
        // match. The caller's own object is what goes into the result.
        for (Object riskItemId : riskItemIds) {
            if (availableIds.contains(toLong(riskItemId))) {
                result.add(riskItemId);
            }
        }
        return result;
    }

    /**
     * 风险检查项关联的指标可被哪些组织使用
     *
     * @param riskItemMap 风险检查项
     * @param orgIds      组织id
     * @return 风险检查项id -> 可使用其指标的组织id, 没有组织可用的检查项不在其中
     */
    public static Map<Object, List<Object>> getRiskItemOrgMap(Map<Object, DynamicObject> riskItemMap, Object[] orgIds) {
        Map<Object, List<Object>> result = new LinkedHashMap<>(riskItemMap.size());
        for (Map.Entry<Object, DynamicObject> entry : riskItemMap.entrySet()) {
            // An item with no index (id 0) gets no orgs and is left out of the result.
            long fasindexId = entry.getValue().getLong("fasindex_id");
            List<Object> orgList = new ArrayList<>(orgIds.length);
            for (Object orgId : orgIds) {
                // Each item and org pair runs one existence query.
                if (fasindexId != 0L && isFasindexAvailable(fasindexId, toLong(orgId))) {
                    orgList.add(orgId);
                }
            }
            if (!orgList.isEmpty()) {
                result.put(entry.getKey(), orgList);
            }
        }
        return result;
    }

    /**
     * 拆分计算单元: 每个组织可用且指标可用的风险检查项, 在其支持的每个所选时间类型的期间下为一个单元
     *
     * @param riskItemIds      风险检查项id
     * @param orgIds           组织id
     * @param periodId         会计期间, 未选该时间类型时为 null
     * @param analysisPeriodId 分析期间, 未选该时间类型时为 null
     * @param riskMap          按风险扫描时 风险id -> 风险检查项id, 按检查项扫描时为 null
     * @return 计算单元, 没有时为空列表
     */
    public static List<RiskCalculateDTO> buildCalculateDTOs(Object[] riskItemIds, Object[] orgIds, Object periodId,
                                                            Object analysisPeriodId, Map<Long, List<Long>> riskMap) {
        List<RiskCalculateDTO> dtoList = new ArrayList<>(16);
        Set<Long> itemIds = toLongSet(riskItemIds);
        // All items are loaded from the cache in one call. An id without a record is skipped below
        // by the null check.
        Map<Object, DynamicObject> riskItems = BusinessDataServiceHelper.loadFromCache(itemIds.toArray(), RISK_ITEM);
        // 按风险扫描时取风险的责任组织, 一个组织只扫描本组织风险关联的检查项
        Map<Object, DynamicObject> risks = riskMap == null ? Collections.emptyMap()
                : BusinessDataServiceHelper.loadFromCache("rsa_risk", "id, dutyorg", new QFilter[]{new QFilter("id", "in", riskMap.keySet())});
        // 时间类型只与检查项有关, 每个检查项只查一次
        Map<Long, Set<String>> itemTimeTypes = new HashMap<>(itemIds.size());
        // For each org, the set of available items is queried once and reused for every item.
        for (Long orgId : toLongSet(orgIds)) {
            Set<Long> orgItemIds = toLongSet(checkAvailableRiskItem(Collections.singleton(orgId)).toArray());
            for (Long itemId : itemIds) {
                DynamicObject riskItem = riskItems.get(itemId);
                // For example, with orgs {1,2} and items {7,8}: if org 2 cannot see item 8, or
                // item 8 was not loaded, the pair (2,8) produces no unit.
                if (riskItem == null || !orgItemIds.contains(itemId)) {
                    continue;
                }
                long fasindexId = riskItem.getLong("fasindex_id");
                // The index must exist and be visible to this particular org.
                if (fasindexId == 0L || !isFasindexAvailable(fasindexId, orgId)) {
                    continue;
                }
                List<Long> riskIds = new ArrayList<>(4);
                if (riskMap != null) {
                    for (Map.Entry<Long, List<Long>> riskEntry : riskMap.entrySet()) {
                        DynamicObject risk = risks.get(riskEntry.getKey());
                        // A risk joins the unit only if its duty org is this org and its item list
                        // names this item. With a risk map, a pair with no such risk is skipped.
                        // Without a map, riskIds stays empty and the unit is still built.
                        if (risk != null && orgId.equals(risk.getLong("dutyorg_id")) && riskEntry.getValue().contains(itemId)) {
                            riskIds.add(riskEntry.getKey());
                        }
                    }
                    if (riskIds.isEmpty()) {
                        continue;
                    }
                }
                // Time types do not depend on the org, so they are cached per item. The first org
                // that reaches an item pays for the queries.
                Set<String> timeTypes = itemTimeTypes.computeIfAbsent(itemId, k -> getTimeTypes(riskItem));
                // There is one unit per time type that is both selected and supported. An item
                // supporting both, with both periods picked, gives the org two units, and the same
                // riskIds list is passed to both.
                if (periodId != null && timeTypes.contains(TimeTypeEnum.BD_PERIOD.getCode())) {
                    dtoList.add(new RiskCalculateDTO(itemId, orgId, TimeTypeEnum.BD_PERIOD.getCode(), toLong(periodId), riskIds));
                }
                if (analysisPeriodId != null && timeTypes.contains(TimeTypeEnum.PA_ANALYSISPERIOD.getCode())) {
                    dtoList.add(new RiskCalculateDTO(itemId, orgId, TimeTypeEnum.PA_ANALYSISPERIOD.getCode(), toLong(analysisPeriodId), riskIds));
                }
            }
        }
        return dtoList;
    }

    /**
     * 风险检查项可扫描的时间类型: 默认维度中有来源为该期间实体的维度, 或有时间维度(类型 "5")
     */
    private static Set<String> getTimeTypes(DynamicObject riskItem) {
        List<Long> dimensionIds = new ArrayList<>(4);
        // Each row of the defaultdimension collection holds a dimension id under fbasedataid_id.
        for (DynamicObject dimension : (DynamicObjectCollection) riskItem.get("defaultdimension")) {
            dimensionIds.add(dimension.getLong("fbasedataid_id"));
        }
        Set<String> timeTypes = new HashSet<>(4);
        for (TimeTypeEnum timeType : TimeTypeEnum.values()) {
            // A time dimension (type 5) matches every time type, so one such dimension qualifies
            // the item for both bd_period and pa_analysisperiod. A dimension sourced from a period
            // entity qualifies only that entity's time type.
            QFilter filter = new QFilter("dimensionsource", "=", timeType.getCode()).or(new QFilter("dimensiontype", "=", "5"));
            if (QueryServiceHelper.exists("pa_dimension", new QFilter[]{new QFilter("id", "in", dimensionIds), filter})) {
                timeTypes.add(timeType.getCode());
            }
        }
        return timeTypes;
    }

    /**
     * 指标是否可被组织使用: 对该组织可见
     */
    private static boolean isFasindexAvailable(long fasindexId, Long orgId) {
        return QueryServiceHelper.exists(FASINDEX, new QFilter[]{FasindexHelper.getAvailableFilter(fasindexId, orgId)});
    }

    private static Set<Long> toLongSet(Object[] ids) {
        Set<Long> result = new HashSet<>(ids.length);
        for (Object id : ids) {
            result.add(toLong(id));
        }
        return result;
    }

    private static Long toLong(Object id) {
        // Going through String.valueOf accepts Long, Integer or numeric strings alike. A null
        // becomes "null" and throws NumberFormatException, as does any id that is not numeric.
        return Long.valueOf(String.valueOf(id));
    }
}
