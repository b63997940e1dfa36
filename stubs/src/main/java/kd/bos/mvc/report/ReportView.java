// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.StoreQuery;

/**
 * View of a report. Schema: "filters" (filter panel columns = model fields), "columns" (report columns),
 * "dataPlugin" (the list data plug-in), "controls" {key: "reportlist" | "customcontrol"}.
 */
public class ReportView extends FormView implements IReportView {
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final Map<String, SortAndFilterEvent> columns = new LinkedHashMap<>();
    private String listKey;
    private AbstractReportListDataPlugin dataPlugin;

    @Override
    public void init(FormShowParameter p, FormView parent, MainEntityType type) {
        super.init(p, parent, type);
        JSONObject ctl = type.getSchema().getJSONObject("controls");
        List<Control> made = new ArrayList<>();
        for (String key : ctl == null ? new ArrayList<String>() : ctl.keySet()) {
            Control c = "reportlist".equals(ctl.getString(key)) ? new ReportList() : new CustomControl();
            if (c instanceof ReportList) listKey = key;
            c.setKey(key);
            made.add(c);
        }
        createControlIndex(made);
    }

    /** After the page is bound: the filter panel (filterContainerInit, defaults into the model), the column switches, the first query. */
    public void opened() {
        JSONObject schema = entityType.getSchema();
        JSONArray filters = schema.getJSONArray("filters");
        for (Object k : filters == null ? new JSONArray() : filters) commonFilterColumns.add(new CommonFilterColumn((String) k));
        FilterContainerInitEvent e = new FilterContainerInitEvent(commonFilterColumns, new ArrayList<>());
        fire(AbstractReportFormPlugin.class, p -> p.fireFilterContainerInit(e, queryParam));
        for (FilterColumn c : commonFilterColumns) {
            if (!c.getDefaultValues().isEmpty()) model.setValue(c.getFieldName(), c.getDefaultValues().get(0));
        }
        JSONArray cols = schema.getJSONArray("columns");
        for (Object k : cols == null ? new JSONArray() : cols) columns.put((String) k, new SortAndFilterEvent());
        List<SortAndFilterEvent> all = new ArrayList<>(columns.values());
        fire(AbstractReportFormPlugin.class, p -> p.setSortAndFilter(all));
        refresh();
    }

    public ReportQueryParam getQueryParam() { return queryParam; }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }

    /** Runs the query: the panel's filters from the model, beforeQuery, the data plug-in's rows into the list, afterQuery. */
    @Override
    public void refresh() {
        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        qFilters.clear();
        for (FilterColumn c : commonFilterColumns) {
            Object v = model.getValue(c.getFieldName());
            if (v instanceof DynamicObject) {
                qFilters.add(new QFilter(c.getFieldName() + ".id", "=", ((DynamicObject) v).getPkValue()));
            } else if (v != null && !"".equals(v)) {
                qFilters.add(new QFilter(c.getFieldName(), "=", v));
            }
        }
        fire(AbstractReportFormPlugin.class, p -> p.beforeQuery(queryParam));
        ReportList list = getControl(listKey);
        try (DataSet ds = dataPlugin().query(queryParam, null)) {
            List<Object[]> rows = new ArrayList<>();
            while (ds != null && ds.hasNext()) {
                Row r = ds.next();
                Object[] v = new Object[ds.getFieldNames().length];
                for (int i = 0; i < v.length; i++) v[i] = r.get(i);
                rows.add(v);
            }
            list.setRows(StoreQuery.toCollection(getPageId(), ds == null ? new ArrayList<String>() : Arrays.asList(ds.getFieldNames()), rows));
        } catch (Throwable t) {
            list.setRows(new DynamicObjectCollection());
            showErrorNotification(t.getMessage());
        }
        fire(AbstractReportFormPlugin.class, p -> p.afterQuery(queryParam));
    }

    /** A header filter on a column the plug-ins left filterable (replacing the column's earlier one), then the query; false when refused. */
    public boolean headFilter(String column, String cp, Object value) {
        SortAndFilterEvent c = columns.get(column);
        if (c == null || !c.isFilter()) return false;
        queryParam.getFilter().getHeadFilters().removeIf(f -> column.equals(f.getProperty()));
        queryParam.getFilter().getHeadFilters().add(new QFilter(column, cp, value));
        refresh();
        return true;
    }

    private AbstractReportListDataPlugin dataPlugin() throws ReflectiveOperationException {
        if (dataPlugin == null) {
            String cls = entityType.getSchema().getString("dataPlugin");
            dataPlugin = (AbstractReportListDataPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        }
        return dataPlugin;
    }
}
