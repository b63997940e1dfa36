/*
 * Accumulates the results of one risk-check run: two plain counters, five maps keyed by "org
 * id-time type code" with id sets as values, and a list of log ids. All collections start empty
 * and the getters return the live objects, so callers add to them in place. Sets drop a repeated
 * id under the same key, while exeLogIds keeps ids in the order added and keeps duplicates. The
 * setters replace a collection wholesale, and passing null makes its getter return null.
 */
package kd.data.rsa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 风险检查的统计结果, 各 Map 以 "组织id-时间类型编码" 为 key, 值为对应数据的id集合
 */
public class RiskCheckStatisticsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 执行失败的计算单元数 */
    private int failRiskItemCount;
    /** 有执行失败的风险数(去重) */
    private int errorRiskCount;
    /** 执行成功的风险检查项 */
    private Map<String, Set<Long>> riskItemCountMap = new HashMap<>();
    /** 执行成功的风险 */
    private Map<String, Set<Long>> riskCountMap = new HashMap<>();
    /** 生成的风险预警 */
    private Map<String, Set<Long>> riskEventCountMap = new HashMap<>();
    /** 执行失败的风险检查项 */
    private Map<String, Set<Long>> errorRiskItemMap = new HashMap<>();
    /** 执行失败的风险 */
    private Map<String, Set<Long>> errorRiskMap = new HashMap<>();
    /** 本次生成的执行日志 */
    private List<Long> exeLogIds = new ArrayList<>();

    public RiskCheckStatisticsDTO() {
    }

    public int getFailRiskItemCount() {
        return failRiskItemCount;
    }

    public void setFailRiskItemCount(int failRiskItemCount) {
        this.failRiskItemCount = failRiskItemCount;
    }

    /**
     * A single deduplicated total kept apart from errorRiskMap; nothing in the class derives one
     * from the other.
     */
    public int getErrorRiskCount() {
        return errorRiskCount;
    }

    /**
     * Overwrites the total; the caller is responsible for keeping it consistent with errorRiskMap.
     */
    public void setErrorRiskCount(int errorRiskCount) {
        this.errorRiskCount = errorRiskCount;
    }

    /**
     * Callers add ids in place, e.g. computeIfAbsent(key, k -> new HashSet<>()).add(itemId).
     */
    public Map<String, Set<Long>> getRiskItemCountMap() {
        return riskItemCountMap;
    }

    public void setRiskItemCountMap(Map<String, Set<Long>> riskItemCountMap) {
        this.riskItemCountMap = riskItemCountMap;
    }

    public Map<String, Set<Long>> getRiskCountMap() {
        return riskCountMap;
    }

    public void setRiskCountMap(Map<String, Set<Long>> riskCountMap) {
        this.riskCountMap = riskCountMap;
    }

    public Map<String, Set<Long>> getRiskEventCountMap() {
        return riskEventCountMap;
    }

    public void setRiskEventCountMap(Map<String, Set<Long>> riskEventCountMap) {
        this.riskEventCountMap = riskEventCountMap;
    }

    public Map<String, Set<Long>> getErrorRiskItemMap() {
        return errorRiskItemMap;
    }

    public void setErrorRiskItemMap(Map<String, Set<Long>> errorRiskItemMap) {
        this.errorRiskItemMap = errorRiskItemMap;
    }

    public Map<String, Set<Long>> getErrorRiskMap() {
        return errorRiskMap;
    }

    public void setErrorRiskMap(Map<String, Set<Long>> errorRiskMap) {
        this.errorRiskMap = errorRiskMap;
    }

    /**
     * The ids of execution logs created during this run, in the order they were added.
     */
    public List<Long> getExeLogIds() {
        return exeLogIds;
    }

    public void setExeLogIds(List<Long> exeLogIds) {
        this.exeLogIds = exeLogIds;
    }
}
