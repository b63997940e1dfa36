/*
 * Maps the unit codes stored on check items and their range rows to constants. Each constant
 * carries a default Chinese label and a resource id, so getName resolves the localized label at
 * call time.
 */
package kd.data.rsa.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 风险检查项的数值单位, 取值即 rsa_riskitem.numericalunit 及其区间分录 unit 下拉项的值
 */
public enum RiskNumericalUnitEnum {

    /** 无 */
    NULL("0", "无", "RiskNumericalUnitEnum_0"),
    /** 千 */
    THOUSAND("1", "千", "RiskNumericalUnitEnum_1"),
    /** 万 */
    TENTHOUSAND("2", "万", "RiskNumericalUnitEnum_2"),
    /** 亿 */
    HUNDREDMILLION("3", "亿", "RiskNumericalUnitEnum_3"),
    /** 百分比 */
    PERCENTAGE("4", "百分比", "RiskNumericalUnitEnum_4"),
    /** 千分比 */
    PERMILLAGE("5", "千分比", "RiskNumericalUnitEnum_5");

    private final String code;
    private final String name;
    private final String resId;

    RiskNumericalUnitEnum(String code, String name, String resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    /**
     * 单位的显示名称
     */
    public String getName() {
        // The label is looked up on each call in the data-rsa-formplugin group under resId, with
        // name as the default text.
        return ResManager.loadKDString(name, resId, "data-rsa-formplugin", new Object[0]);
    }

    /**
     * 按编码取单位
     *
     * @param code 单位编码
     * @return 对应的单位, 没有该编码时返回null
     */
    public static RiskNumericalUnitEnum getEnum(String code) {
        for (RiskNumericalUnitEnum unit : values()) {
            if (unit.code.equals(code)) {
                return unit;
            }
        }
        // A null code also reaches this line, because unit.code.equals(null) is false for every
        // constant. Callers must therefore check for null.
        return null;
    }
}
