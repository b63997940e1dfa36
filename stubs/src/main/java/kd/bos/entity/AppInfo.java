// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getAppId() {
        return id;
    }
}
