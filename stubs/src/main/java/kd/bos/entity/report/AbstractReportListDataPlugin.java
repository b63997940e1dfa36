// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** Base of report data plug-ins: the rows of a query. */
public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
