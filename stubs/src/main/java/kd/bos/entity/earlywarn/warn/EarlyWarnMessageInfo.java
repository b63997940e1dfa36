// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.earlywarn.warn;

/** A message built by a warning handler. */
public class EarlyWarnMessageInfo {
    private String contentUrl;

    public EarlyWarnMessageInfo() {
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
