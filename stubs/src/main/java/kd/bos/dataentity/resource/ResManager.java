// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the text itself (one locale). */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        // Unlike the platform, resId picks no translation here and args go unused.
        return text;
    }
}
