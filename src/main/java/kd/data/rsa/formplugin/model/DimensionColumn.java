/*
 * Holds one dimension of a multi-dimension combination as a display column: the dimension id,
 * column key, caption, current value and value kind, plus value-to-title pairs for enum
 * dimensions. It is a plain bean with a no-arg constructor and setters, so fastjson can write it
 * to the page cache and read it back.
 */
package kd.data.rsa.formplugin.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.data.rsa.enums.DimensionValueType;

/**
 * 维度列模型: 多维组合中的一个维度在表单上显示为一列, 可用 fastjson 序列化到页面缓存
 */
public class DimensionColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分析维度id */
    private Long id;
    /** 列标识 */
    private String key;
    /** 列名(维度名称) */
    private String name;
    /** 列值 */
    private Object value;
    /** 维度值类型 */
    private DimensionValueType dimensionValueType;
    /** 枚举类维度的 值-标题 */
    private Map<String, String> comboValueItemMap = new HashMap<>();

    /**
     * fastjson uses this no-arg constructor and the setters to rebuild the column from cached
     * JSON.
     */
    public DimensionColumn() {
    }

    /**
     * The combo map is not set here and stays empty. For enum dimensions, fill it through
     * getComboValueItemMap or setComboValueItemMap.
     */
    public DimensionColumn(Long id, String key, String name, Object value, DimensionValueType dimensionValueType) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.value = value;
        this.dimensionValueType = dimensionValueType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public DimensionValueType getDimensionValueType() {
        return dimensionValueType;
    }

    public void setDimensionValueType(DimensionValueType dimensionValueType) {
        this.dimensionValueType = dimensionValueType;
    }

    public Map<String, String> getComboValueItemMap() {
        return comboValueItemMap;
    }

    public void setComboValueItemMap(Map<String, String> comboValueItemMap) {
        // Replaces the map outright, so passing null makes getComboValueItemMap return null.
        this.comboValueItemMap = comboValueItemMap;
    }

    /**
     * 是否基础资料类维度
     */
    @JSONField(serialize = false)
    public boolean isBaseData() {
        // The annotation keeps this derived flag out of the JSON. The flag is true only for
        // BASEDATA and false when the type is unset.
        return dimensionValueType == DimensionValueType.BASEDATA;
    }
}
