/*
 * Builds platform filter objects from plain inputs. A list of string values becomes FilterValue
 * items; a field name, a compare type and those values become a SimpleFilterRow; and a list of
 * rows becomes a FilterCondition. Each row and each value gets a fresh random UUID as its id, so
 * ids differ between calls with the same input.
 */
package kd.data.rsa.formplugin.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterConditionHelper {

    private FilterConditionHelper() {
    }

    /**
     * 构造基于SimpleFilterRow参数的FilterCondition过滤参数
     *
     * @param simpleFilterRowList simpleFilterRowList
     * @return kd.bos.entity.filter.FilterCondition
     */
    public static FilterCondition createBasicFilterCondition(List<SimpleFilterRow> simpleFilterRowList) {
        // No rows are created or checked here; the caller's list is handed to the condition.
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setFilterRow(simpleFilterRowList);
        return filterCondition;
    }

    /**
     * 构造过滤元组
     *
     * @param fieldName       元组字段名称
     * @param compareTypeEnum compareTypeEnum
     * @return kd.bos.entity.filter.SimpleFilterRow
     */
    public static SimpleFilterRow createBasicSimpleFilterRow(String fieldName, CompareTypeEnum compareTypeEnum,
                                                             List<String> valueList) {
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow();
        // The brackets are left empty and the logic is fixed at "0" for every row built here.
        simpleFilterRow.setId(UUID.randomUUID().toString());
        simpleFilterRow.setLeftBracket("");
        // compareTypeEnum must not be null; its id, not the enum itself, is stored.
        simpleFilterRow.setCompareType(compareTypeEnum.getId());
        simpleFilterRow.setFieldName(fieldName);
        simpleFilterRow.setRightBracket("");
        simpleFilterRow.setLogic("0");
        simpleFilterRow.setValue(getBasicFilterValueList(valueList));
        return simpleFilterRow;
    }


    /**
     * 根据valueList构造FilterValueList，并统一注入id
     *
     * @param valueList 过滤值-列表
     * @return kd.bos.entity.filter.FilterValue List
     */
    public static List<FilterValue> getBasicFilterValueList(List<String> valueList) {
        // Null or empty input yields an empty list, which gives a row with no values.
        if (valueList == null || valueList.isEmpty()) {
            return new ArrayList<>();
        }
        List<FilterValue> filterValueList = new ArrayList<>(valueList.size());
        for (String value : valueList) {
            FilterValue filterValue = new FilterValue();
            filterValue.setId(UUID.randomUUID().toString());
            filterValue.setValue(value);
            filterValueList.add(filterValue);
        }
        return filterValueList;
    }

}
