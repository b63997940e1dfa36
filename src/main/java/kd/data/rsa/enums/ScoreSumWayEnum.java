/*
 * Holds the two scoresumway option codes that EvalWithHelper compares against: person weight is 1
 * and org weight is 4.
 */
package kd.data.rsa.enums;

/**
 * 评估值汇总方式
 */
public enum ScoreSumWayEnum {

    /** 人员权重 */
    PERSON_WEIGHT("1"),
    /** 部门权重 */
    ORG_WEIGHT("4");

    private final String code;

    ScoreSumWayEnum(String code) {
        this.code = code;
    }

    /**
     * 下拉项 scoresumway 的取值
     */
    public String getCode() {
        return code;
    }
}
