// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

/** Compare types of filter rows: an id (used in SimpleFilterRow.setCompareType) and the QFilter operator. */
public enum CompareTypeEnum {
    EQUAL("67", "="),
    NOTEQUAL("83", "!="),
    GREATER("18", ">"),
    GREATEROREQUAL("19", ">="),
    LESS("20", "<"),
    LESSOREQUAL("21", "<="),
    LIKE("59", "like"),
    IN("17", "in"),
    NOTIN("16", "not in"),
    ISNULL("36", "is null"),
    ISNOTNULL("37", "is not null");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }

    /** By id, enum name or operator text; null when unknown. */
    public static CompareTypeEnum getCompareTypeById(String id) {
        if (id == null) {
            return null;
        }
        String s = id.trim();
        for (CompareTypeEnum c : values()) {
            if (c.id.equals(s) || c.name().equalsIgnoreCase(s) || c.operator.equalsIgnoreCase(s)) {
                return c;
            }
        }
        if ("<>".equals(s)) {
            return NOTEQUAL;
        }
        return null;
    }
}
