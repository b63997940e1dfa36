/*
 * Runs one risk check in the background. For every calculation unit it reads the risk item's index
 * values for the unit's organization, time type and period, and turns each value that falls in one
 * of the item's value ranges into a saved risk warning. It then records an execution log of the
 * warnings made. run() drives the loop and reports through the app cache, calculate() handles one
 * unit, newEvent() builds each warning and saveExeLog() writes the log. A unit whose index yields
 * no values counts as failed. Any exception ends the whole task at that unit and skips the
 * statistics.
 */
package kd.data.rsa.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.data.rsa.enums.RiskEventStatusEnum;
import kd.data.rsa.enums.RiskNumericalUnitEnum;
import kd.data.rsa.external.FasindexHelper;
import kd.data.rsa.model.RiskCalculateDTO;
import kd.data.rsa.model.RiskCheckStatisticsDTO;

/**
 * 风险检查异步任务: 逐个计算单元取指标值, 与风险检查项的值范围比较, 命中的生成风险预警并记录执行日志;
 * 进度、错误和统计结果写入应用缓存 "RSA", 各 key 以任务标识结尾, 供风险检查页面轮询
 */
public class RSALazyCalculateTask implements Runnable {

    private static final Log logger = LogFactory.getLog(RSALazyCalculateTask.class);

    private static final String EVENT = "rsa_riskevent";

    private final String taskKey;
    /**
     * Each entry is one unit of work, and the list size is the progress total.
     */
    private final List<RiskCalculateDTO> calculateDTOs;
    /** 触发方式, 1 为风险检查页面手工执行 */
    private final int type;
    /** 执行人, 在发起请求的线程上取得 */
    private final long userId;

    /**
     * run() reads no request context of its own, so notifyUsers falls back to the user id captured
     * here when no duty user is found.
     */
    public RSALazyCalculateTask(String taskKey, List<RiskCalculateDTO> calculateDTOs, int type) {
        this.taskKey = taskKey;
        this.calculateDTOs = calculateDTOs;
        this.type = type;
        this.userId = RequestContext.get().getCurrUserId();
    }

    @Override
    public void run() {
        IAppCache cache = AppCache.get("RSA");
        // 总数先写入, 页面以 (成功 + 失败) / 总数 计算进度
        cache.put("prefix_rsa_riskitem_count" + taskKey, calculateDTOs.size());
        // Ids are collected per "orgId-timeType" key in sets, so a risk or item repeated across
        // units with the same key is counted once.
        RiskCheckStatisticsDTO statistics = new RiskCheckStatisticsDTO();
        int successCount = 0;
        int failCount = 0;
        try {
            // 风险预警按编号规则编号; 发起检查后规则被删除或禁用时, 整个任务不能执行
            if (new CodeRuleServiceHelper().getAllCodeRuleByEntity(EVENT).isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("找不到风险预警的可用的编号规则，请检查编号规则配置情况。", "RSALazyCalculateTask_0", "data-rsa-formplugin"));
            }
            for (RiskCalculateDTO dto : calculateDTOs) {
                // Units that differ only in period share a key, because the key leaves the period
                // out.
                String key = dto.getOrgId() + "-" + dto.getTimeType();
                // Null and an empty list mean different things. An empty list is a successful unit
                // in which no value hit a range, and it still gets an execution log with no rows.
                List<Long> eventIds = this.calculate(dto);
                if (eventIds == null) {
                    // 指标在该组织、期间下没有取到值, 该单元执行失败
                    failCount++;
                    add(statistics.getErrorRiskItemMap(), key, Collections.singletonList(dto.getRiskItemId()));
                    add(statistics.getErrorRiskMap(), key, dto.getRiskIds());
                } else {
                    successCount++;
                    add(statistics.getRiskItemCountMap(), key, Collections.singletonList(dto.getRiskItemId()));
                    add(statistics.getRiskCountMap(), key, dto.getRiskIds());
                    add(statistics.getRiskEventCountMap(), key, eventIds);
                    statistics.getExeLogIds().add(this.saveExeLog(dto, eventIds));
                }
                // Both counters are rewritten after every unit, so the page sees progress while
                // the loop runs. After an exception they keep the values from the last finished
                // unit.
                cache.put("prefix_rsa_cache" + taskKey, successCount);
                cache.put("prefix_rsa_cache_fail" + taskKey, failCount);
            }
            // A risk may fail under several keys, so merging into one set before counting gives
            // the number of distinct failed risks. For example, if key A fails risks {1,2} and key
            // B fails {2,3}, the count is 3.
            Set<Long> errorRiskIds = new HashSet<>(16);
            statistics.getErrorRiskMap().values().forEach(errorRiskIds::addAll);
            // This is the number of failed units, not of distinct risk items.
            statistics.setFailRiskItemCount(failCount);
            statistics.setErrorRiskCount(errorRiskIds.size());
            // 统计结果最后写入, 页面在其出现后才显示结果
            cache.put("prefix_rsa_statistics_cache" + taskKey, JSONUtils.toString(statistics));
        } catch (Exception e) {
            // type is used only in this log line.
            logger.error("[DATA-RSA] risk check task " + taskKey + " (type " + type + ") failed", e);
            // Some exceptions carry no message. Falling back to toString() keeps the cached error
            // non-null so the page still has text to show.
            cache.put("prefix_rsa_cache_error" + taskKey, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * 计算一个单元
     *
     * @return 生成的风险预警id(按单据编号排序), 指标没有取到值时为 null
     */
    private List<Long> calculate(RiskCalculateDTO dto) {
        // The item's value-range rows in entryentity are read from this one loaded object for
        // every index value below.
        DynamicObject riskItem = BusinessDataServiceHelper.loadSingle(dto.getRiskItemId(), "rsa_riskitem");
        long fasindexId = riskItem.getLong("fasindex_id");
        DynamicObjectCollection values = FasindexHelper.getFasindexValues(fasindexId, dto.getOrgId(), dto.getTimeType(), dto.getPeriodId());
        if (values.isEmpty()) {
            return null;
        }
        String itemUnit = riskItem.getString("numericalunit");
        // 同一单元的预警通知相同的人、显示相同的期间, 只取一次
        Set<Object> users = notifyUsers(dto);
        String periodName = periodName(dto);
        // Sized for one warning per value, though more can arise because a value may match several
        // range rows.
        List<DynamicObject> events = new ArrayList<>(values.size());
        for (DynamicObject value : values) {
            BigDecimal indexValue = value.getBigDecimal("value");
            for (DynamicObject range : riskItem.getDynamicObjectCollection("entryentity")) {
                // A range row without its own unit uses the item's unit. The test is therefore
                // made in the row's unit, while the warning stores the value in the item's unit.
                String rangeUnit = range.getString("unit") == null ? itemUnit : range.getString("unit");
                // Every matching row yields its own warning. With rows (50,80] and (80,], a value
                // of 90 matches only the second row, since 90 > 80 and that row has no upper
                // bound.
                if (inRange(toUnit(indexValue, rangeUnit), range.getBigDecimal("start"), range.getBigDecimal("end"))) {
                    events.add(this.newEvent(dto, riskItem, value, range, users, periodName));
                }
            }
        }
        // All warnings of a unit are saved in one call, which is when they receive their primary
        // keys and their numbers from the code rule.
        if (!events.isEmpty()) {
            SaveServiceHelper.save(events.toArray(new DynamicObject[0]));
        }
        // billno is filled by the code rule when the warnings are saved, so this sort must come
        // after the save above.
        events.sort(Comparator.comparing(event -> event.getString("billno")));
        List<Long> eventIds = new ArrayList<>(events.size());
        // The primary keys read here are the ones assigned by the save above.
        events.forEach(event -> eventIds.add((Long) event.getPkValue()));
        return eventIds;
    }

    /**
     * 命中一行值范围时生成的风险预警, 保存时按风险预警的编号规则编号
     */
    private DynamicObject newEvent(RiskCalculateDTO dto, DynamicObject riskItem, DynamicObject value, DynamicObject range,
                                   Set<Object> users, String periodName) {
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject(EVENT);
        String itemUnit = riskItem.getString("numericalunit");
        // The stored value is expressed in the item's unit, which may differ from the unit the
        // range was tested in.
        BigDecimal eventValue = toUnit(value.getBigDecimal("value"), itemUnit);
        BigDecimal start = range.getBigDecimal("start");
        BigDecimal end = range.getBigDecimal("end");
        // For example, start 50 and end 80 give "(50,80]", while start 80 with no end gives
        // "(80,]"; the empty upper bound marks an open range.
        String rang = "(" + text(start) + "," + (isOpenEnd(start, end) ? "" : text(end)) + "]";
        event.set("name", riskItem.getString("name"));
        event.set("org", dto.getOrgId());
        event.set("timetype", dto.getTimeType());
        event.set("period", dto.getPeriodId());
        event.set("riskitem", dto.getRiskItemId());
        event.set("fasindex", riskItem.getLong("fasindex_id"));
        event.set("value", eventValue);
        // A null item unit is stored as the NULL unit code rather than left empty.
        event.set("numericalunit", itemUnit == null ? RiskNumericalUnitEnum.NULL.getCode() : itemUnit);
        event.set("rang", rang);
        event.set("risklevel", range.getLong("risklevel_id"));
        event.set("otherdimensionvalue_tag", value.getString("dimensionvalue"));
        event.set("status", RiskEventStatusEnum.UNPROCESSED.getCode());
        // Starts as unsent; the early-warning message handler sets it to "1" once a message goes
        // out.
        event.set("sendstatus", "0");
        event.set("upper", "1");
        event.set("checktime", new Date());
        // 按风险扫描时关联第一个风险
        if (!dto.getRiskIds().isEmpty()) {
            event.set("risk", dto.getRiskIds().get(0));
        }
        // Every warning of one unit gets the same user set, computed once in calculate().
        event.set("user", users.toArray());
        // A single display row repeats the period name, value and range text of this warning.
        DynamicObject row = event.getDynamicObjectCollection("entryentity").addNew();
        row.set("displayperiod", periodName);
        row.set("displayvalue", eventValue);
        row.set("displayrang", rang);
        return event;
    }

    /**
     * 一个单元的执行日志, 分录按单据编号顺序记录生成的风险预警
     */
    private Long saveExeLog(RiskCalculateDTO dto, List<Long> eventIds) {
        DynamicObject exeLog = BusinessDataServiceHelper.newDynamicObject("rsa_exelog");
        exeLog.set("org", dto.getOrgId());
        exeLog.set("timetype", dto.getTimeType());
        exeLog.set("period", dto.getPeriodId());
        exeLog.set("riskitem", dto.getRiskItemId());
        DynamicObjectCollection entry = exeLog.getDynamicObjectCollection("entryentity");
        for (Long eventId : eventIds) {
            entry.addNew().set("eventid", eventId);
        }
        SaveServiceHelper.save(new DynamicObject[]{exeLog});
        // The primary key exists only after the save, so it is read afterwards for the statistics'
        // exeLogIds.
        return (Long) exeLog.getPkValue();
    }

    /**
     * 预警通知的人: 按风险扫描时为风险的负责人; 按检查项扫描或风险都没有负责人时为执行人
     */
    private Set<Object> notifyUsers(RiskCalculateDTO dto) {
        // A linked hash set keeps insertion order and drops duplicates, so several risks with the
        // same duty user notify that user once.
        Set<Object> users = new LinkedHashSet<>(4);
        if (!dto.getRiskIds().isEmpty()) {
            Map<Object, DynamicObject> risks = BusinessDataServiceHelper.loadFromCache(dto.getRiskIds().toArray(), "rsa_risk");
            // A duty user id of 0 means none is set, and that risk is skipped.
            risks.values().stream().filter(risk -> risk.getLong("dutyuser_id") != 0L).forEach(risk -> users.add(risk.getLong("dutyuser_id")));
        }
        if (users.isEmpty()) {
            users.add(userId);
        }
        return users;
    }

    /**
     * The time type doubles as the entity to look up, for example bd_period. The result is null
     * when no record has the period id.
     */
    private static String periodName(RiskCalculateDTO dto) {
        QFilter filter = new QFilter("id", "=", dto.getPeriodId());
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(dto.getTimeType(), "name", new QFilter[]{filter});
        return period == null ? null : period.getString("name");
    }

    /**
     * 值是否落在 (start, end] 内; 未填的结束值(不大于开始值)表示不设上限
     */
    private static boolean inRange(BigDecimal value, BigDecimal start, BigDecimal end) {
        // start must not be null, because compareTo is called on it. With (50,80], 50 misses,
        // while 50.01 and 80 hit and 80.5 misses.
        return value.compareTo(start) > 0 && (isOpenEnd(start, end) || value.compareTo(end) <= 0);
    }

    /**
     * For example, start 80 with end null or 0 is open, and start 50 with end 80 is closed.
     */
    private static boolean isOpenEnd(BigDecimal start, BigDecimal end) {
        return end == null || end.compareTo(start) <= 0;
    }

    /**
     * 指标原值换算为数值单位下的值, 如 12000 以 "千" 计为 12
     */
    private static BigDecimal toUnit(BigDecimal value, String unitCode) {
        // A null unit code, or a unit without a case below, leaves the divisor at one, so the
        // value only gets rounded.
        RiskNumericalUnitEnum unit = unitCode == null ? null : RiskNumericalUnitEnum.getEnum(unitCode);
        BigDecimal multiple = BigDecimal.ONE;
        if (unit != null) {
            switch (unit) {
                case THOUSAND:
                    multiple = new BigDecimal("1000");
                    break;
                case TENTHOUSAND:
                    multiple = new BigDecimal("10000");
                    break;
                case HUNDREDMILLION:
                    multiple = new BigDecimal("100000000");
                    break;
                case PERCENTAGE:
                    multiple = new BigDecimal("0.01");
                    break;
                case PERMILLAGE:
                    multiple = new BigDecimal("0.001");
                    break;
                default:
                    break;
            }
        }
        // The result is rounded half-up to six decimals, then trailing zeros are dropped. For
        // example, 123456789 in HUNDREDMILLION gives 1.234568, and 0.85 in PERCENTAGE gives 85.
        return value.divide(multiple, 6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }

    /**
     * stripTrailingZeros alone can leave exponent form, such as 5E+1 for 50; toPlainString prints
     * it as "50".
     */
    private static String text(BigDecimal bound) {
        return bound.stripTrailingZeros().toPlainString();
    }

    /**
     * Empty id lists are skipped so no key ever maps to an empty set. A unit with no warnings
     * therefore adds nothing to the warning count map.
     */
    private static void add(Map<String, Set<Long>> map, String key, List<Long> ids) {
        if (!ids.isEmpty()) {
            map.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(ids);
        }
    }
}
