package kd.data.rsa.enums;

/**
 * 维度值的类型, 由分析维度 pa_dimension.dimensiontype 换算而来
 * <p>
 * "1" 基础资料(来源实体 dimensionsource), "2" 辅助资料(bos_assistantdata_detail) 均为基础资料类;
 * "3" 枚举(分录 entryentityenums 的值与标题); 其余(文本、时间等)及空值为文本类
 */
public enum DimensionValueType {

    /** 基础资料类: 值为基础资料id */
    BASEDATA,
    /** 枚举类: 值为枚举项的值 */
    COMBO,
    /** 文本类: 值原样显示 */
    TEXT;

    /**
     * 按维度类型取维度值类型
     *
     * @param dimensionType pa_dimension.dimensiontype
     * @return 维度值类型, 不认识的类型为 TEXT, 从不返回null
     */
    public static DimensionValueType convertEnumByDimType(String dimensionType) {
        // "2" is assistant data, which is treated as base data as well.
        if ("1".equals(dimensionType) || "2".equals(dimensionType)) {
            return BASEDATA;
        }
        if ("3".equals(dimensionType)) {
            return COMBO;
        }
        // A null or unknown type also ends up here, because the equals calls above take null.
        return TEXT;
    }
}
