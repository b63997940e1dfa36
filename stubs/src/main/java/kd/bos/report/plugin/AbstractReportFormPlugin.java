// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;

/** Base of report form plug-ins: the report's hooks with empty bodies. */
public class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() { return (IReportView) super.getView(); }

    /** The query param of the report (filters, header filters, custom params). */
    public ReportQueryParam getQueryParam() { return ((ReportView) getView()).getQueryParam(); }

    protected void filterContainerInit(FilterContainerInitEvent e, ReportQueryParam p) { }

    /** Called by the report view to fire the protected filterContainerInit. */
    public final void fireFilterContainerInit(FilterContainerInitEvent e, ReportQueryParam p) { filterContainerInit(e, p); }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) { }
    public void beforeQuery(ReportQueryParam p) { }
    public void afterQuery(ReportQueryParam p) { }
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) { }
}
