// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.qing;

import java.util.List;
import java.util.Map;

/** A page of analysis rows; dataindex gives each column key's position in a row. */
public class QingData {
    private Map<String, Integer> dataindex;
    private List<Object[]> rows;

    public Map<String, Integer> getDataindex() { return dataindex; }
    public void setDataindex(Map<String, Integer> m) { this.dataindex = m; }
    public List<Object[]> getRows() { return rows; }
    public void setRows(List<Object[]> rows) { this.rows = rows; }
}
