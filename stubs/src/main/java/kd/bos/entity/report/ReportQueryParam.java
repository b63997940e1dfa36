// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.report;

import java.util.Map;

/** The current query of a report view. */
public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam;

    public FilterInfo getFilter() { return filter; }
    public Map<String, Object> getCustomParam() { return customParam; }
    public void setCustomParam(Map<String, Object> m) { this.customParam = m; }
}
