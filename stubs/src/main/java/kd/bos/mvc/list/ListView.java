// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertService;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * List of a bill or base data entity. Its rows are the stored objects that pass the list's filters: the
 * common filter columns (schema "listFilters": {"common": [...], "scheme": [...]}; the column of the schema's
 * "mainOrg" starts at the current org and becomes the main org filter), the plug-ins' setFilter, the last
 * filter container search, the show parameter's filters and link pks, and a group field's tree node.
 */
public class ListView extends FormView implements IListView {
    private final TreeListView treeListView = new TreeListView(this);
    private final List<FilterColumn> commonColumns = new ArrayList<>();
    private final List<FilterColumn> schemeColumns = new ArrayList<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public String getBillFormId() { return ((ListShowParameter) showParameter).getBillFormId(); }
    public TreeListView getTreeListView() { return treeListView; }
    public List<DynamicObject> getRows() { return rows; }
    public List<FilterColumn> getCommonFilterColumns() { return commonColumns; }

    /** The tree list plug-in that makes this a tree list, or null. */
    private StandardTreeListPlugin treePlugin() {
        for (AbstractFormPlugin p : plugins) if (p instanceof StandardTreeListPlugin) return (StandardTreeListPlugin) p;
        return null;
    }

    @Override
    protected Control newControlFor(String key) {
        if ("billlistap".equals(key)) return new BillList();
        if ("treeview".equals(key)) return new TreeView();
        if ("filtercontainerap".equals(key)) return new FilterContainer();
        return super.newControlFor(key);
    }

    private String mainOrg() { return entityType.getSchema().getString("mainOrg"); }
    private static String base(String f) { int i = f.indexOf('.'); return i < 0 ? f : f.substring(0, i); }
    private boolean isBasedata(String f) { return entityType.findProperty(base(f)) instanceof BasedataProp; }
    private boolean isMainOrg(String f) { return base(f).equals(mainOrg()); }
    /** A column on a base data field ("x.name") filters on "x.id". */
    private String filterKey(String f) { return isBasedata(f) ? base(f) + ".id" : f; }

    private static List<Object> nonBlank(List<Object> vals) {
        List<Object> l = new ArrayList<>();
        for (Object v : vals) if (v != null && !String.valueOf(v).trim().isEmpty()) l.add(v);
        return l;
    }

    /** Used by the form runtime: the tree of a tree list. */
    public void initTree() { if (treePlugin() != null) treeListView.init(); }

    /** Used by the form runtime: the filter panel's columns, then filterContainerInit. */
    public void initFilters() {
        JSONObject lf = entityType.getSchema().getJSONObject("listFilters");
        if (lf != null) {
            for (String f : strings(lf.getJSONArray("common"))) {
                CommonFilterColumn c = new CommonFilterColumn(f);
                if (isMainOrg(f)) c.setDefaultValues(new Object[] { String.valueOf(RequestContext.get().getOrgId()) });
                commonColumns.add(c);
            }
            for (String f : strings(lf.getJSONArray("scheme"))) {
                schemeColumns.add(isBasedata(f) ? new SchemeBaseDataFilterColumn(f) : new FilterColumn(f));
            }
        }
        final FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(commonColumns, schemeColumns));
        fire(AbstractListPlugin.class, p -> p.filterContainerInit(args));
    }

    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.size(); i++) l.add(a.getString(i));
        return l;
    }

    /** The common filter's values by field ("x.id" for base data columns), as strings. */
    @Override
    public ControlFilters getControlFilters() {
        ControlFilters cf = new ControlFilters();
        for (FilterColumn c : commonColumns) {
            List<Object> vals = new ArrayList<>();
            for (Object v : c.getDefaultValues()) vals.add(v == null ? null : String.valueOf(v));
            cf.setFilter(filterKey(c.getFieldName()), vals);
        }
        return cf;
    }

    /** The user picks values in a common filter column; the rows are read again. */
    public void setFilterValues(String fieldName, Object... values) {
        for (FilterColumn c : commonColumns) if (c.getFieldName().equals(fieldName)) c.setDefaultValues(values);
        refresh();
    }

    /** Reads the rows with the list's filters (setFilter fires each time); the selection keeps the rows still shown. */
    public void refresh() {
        List<QFilter> fs = new ArrayList<>();
        QFilter mainOrgFilter = null;
        for (FilterColumn c : commonColumns) {
            List<Object> vals = nonBlank(c.getDefaultValues());
            if (vals.isEmpty()) continue;
            if (isMainOrg(c.getFieldName())) {
                ArrayList<Long> ids = new ArrayList<>();
                for (Object v : vals) ids.add(Long.valueOf(String.valueOf(v)));
                mainOrgFilter = new QFilter(filterKey(c.getFieldName()), "in", ids);
            } else {
                fs.add(new QFilter(filterKey(c.getFieldName()), "in", vals));
            }
        }
        final SetFilterEvent e = new SetFilterEvent(mainOrgFilter);
        fire(AbstractListPlugin.class, p -> p.setFilter(e));
        fs.addAll(e.getQFilters());
        if (e.getMainOrgQFilter() != null) fs.add(e.getMainOrgQFilter());
        fs.addAll(e.getCustomQFilters());
        fs.addAll(searchFilters);
        ListShowParameter p = (ListShowParameter) showParameter;
        fs.addAll(p.getListFilterParameter().getQFilters());
        if (p.getLinkQueryPkIdCollection() != null) fs.add(new QFilter("id", "in", new ArrayList<>(p.getLinkQueryPkIdCollection())));
        QFilter group = treeListView.groupFilter();
        if (group != null) fs.add(group);
        rows = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(getBillFormId(), "id", fs.toArray(new QFilter[0]))));
        List<Object> pks = selectedPks();
        selected.clear();
        selectShown(pks);
    }

    private List<Object> selectedPks() {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow r : selected) pks.add(r.getPrimaryKeyValue());
        return pks;
    }

    /** Adds the rows of these pks that the list shows to the selection. */
    private void selectShown(List<Object> pks) {
        for (Object pk : pks) {
            DynamicObject o = find(pk);
            if (o != null) selected.add(toSelected(o));
        }
    }

    private DynamicObject find(Object pk) {
        for (DynamicObject o : rows) if (String.valueOf(o.getPkValue()).equals(String.valueOf(pk))) return o;
        return null;
    }

    private boolean has(DynamicObject o, String f) { return f != null && o.getDynamicObjectType().getProperty(f) != null; }

    private ListSelectedRow toSelected(DynamicObject o) {
        ListSelectedRow r = new ListSelectedRow(o.getPkValue());
        if (has(o, entityType.getNumberField())) r.setBillNo(o.getString(entityType.getNumberField()));
        r.setBillStatus(has(o, "billstatus") ? o.getString("billstatus") : has(o, "status") ? o.getString("status") : null);
        if (has(o, mainOrg())) r.setMainOrgId(o.getLong(mainOrg() + "_id"));
        return r;
    }

    /** The user selects rows of the list (pks of rows shown). */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            DynamicObject o = find(pk);
            if (o == null) throw new IllegalArgumentException("row " + pk + " is not shown in the list of " + getBillFormId());
            selected.add(toSelected(o));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.addAll(selected);
        return c;
    }

    /** Used by the form runtime: the rows first shown, with the show parameter's preselected pks. */
    public void firstRows() {
        refresh();
        Object[] pre = ((ListShowParameter) showParameter).getSelectedRows();
        if (pre != null) selectShown(Arrays.asList(pre));
    }

    /** A lookup list returns its selected rows to the opener and closes. */
    public void returnSelectedRows() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** A click on a tree node: it becomes current, treeNodeClick, the rows are read again. */
    public void treeNodeClick(TreeView tv, String parentId, String nodeId) {
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        final TreeNodeEvent e = new TreeNodeEvent(tv, parentId, nodeId);
        fire(StandardTreeListPlugin.class, p -> p.treeNodeClick(e));
        refresh();
    }

    /** A click on a tree toolbar item. */
    public void treeToolbarClick(String key) {
        final EventObject e = new EventObject(getControl(key));
        fire(StandardTreeListPlugin.class, p -> p.treeToolbarClick(e));
    }

    /** Opens the bill of a row (pk) or a new bill: beforeShowBill, then the bill form. */
    public void showBill(Object pk) {
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId(getBillFormId());
        bp.setPkId(pk);
        bp.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        final BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bp);
        fire(AbstractListPlugin.class, p -> p.beforeShowBill(e));
        showForm(bp);
    }

    /** Used by the filter container: the conditions replace the last search; the rows are read again. */
    public void commonSearch(List<Map<String, List<Object>>> conditions) {
        searchFilters.clear();
        for (Map<String, List<Object>> c : conditions) {
            List<Object> vals = nonBlank(c.get("Value"));
            if (vals.isEmpty()) continue;
            String field = String.valueOf(c.get("FieldName").get(0));
            searchFilters.add(vals.size() > 1 ? new QFilter(field, "in", vals) : new QFilter(field, "=", vals.get(0)));
        }
        refresh();
    }

    /** The common filter's chosen values: one collection per column ("FieldName" as the list filters on it, "Value"). */
    public FilterKeyValueCollections cachedFilterValues() {
        FilterKeyValueCollections all = new FilterKeyValueCollections("commonfilter");
        for (FilterColumn c : commonColumns) {
            List<Object> vals = nonBlank(c.getDefaultValues());
            if (vals.isEmpty()) continue;
            FilterKeyValueCollection one = new FilterKeyValueCollection();
            one.add("FieldName", new JSONArray(Arrays.asList((Object) filterKey(c.getFieldName()))));
            one.add("Value", new JSONArray(vals));
            all.getFilterValueCollection().add(one);
        }
        return all;
    }

    /**
     * An operation of the list's entity on the selected rows (refused with a tip when none is selected, but new
     * and refresh): beforeDoOperation (cancellable), then new (opens the bill), refresh, copy (opens a copy of the
     * first row's bill), push (converts by the entity's rule of that operation, saves the new bills and opens
     * the first), or the entity operation; afterDoOperation. Delete, disable and enable on a tree list ask first
     * and are done by the tree plug-in on Yes.
     */
    @Override
    public Object invokeOperation(String opKey) {
        String opType = OperationServiceHelper.getOperationType(entityType, opKey, true);
        if (opType == null) throw new IllegalArgumentException("list of " + entityType.getName() + " has no operation " + opKey);
        if (selected.isEmpty() && !"new".equals(opType) && !"refresh".equals(opType)) {
            // an operation on rows with none selected is refused before it starts
            showTipNotification("请选择要执行的数据。");
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            return none;
        }
        FormOperate op = newOperate(opKey, opType);
        op.setListSelectedData(getSelectedRows());
        final BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult r = new OperationResult();
        if (before.isCancel()) {
            r.setSuccess(false);
            return r;
        }
        String ask = "delete".equals(opType) ? "删除" : "disable".equals(opType) ? "禁用" : "enable".equals(opType) ? "启用" : null;
        StandardTreeListPlugin tree = treePlugin();
        if (ask != null && tree != null) {
            String id = "delete".equals(opType) ? "delbyall" : opType + "byall";
            showConfirm("确认" + ask + "选中的数据？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(id, tree));
            return r;
        }
        switch (opType) {
            case "new": showBill(null); break;
            case "refresh": refresh(); break;
            case "push": r = push(opKey); break;
            case "copy": showCopy(getBillFormId(), selectedPks().get(0)); break;
            default: r = runOnSelected(opType);
        }
        final AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, r);
        fire(p -> p.afterDoOperation(after));
        return r;
    }

    /** Runs an entity operation of the type on the selected rows; the rows are read again. */
    public OperationResult runOnSelected(String opType) {
        OperationResult r = OperationServiceHelper.execute(opType, entityType, BusinessDataServiceHelper.load(selectedPks().toArray(), entityType));
        if (!r.isSuccess() && r.getMessage() != null) showErrorNotification(r.getMessage());
        if (!"donothing".equals(opType)) refresh();
        return r;
    }

    private OperationResult push(String opKey) {
        JSONArray rules = entityType.getSchema().getJSONArray("convertRules");
        String target = null;
        for (int i = 0; rules != null && i < rules.size() && target == null; i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getString("operation") == null || opKey.equals(rule.getString("operation"))) target = rule.getString("target");
        }
        if (target == null) throw new IllegalArgumentException(entityType.getName() + " has no convert rule for " + opKey);
        List<DynamicObject> made = ConvertService.convert(getBillFormId(), target, selectedPks());
        OperationResult r = OperationServiceHelper.execute("save", EntityMetadataCache.getDataEntityType(target), made.toArray(new DynamicObject[0]));
        if (r.isSuccess() && !made.isEmpty()) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(target);
            bp.setPkId(made.get(0).getPkValue());
            bp.setStatus(OperationStatus.EDIT);
            showForm(bp);
        }
        return r;
    }
}
