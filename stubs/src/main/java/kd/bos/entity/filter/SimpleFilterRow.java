// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** One condition of a FilterCondition. logic "0" = and, "1" = or (with the previous row). */
public class SimpleFilterRow {
    private String id;
    private String leftBracket = "";
    private String compareType;
    private String fieldName;
    private String rightBracket = "";
    private String logic = "0";
    private List<FilterValue> value = new ArrayList<>();
    private List<FilterValue> baseDataIds = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic,
                           List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds == null ? new ArrayList<>() : baseDataIds;
    }
}
