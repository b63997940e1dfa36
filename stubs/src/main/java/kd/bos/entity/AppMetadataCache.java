// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity;

/** App registry: every app number is registered and its id is the number itself ("rsa" -> "rsa"). */
public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null ? null : new AppInfo(appNumber, appNumber);
    }
}
