// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.util;

/** Same text helpers as kd.bos.dataentity.utils.StringUtils, under the package some callers import. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    private StringUtils() {
    }
}
