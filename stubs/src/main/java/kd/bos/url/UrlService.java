// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    /** Base URL of the web client: system property rsa.domain.url, default http://localhost:8080. */
    public static String getDomainContextUrl() {
        return System.getProperty("rsa.domain.url", "http://localhost:8080");
    }
}
