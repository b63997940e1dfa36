/*
 * Converts a JSON array of dimension/value pairs into display data: one column per dimension for
 * an edit view, or one joined text per record for a list. Both paths load dimension definitions
 * from pa_dimension to learn each dimension's type, name and value source. They collect base-data
 * value ids per source entity so that each entity is queried once for names, and they map combo
 * values to their enum titles. The displayNone flag chooses between leaving empty values empty and
 * showing "-". DimensionMerge carries per-dimension state through the list path.
 */
package kd.data.rsa.formplugin.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.DimensionValueType;
import kd.data.rsa.formplugin.model.DimensionColumn;
import kd.data.rsa.model.DimensionValue;

public class DimensionValueHelper {

    private DimensionValueHelper() {
    }

    /**
     * 解析多维组合并转化为列模型
     *
     * @param dimensionValueStr 多维组合
     * @param displayNone 为false时空值显示为"-"
     * @return kd.data.rsa.formplugin.model.DimensionColumn List
     */
    public static List<DimensionColumn> processInEdit(String dimensionValueStr, boolean displayNone) {
        // Returns null, not an empty list, for an empty string or an empty array, so callers must
        // check for null.
        if (StringUtils.isEmpty(dimensionValueStr)) {
            return null;
        }
        List<DimensionValue> dimensionValueList = JSON.parseArray(dimensionValueStr, DimensionValue.class);
        if (dimensionValueList.isEmpty()) {
            return null;
        }
        // ids keeps every dimension id for the cache load, while dimensionMap keeps one value per
        // id. If an id repeats, the later value wins.
        Object[] ids = new Object[dimensionValueList.size()];
        Map<Long, Object> dimensionMap = new HashMap<>(dimensionValueList.size());
        int index = 0;
        for (DimensionValue dv : dimensionValueList) {
            ids[index++] = dv.getDimensionId();
            dimensionMap.put(dv.getDimensionId(), dv.getValue());
        }
        Map<String, List<Long>> map = new HashMap<>(dimensionValueList.size());
        List<DimensionColumn> columnList = new ArrayList<>(dimensionValueList.size());
        // Only dimensions found in pa_dimension become columns, and columns follow the iteration
        // order of the returned map rather than the order in the string.
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(ids, "pa_dimension");
        if (objMap != null) {
            objMap.forEach((dimensionId, dimensionObj) -> {
                String type = dimensionObj.getString("dimensiontype");
                String name = dimensionObj.getString("name");
                String number = dimensionObj.getString("number");
                // The column key is "entry_" plus the dimension number; for example, number region
                // gives entry_region. The raw value is stored for now and replaced by its display
                // text at the end.
                DimensionColumn dc = new DimensionColumn((Long) dimensionId, "entry_" + number, name,
                        dimensionMap.get(dimensionId), DimensionValueType.convertEnumByDimType(type));
                columnList.add(dc);
                // A base-data dimension without a value has no name to look up; it is shown below
                // as an empty value.
                if (dc.isBaseData() && dc.getValue() != null) {
                    // Type "1" takes its entity from the dimension's own source; every other
                    // base-data type reads from bos_assistantdata_detail.
                    String entityNumber = "1".equals(type) ? dimensionObj.getString("dimensionsource_id") :
                            "bos_assistantdata_detail";
                    // Ids are grouped by entity so the name lookup below runs one query per
                    // entity, not one per dimension.
                    List<Long> list = map.computeIfAbsent(entityNumber, k -> new ArrayList<>(2));
                    // Base-data values must be numeric ids; a non-numeric value throws
                    // NumberFormatException here.
                    list.add(Long.valueOf(String.valueOf(dc.getValue())));
                }
                if (dc.getDimensionValueType() == DimensionValueType.COMBO) {
                    // Combo titles are keyed by the enum value string, which is matched against
                    // the raw value in the resolve step.
                    DynamicObjectCollection itemClos = dimensionObj.getDynamicObjectCollection("entryentityenums");
                    if (itemClos != null) {
                        Map<String, String> comboItemMap = new HashMap<>(itemClos.size());
                        for (DynamicObject itemClo : itemClos) {
                            comboItemMap.put(itemClo.getString("value"), itemClo.getString("title"));
                        }
                        dc.setComboValueItemMap(comboItemMap);
                    }
                }
            });
        }
        Set<Map.Entry<String, List<Long>>> entrySet = map.entrySet();
        // Names are keyed by the id as a string, so lookups must use String.valueOf of the stored
        // value. Ids from all entities share this one map.
        Map<String, String> valueNameMap = new HashMap<>(dimensionValueList.size());
        for (Map.Entry<String, List<Long>> entry : entrySet) {
            // Try-with-resources closes the DataSet after each entity's rows are read.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryValue", entry.getKey(),
                    "id,name",
                    new QFilter[]{new QFilter("id", "in", entry.getValue())}, null)) {
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        valueNameMap.put(String.valueOf(row.getLong("id")), row.getString("name"));
                    }
                }
            }
        }
        // Second pass: each column's raw value is replaced by its display text, so after this loop
        // getValue returns a name, not an id.
        for (DimensionColumn dc : columnList) {
            String valueName = null;
            switch (dc.getDimensionValueType()) {
                case BASEDATA:
                    if (dc.getValue() != null) {
                        String valueStr = String.valueOf(dc.getValue());
                        valueName = valueNameMap.get(valueStr);
                    }
                    // With displayNone false, a base-data value with no name found, or named "0",
                    // shows as "-". For example, value 101 with no matching row gives "-", while
                    // displayNone true leaves it null.
                    if (!displayNone &&
                            (StringUtils.isEmpty(valueName) || "0".equals(valueName))) {
                        valueName = "-";
                    }
                    break;
                case COMBO:
                    if (dc.getValue() != null) {
                        valueName = dc.getComboValueItemMap().get(dc.getValue());
                        // A combo value with no matching title falls back to the value itself.
                        valueName = valueName == null ? (String) dc.getValue() : valueName;
                    }
                    if (!displayNone && StringUtils.isEmpty(valueName)) {
                        valueName = "-";
                    }
                    break;
                // Other types show the value's string form.
                default:
                    if (dc.getValue() != null) {
                        valueName = String.valueOf(dc.getValue());
                    }
                    if (!displayNone && StringUtils.isEmpty(valueName)) {
                        valueName = "-";
                    }
                    break;
            }
            dc.setValue(valueName);
        }
        return columnList;
    }


    /**
     * 合并展示，根据多维组合构造展示字符串
     *
     * @param idToDimensionValueStrMap 内含的多维组合
     * @param displayNone 为false时空值显示为"-"
     * @return Map key是和入参的key的值相对应的，用于跟列表合并
     */
    public static Map<Object, String> processInList(Map<Object, String> idToDimensionValueStrMap, boolean displayNone) {
        // The result has entries only for keys whose string is not empty; other keys are absent
        // rather than mapped to empty text.
        Map<Object, String> displayStrMap = new HashMap<>(10);
        if (idToDimensionValueStrMap == null || idToDimensionValueStrMap.isEmpty()) {
            return displayStrMap;
        }
        Map<Object, List<DimensionValue>> allDimensionValueMap = new HashMap<>(idToDimensionValueStrMap.size());
        Set<Map.Entry<Object, String>> idToDimensionValueStrSet = idToDimensionValueStrMap.entrySet();
        for (Map.Entry<Object, String> dimensionValueStrEntry : idToDimensionValueStrSet) {
            String dimensionValueStr = dimensionValueStrEntry.getValue();
            if (StringUtils.isEmpty(dimensionValueStrEntry.getValue())) {
                continue;
            }
            List<DimensionValue> dimensionValueList = JSON.parseArray(dimensionValueStr, DimensionValue.class);
            allDimensionValueMap.put(dimensionValueStrEntry.getKey(), dimensionValueList);
        }
        if (allDimensionValueMap.isEmpty()) {
            return displayStrMap;
        }
        // Values from all records are merged per dimension id, so each dimension and each
        // base-data entity is loaded once for the whole list.
        Map<Long, DimensionMerge> dimensionMergeMap = new HashMap<>(allDimensionValueMap.size());
        Set<Map.Entry<Object, List<DimensionValue>>> allDimensionValue = allDimensionValueMap.entrySet();
        //按维度id合并所有多维组合中的值
        for (Map.Entry<Object, List<DimensionValue>> dvEntry : allDimensionValue) {
            List<DimensionValue> dvList = dvEntry.getValue();
            if (dvList == null) {
                continue;
            }
            for (DimensionValue dv : dvList) {
                DimensionMerge dm = dimensionMergeMap.get(dv.getDimensionId());
                if (dm == null) {
                    dm = new DimensionMerge();
                    dm.id = dv.getDimensionId();
                    dimensionMergeMap.put(dv.getDimensionId(), dm);//id的索引
                }
                //整数值统一转为Long，便于与查询结果的id匹配; 无值的维度没有文本
                String idStr = dv.getValue() == null ? null : String.valueOf(dv.getValue());
                // Converting an Integer to a Long makes the key equal to the Long ids from
                // row.getLong below. idStr is computed first, so it holds the same digits either
                // way.
                if (dv.getValue() instanceof Integer) {
                    dv.setValue(Long.valueOf(idStr));
                }
                // idStr is the fallback text: until a name or title replaces it, a value displays
                // as itself, so a text value abc shows as abc.
                dm.idMap.put(dv.getValue(), idStr);
            }
        }
        // Unlike processInEdit, the dimensions here are loaded by a filter over the merged ids.
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("pa_dimension",
                new QFilter[]{new QFilter("id", "in", dimensionMergeMap.keySet())});
        if (objMap != null) {
            objMap.forEach((dimensionId, dimensionObj) -> {//从维度实体包 获取各个要素
                String type = dimensionObj.getString("dimensiontype");
                DimensionMerge dm = dimensionMergeMap.get((Long) dimensionId);
                dm.dimensiontype = DimensionValueType.convertEnumByDimType(type);
                dm.name = dimensionObj.getString("name");
                // Only base-data dimensions get a source entity; getEntityNumber returns null for
                // all others.
                if (dm.isBaseData()) {
                    String entityNumber = "1".equals(type) ? dimensionObj.getString("dimensionsource_id") :
                            "bos_assistantdata_detail";
                    dm.dimensionsource = entityNumber;
                }
                if (dm.dimensiontype == DimensionValueType.COMBO) {
                    DynamicObjectCollection itemClos = dimensionObj.getDynamicObjectCollection("entryentityenums");
                    if (itemClos != null) {
                        Map<Object, String> comboItemMap = new HashMap<>(itemClos.size());
                        for (DynamicObject itemClo : itemClos) {
                            comboItemMap.put(itemClo.getString("value"), itemClo.getString("title"));
                        }
                        // For combo dimensions, the collected raw values are dropped and replaced
                        // by the value-to-title map, so later lookups go through the enum value
                        // keys.
                        dm.idMap = comboItemMap;
                    }
                }
            });
        }
        //查询基础资料类维度的值名称
        Set<Map.Entry<Long, DimensionMerge>> dimensionEntrySet = dimensionMergeMap.entrySet();
        for (Map.Entry<Long, DimensionMerge> entry : dimensionEntrySet) {
            DimensionMerge dm = entry.getValue();
            if (dm.isBaseData()) {
                // The collected value ids form the filter. Rows found overwrite the fallback text
                // with the record's name, and ids not found keep their raw text.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryValue", dm.getEntityNumber(),
                        "id,name",
                        new QFilter[]{new QFilter("id", "in", dm.getIdSet())}, null)) {
                    if (dataSet != null) {
                        for (Row row : dataSet) {
                            dm.idMap.put(row.getLong("id"), row.getString("name"));
                        }
                    }
                }
            }
        }
        //按多维组合中的值拼接出维度名称与值名称
        for (Map.Entry<Object, List<DimensionValue>> dvEntry : allDimensionValue) {
            List<DimensionValue> dvList = dvEntry.getValue();
            if (dvList == null) {
                continue;
            }
            //注意拼接名称的顺序
            StringBuilder sb = new StringBuilder();
            for (DimensionValue dv : dvList) {
                DimensionMerge dm = dimensionMergeMap.get(dv.getDimensionId());
                // Dimensions not found among stored dimensions (no type loaded) are left out of the text.
                if (dm == null || dm.dimensiontype == null) {
                    continue;
                }
                String dimensionName = dm.name;
                // valueName is null when the value has no entry, for example a combo value with no
                // title. With displayNone false it then shows as "-".
                String valueName = dm.idMap.get(dv.getValue());
                if (!displayNone &&
                        (StringUtils.isEmpty(valueName) || "0".equals(valueName))) {
                    valueName = "-";
                }
                // Each pair is written as name:value followed by a comma, so two dimensions give
                // text such as Region:East,Level:High once the trailing comma is cut.
                sb.append(dimensionName).append(':').append(valueName).append(',');
            }
            // The last comma is cut off, and a record whose dimensions were all skipped maps to an
            // empty string.
            displayStrMap.put(dvEntry.getKey(), sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
        }
        return displayStrMap;
    }

    /**
     * 多维组合合并结构类
     */
    static class DimensionMerge {
        /**
         * 维度Id
         */
        public long id;
        /**
         * 维度名称
         */
        public String name;
        /**
         * 维度类型，枚举值
         */
        public DimensionValueType dimensiontype;
        /**
         * 基础资料类维度的值所属实体标识
         */
        public String dimensionsource;

        /**
         * Maps each value key to its display text. It starts as the raw value's string, and combo
         * titles or base-data names later replace it.
         */
        public Map<Object, String> idMap = new HashMap<>(10);

        public boolean isBaseData() {
            return DimensionValueType.BASEDATA == dimensiontype;
        }

        /**
         * Null for any dimension that is not base data.
         */
        public String getEntityNumber() {
            return isBaseData() ? dimensionsource : null;
        }

        /**
         * Returns the live key set of idMap, which serves as the id list in the base-data name
         * query.
         */
        public Set<Object> getIdSet() {
            return this.idMap.keySet();
        }

    }

}
