/*
 * Lists the two period entities a risk check can scan. Each code serves both as a timetype value
 * and as a dimension source to match.
 */
package kd.data.rsa.enums;

/**
 * 风险检查的时间类型, 编码即期间所属实体的编码
 */
public enum TimeTypeEnum {

    /** 会计期间 */
    BD_PERIOD("bd_period"),
    /** 分析期间 */
    PA_ANALYSISPERIOD("pa_analysisperiod");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
