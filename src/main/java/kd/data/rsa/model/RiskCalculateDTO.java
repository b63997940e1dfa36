/*
 * Carries one risk-check work unit: a check item, organization, time type, period and optional
 * risk ids. Every field is set once in the constructor and exposed only through getters; the risk
 * id list is stored and returned exactly as the caller passed it.
 */
package kd.data.rsa.model;

import java.io.Serializable;
import java.util.List;

/**
 * 风险检查的一个计算单元: 一个风险检查项在一个组织、一个期间下的扫描
 */
public class RiskCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 风险检查项 */
    private Long riskItemId;
    /** 组织 */
    private Long orgId;
    /** 时间类型编码, 见 TimeTypeEnum */
    private String timeType;
    /** 期间, 按时间类型为会计期间或分析期间 */
    private Long periodId;
    /** 按风险扫描时该组织下关联此检查项的风险, 按检查项扫描时为空 */
    private List<Long> riskIds;

    /**
     * The arguments are item, org, time type, period, then risks; all are reference types, so any
     * may be null, and riskIds is null when scanning by check item.
     */
    public RiskCalculateDTO(Long riskItemId, Long orgId, String timeType, Long periodId, List<Long> riskIds) {
        this.riskItemId = riskItemId;
        this.orgId = orgId;
        this.timeType = timeType;
        this.periodId = periodId;
        this.riskIds = riskIds;
    }

    public Long getRiskItemId() {
        return riskItemId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getTimeType() {
        return timeType;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /**
     * Returns the same list the constructor received, so changes made by the caller show through.
     */
    public List<Long> getRiskIds() {
        return riskIds;
    }
}
