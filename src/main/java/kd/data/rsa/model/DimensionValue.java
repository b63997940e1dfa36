/*
 * Serializable holder for one dimension/value pair of a multi-dimension combination; value is an
 * untyped Object, so readers must know which type each dimension stores.
 */
package kd.data.rsa.model;

import java.io.Serializable;

/**
 * 多维组合中的一个维度值, 以 JSON 数组 [{"dimensionId":维度id,"value":值}] 保存
 */
public class DimensionValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分析维度 pa_dimension 的id */
    private Long dimensionId;

    /** 维度值: 基础资料id、枚举值或文本 */
    private Object value;

    public DimensionValue() {
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
