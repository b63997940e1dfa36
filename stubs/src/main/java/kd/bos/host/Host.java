// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.ConvertService;
import kd.bos.entity.earlywarn.EarlyWarnService;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * What the platform's client does for a user: log in, open forms, and act on a view. Every action
 * raises the platform's event (click, propertyChanged, F7, operation ...), never a plug-in's method directly.
 */
public final class Host {
    private Host() { }

    /** The logged-in user's main page: the parent view of the pages opened from the menu or a message link. */
    private static FormView mainPage;

    // ---- session and forms ----
    public static void login(long userId, long orgId) {
        RequestContext.login(userId, orgId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_mainpage");
        mainPage = new FormView();
        mainPage.init(p, null, null);
    }

    /** Opens a form (dynamic form, or a bill as new) by number with custom params. */
    public static IFormView openForm(String formNumber, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formNumber);
        p.setCustomParams(customParams);
        return open(p);
    }

    /** Opens a bill or base data form: by pk, or new when pkId is null. */
    public static IFormView openBill(String formNumber, Object pkId, Map<String, Object> customParams) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formNumber);
        p.setPkId(pkId);
        p.setCustomParams(customParams);
        return open(p);
    }

    public static IFormView open(FormShowParameter p) { return FormRuntime.open(p, mainPage); }

    // ---- user actions ----
    /** Edits a header field (fires propertyChanged when the value changes). */
    public static void setValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** Edits a cell of an entry row; the row is selected in the grid first, as a click does. */
    public static void setValue(IFormView view, String key, Object value, int row) {
        selectRowOf(view, key, row);
        view.getModel().setValue(key, value, row);
    }

    /** Selects row (&gt;= 0) in the grid of the entry the field belongs to, as a click in that row does. */
    private static void selectRowOf(IFormView view, String fieldKey, int row) {
        String entry = model(view).getEntryKeyOf(fieldKey);
        if (entry != null && row >= 0) selectRows(view, entry, row);
    }

    /** Selects rows of an entry grid (first = current row) and fires the row click listeners. */
    public static void selectRows(IFormView view, String entryKey, int... rows) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(rows);
        if (rows.length > 0) {
            RowClickEvent e = new RowClickEvent(grid);
            for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) l.entryRowClick(e);
        }
    }

    /** Clicks a control (button, label ...): its click listeners get click(evt) with the control as source. */
    public static void click(IFormView view, String controlKey) {
        Control c = view.getControl(controlKey);
        c.click();
    }

    /** Clicks a toolbar item: itemClick on the plug-ins. */
    public static void itemClick(IFormView view, String itemKey) {
        final ItemClickEvent e = new ItemClickEvent(view, itemKey);
        fv(view).fire(p -> p.itemClick(e));
    }

    /** Runs an operation of the form as its button does; returns its result (not successful when cancelled). */
    public static OperationResult invokeOperation(IFormView view, String opKey) {
        return (OperationResult) view.invokeOperation(opKey);
    }

    /** Opens a header field's F7: the ids it offers after beforeF7Select, or null when cancelled. */
    public static List<Object> f7Candidates(IFormView view, String fieldKey) {
        BeforeF7SelectEvent e = beforeF7(view, fieldKey);
        return e.isCancel() ? null : candidates(e.getProperty(), e.getCustomQFilters());
    }

    /**
     * Picks base data in a header field's F7 (id, or ids as array/collection for multi base data): beforeF7Select,
     * the candidate(s) checked against its filters (refused when outside or cancelled: false), the value set
     * (propertyChanged), then afterF7Select.
     */
    public static boolean pickF7(IFormView view, String fieldKey, Object id) {
        BeforeF7SelectEvent e = beforeF7(view, fieldKey);
        if (e.isCancel()) return false;
        List<Object> picked = id instanceof Object[] ? Arrays.asList((Object[]) id)
                : id instanceof Collection ? new ArrayList<Object>((Collection<?>) id) : Arrays.asList(id);
        for (Object one : picked) {
            List<QFilter> fs = new ArrayList<>(e.getCustomQFilters());
            fs.add(new QFilter("id", "=", one));
            if (candidates(e.getProperty(), fs).isEmpty()) return false;
        }
        setValue(view, fieldKey, id instanceof Collection ? picked.toArray() : id);
        BasedataEdit edit = view.getControl(fieldKey);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) l.afterF7Select(after);
        return true;
    }

    private static BeforeF7SelectEvent beforeF7(IFormView view, String fieldKey) {
        BasedataEdit edit = view.getControl(fieldKey);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model(view).getPropertyOf(fieldKey), p);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
            if (e.isCancel()) break;
        }
        return e;
    }

    /** Ids an F7 on a base data field offers: the stored objects of its entity that pass the filters. */
    private static List<Object> candidates(IDataEntityProperty field, List<QFilter> filters) {
        String ref = field instanceof BasedataProp ? ((BasedataProp) field).getBaseEntityId()
                : field instanceof MulBasedataProp ? ((MulBasedataProp) field).getBaseEntityId() : null;
        if (ref == null) throw new IllegalArgumentException(field + " is not a base data field");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(ref, "id", filters.toArray(new QFilter[0]))) ids.add(o.getPkValue());
        return ids;
    }

    /** Clicks a hyperlink cell of an entry row (the row is selected first) or of a report list row. */
    public static void hyperLinkClick(IFormView view, String entryKey, String fieldKey, int row) {
        if (view.getControl(entryKey) instanceof ReportList) {
            ReportList list = view.getControl(entryKey);
            HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldKey, row, list.getRows().get(row));
            for (HyperLinkClickListener l : new ArrayList<>(list.getHyperClickListeners())) l.hyperLinkClick(e);
            return;
        }
        selectRows(view, entryKey, row);
        EntryGrid grid = view.getControl(entryKey);
        DynamicObject rowData = view.getModel().getEntryEntity(entryKey).get(row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldKey, row, rowData);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) l.hyperLinkClick(e);
    }

    /** Clicks a cell of an entry grid (row &lt; 0: the header). */
    public static void cellClick(IFormView view, String entryKey, String fieldKey, int row) {
        if (row >= 0) selectRows(view, entryKey, row);
        EntryGrid grid = view.getControl(entryKey);
        CellClickEvent e = new CellClickEvent(grid, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) l.cellClick(e);
    }

    /** One poll of a running progress bar by the client (onProgress); returns the percent it shows. */
    public static int pollProgress(IFormView view, String barKey) {
        return view.<kd.bos.form.control.ProgressBar>getControl(barKey).poll();
    }

    /** Answers the last open confirm with OK/Yes. */
    public static void answerConfirm(IFormView view) { answerConfirm(view, MessageBoxResult.Yes); }

    public static void answerConfirm(IFormView view, MessageBoxResult result) { fv(view).answerConfirm(result); }

    /** Closes a child form as the user does, with return data (null: none); the opener's closedCallBack gets it. */
    public static void closeChild(IFormView child, Object returnData) {
        if (returnData != null) child.returnDataToParent(returnData);
        child.close();
    }

    /** An event from a custom control (e.g. a chart): customEvent on the plug-ins. */
    public static void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        final CustomEventArgs e = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        fv(view).fire(p -> p.customEvent(e));
    }

    // ---- reports ----
    /** Clicks the report's query button: the query runs with the filter panel's values. */
    public static void query(IFormView report) { ((ReportView) report).refresh(); }

    /** Sets a column header filter of a report and runs the query; false when the column may not be filtered. */
    public static boolean headFilter(IFormView report, String column, String cp, Object value) {
        return ((ReportView) report).headFilter(column, cp, value);
    }

    /** Opens an F7 of the report's filter panel ("dutyorg.id"): the ids it offers. */
    public static List<Object> filterF7Candidates(IFormView report, String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        fv(report).fire(AbstractReportFormPlugin.class, p -> p.filterContainerBeforeF7Select(e));
        return candidates(model(report).getPropertyOf(fieldName), e.getCustomQFilters());
    }

    // ---- lists ----
    /** Opens the list of a bill or base data entity with custom params. */
    public static IFormView openList(String billFormId, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setCustomParams(customParams);
        return open(p);
    }

    /** Pks of the rows the list shows. */
    public static List<Object> listRows(IFormView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : lv(list).getRows()) pks.add(o.getPkValue());
        return pks;
    }

    /** Selects rows of a list (pks of rows shown). */
    public static void selectListRows(IFormView list, Object... pks) { lv(list).selectRows(pks); }

    /** The list's selected rows as the plug-ins read them. */
    public static ListSelectedRowCollection selectedRows(IFormView list) { return lv(list).getSelectedRows(); }

    /** Picks values in a common filter column (e.g. "dutyorg.name" with org ids); the rows are read again. */
    public static void setListFilter(IFormView list, String fieldName, Object... values) { lv(list).setFilterValues(fieldName, values); }

    /** The common filter columns of a list (after filterContainerInit). */
    public static List<FilterColumn> filterColumns(IFormView list) { return lv(list).getCommonFilterColumns(); }

    /** Clicks a node of a tree list's tree. */
    public static void treeNodeClick(IFormView list, String nodeId) {
        TreeNode n = lv(list).getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId);
        lv(list).getTreeListView().getTreeView().treeNodeClick(n == null ? null : n.getParentid(), nodeId);
    }

    /** Clicks a tree toolbar item (btnnew, btnedit, btndel). */
    public static void treeToolbarClick(IFormView list, String key) { lv(list).treeToolbarClick(key); }

    /** The root of the tree as drawn, or null. */
    public static TreeNode tree(IFormView list) {
        List<TreeNode> nodes = lv(list).getTreeListView().getTreeView().getNodes();
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** In a lookup list: selects rows and returns them to the opener (closedCallBack), closing the list. */
    public static void returnListRows(IFormView lookup, Object... pks) {
        lv(lookup).selectRows(pks);
        lv(lookup).returnSelectedRows();
    }

    private static ListView lv(IFormView view) { return (ListView) view; }

    // ---- what the user sees ----
    /** Texts of all notifications and messages, in order. */
    public static List<String> messages(IFormView view) { return messages(view, null); }

    /** Texts of one kind: "tip", "error", "success", "message" or "operation" (null: all). */
    public static List<String> messages(IFormView view, String kind) {
        List<String> l = new ArrayList<>();
        for (FormView.Message m : fv(view).getMessages()) if (kind == null || kind.equals(m.kind)) l.add(m.text);
        return l;
    }

    public static List<FormView.Confirm> confirms(IFormView view) { return fv(view).getConfirms(); }

    /** Show parameters of every form the view opened (also those without a schema here). */
    public static List<FormShowParameter> shownForms(IFormView view) { return fv(view).getShownForms(); }

    /** Views of the child forms the view opened. */
    public static List<FormView> children(IFormView view) { return fv(view).getChildren(); }

    /** The last child form opened, or null. */
    public static IFormView lastChild(IFormView view) {
        List<FormView> c = fv(view).getChildren();
        return c.isEmpty() ? null : c.get(c.size() - 1);
    }

    public static Object returnData(IFormView view) { return fv(view).getReturnData(); }

    public static boolean isClosed(IFormView view) { return fv(view).isClosed(); }

    /** Runtime controls the plug-ins added in loadCustomControlMetas. */
    public static List<Map<String, Object>> customControlMetas(IFormView view) { return fv(view).getCustomControlMetas(); }

    /** Calls the form sent to its client controls (key, method, args), e.g. an entry grid's createGridColumns. */
    public static List<Object[]> clientCalls(IFormView view) { return fv(view).getClientCalls(); }

    /** Clicks the detail button of a large-text field (of an entry row when row &gt;= 0; the row is selected first). */
    public static void detailClick(IFormView view, String fieldKey, int row) {
        selectRowOf(view, fieldKey, row);
        LargeTextEdit edit = view.getControl(fieldKey);
        edit.detailClick(new HashMap<String, Object>());
    }

    // ---- light analysis ----
    /** The analysis client asks the data-provider plug-in of an opened analysis form for its columns. */
    public static QingMeta qingMeta(IFormView view) { return qingProvider(view).getMeta(view.getFormShowParameter().getFormId()); }

    /** The analysis client asks for a page of rows (start is 1-based). */
    public static QingData qingData(IFormView view, int start, int limit) {
        return qingProvider(view).getData(view.getFormShowParameter().getFormId(), start, limit);
    }

    private static IQingDataProvider qingProvider(IFormView view) {
        for (Object p : fv(view).getPlugins()) if (p instanceof IQingDataProvider) return (IQingDataProvider) p;
        throw new IllegalArgumentException(view + " has no analysis data provider");
    }

    // ---- import ----
    /** Runs an import plug-in on rows of import JSON, then saves them as objects of its bill form. */
    public static ApiResult runImport(Class<? extends BatchImportPlugin> pluginClass, List<JSONObject> rows) {
        return runImport(pluginClass, rows, new ImportLogger());
    }

    public static ApiResult runImport(Class<? extends BatchImportPlugin> pluginClass, List<JSONObject> rows, ImportLogger logger) {
        BatchImportPlugin plugin;
        try {
            plugin = pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        List<ImportBillData> datas = new ArrayList<>();
        for (JSONObject row : rows) datas.add(new ImportBillData(JSON.parseObject(JSON.toJSONString(row))));
        return plugin.runImport(datas, logger);
    }

    // ---- conversion and early warning ----
    /** Converts saved source bills into new (unsaved) target bills by the schema's convert rule. */
    public static List<DynamicObject> convert(String sourceEntity, String targetEntity, List<Object> sourcePks) {
        return ConvertService.convert(sourceEntity, targetEntity, sourcePks);
    }

    /** Runs a warning message handler on one warned row, for a schedule with these receiver types. */
    public static EarlyWarnMessageInfo runEarlyWarning(String handlerClass, DynamicObject row, List<String> receiverTypes) {
        return EarlyWarnService.runSingle(handlerClass, row, receiverTypes);
    }

    private static FormView fv(IFormView view) { return (FormView) view; }

    private static AbstractFormDataModel model(IFormView view) { return (AbstractFormDataModel) view.getModel(); }
}
