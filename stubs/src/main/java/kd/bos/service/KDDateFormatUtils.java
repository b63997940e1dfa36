// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class KDDateFormatUtils {
    private KDDateFormatUtils() {
    }

    /** A new "yyyy-MM-dd HH:mm:ss" format (formats are not thread-safe, so one per call). */
    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
