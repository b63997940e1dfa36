// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public final class QCP {
    /**
     * This stub defines fewer operators than the platform's QCP, which also has not_equals,
     * large_than and not_in.
     */
    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";

    private QCP() {
    }
}
