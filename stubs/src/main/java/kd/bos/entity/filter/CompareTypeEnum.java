// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

/** Compare types of filter rows: only the one the app uses; its id is the stand-in's own. */
public enum CompareTypeEnum {
    IN("in");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** By id; null when unknown. */
    public static CompareTypeEnum getCompareTypeById(String id) {
        for (CompareTypeEnum c : values()) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }
}
