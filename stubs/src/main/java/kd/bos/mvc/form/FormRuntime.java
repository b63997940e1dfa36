// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Opens forms: the view for the schema kind, its model, its plug-ins and the lifecycle events. */
public final class FormRuntime {
    /** Custom param of a bill opened by the copy operation: the pk of the stored bill it copies. */
    static final String COPY_PK = "copy_pkid";

    private FormRuntime() { }

    public static boolean isBillKind(MainEntityType t) {
        return "bill".equals(t.getKind()) || "basedata".equals(t.getKind());
    }

    /** Opens a form as a child of parent (null for a top-level page). */
    public static FormView open(FormShowParameter p, FormView parent) {
        if (p instanceof ListShowParameter) return openList((ListShowParameter) p, parent);
        MainEntityType type = EntityMetadataCache.getDataEntityType(p.getFormId());
        return open(p, parent, type);
    }

    /** showForm: a form without a schema here (platform layouts, lists) is only recorded. */
    static FormView openChild(FormShowParameter p, FormView parent) {
        if (p instanceof ListShowParameter) {
            String entity = ((ListShowParameter) p).getBillFormId();
            return EntityMetadataCache.exists(entity) ? openList((ListShowParameter) p, parent) : null;
        }
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(p.getFormId());
        } catch (RuntimeException e) {
            return null;
        }
        String kind = type.getKind();
        if ("list".equals(kind) || "report".equals(kind)) return null;
        return open(p, parent, type);
    }

    private static FormView open(FormShowParameter p, FormView parent, MainEntityType type) {
        boolean bill = isBillKind(type);
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (bill && !isZero(pk)) type = layoutOfBillType(type, pk);
        final FormView view = bill ? new BillView() : "report".equals(type.getKind()) ? new ReportView() : new FormView();
        view.init(p, parent, type);
        addPlugins(view, type.getPlugins());
        if (bill) {
            final GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
            view.fire(AbstractBillPlugIn.class, pl -> pl.getEntityType(args));
            if (args.getNewEntityType() != null) {
                type = args.getNewEntityType();
                view.entityType = type;
            }
        }
        AbstractFormDataModel model = new FormDataModel(type);
        view.setModel(model);
        for (AbstractFormPlugin pl : view.plugins) model.addDataModelChangeListener(pl);

        initialize(view);
        final List<Map<String, Object>> metas = new ArrayList<>();
        final LoadCustomControlMetasArgs metaArgs = new LoadCustomControlMetasArgs(p, metas);
        view.fire(pl -> pl.loadCustomControlMetas(metaArgs));
        view.getCustomControlMetas().addAll(metas);
        view.indexCustomMetas(metas);

        if (bill && !isZero(pk)) {
            loadData(view, pk);
        } else if (bill && !isZero(p.getCustomParam(COPY_PK))) {
            copyData(view, p.getCustomParam(COPY_PK));
        } else {
            newData(view);
        }
        view.fireBindData();
        if (view instanceof ReportView) ((ReportView) view).opened();
        return view;
    }

    private static void addPlugins(FormView view, List<String> classes) {
        for (String cls : classes) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + cls + " of " + view.getFormShowParameter().getFormId(), e);
            }
        }
    }

    /** initialize, then registerListener on the plug-ins. */
    private static void initialize(FormView view) {
        final EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(pl -> pl.registerListener(e));
    }

    /**
     * Opens the list of p's bill entity with the schema's list plug-ins: initialize, registerListener, the tree
     * of a tree list, afterCreateNewData, filterContainerInit, beforeBindData, afterBindData, then the rows.
     */
    private static FormView openList(ListShowParameter p, FormView parent) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(p.getBillFormId());
        ListView view = new ListView();
        view.init(p, parent, type);
        addPlugins(view, type.getListPlugins());
        view.setModel(new FormDataModel(type));
        initialize(view);
        view.initTree();
        newData(view);
        view.initFilters();
        view.fireBindData();
        view.firstRows();
        return view;
    }

    /** A stored bill opens in the layout its bill type names in the schema's "billTypes" (bill type number -> form). */
    private static MainEntityType layoutOfBillType(MainEntityType type, Object pk) {
        JSONObject billTypes = type.getSchema() == null ? null : type.getSchema().getJSONObject("billTypes");
        DynamicObject obj = billTypes == null ? null : BusinessDataServiceHelper.loadSingle(pk, type.getName());
        String layout = obj == null ? null : billTypes.getString(obj.getString("billtype.number"));
        return layout == null || layout.equals(type.getName()) ? type : EntityMetadataCache.getDataEntityType(layout);
    }

    static boolean isZero(Object pk) {
        return pk == null || "0".equals(String.valueOf(pk)) || "".equals(String.valueOf(pk));
    }

    /** Loads the stored object (of the schema's "entity" for a layout of another entity) into the model; afterLoadData. */
    static void loadData(FormView view, Object pk) {
        MainEntityType type = view.getEntityType();
        String entity = type.getSchema() == null ? null : type.getSchema().getString("entity");
        // the form's own entity loads as the page's type (a plug-in may have replaced it in getEntityType)
        DynamicObject obj = entity == null ? MemoryStore.load(type.getName(), pk, type) : BusinessDataServiceHelper.loadSingle(pk, entity);
        if (entity == null) entity = type.getName();
        if (obj == null) throw new IllegalArgumentException(entity + " " + pk + " does not exist");
        view.model.setDataEntity(obj);
        final EventObject e = new EventObject(view);
        view.fire(AbstractBillPlugIn.class, pl -> pl.afterLoadData(e));
        view.model.setDataChanged(false);
    }

    /** The stored object as new data, its id, number, status and entry row ids at their new-data defaults; afterCopyData. */
    private static void copyData(FormView view, Object pk) {
        MainEntityType type = view.getEntityType();
        DynamicObject obj = MemoryStore.load(type.getName(), pk, type);
        if (obj == null) throw new IllegalArgumentException(type.getName() + " " + pk + " does not exist");
        asNew(obj, "id", type.getNumberField(), "billstatus", "status");
        view.model.setDataEntity(obj);
        final EventObject e = new EventObject(view);
        view.fire(AbstractBillPlugIn.class, pl -> pl.afterCopyData(e));
        view.model.setDataChanged(false);
    }

    private static void asNew(DynamicObject obj, String... keys) {
        DynamicObjectType t = obj.getDynamicObjectType();
        for (String k : keys) if (k != null && t.getProperty(k) != null) obj.setRawValue(k, t.getProperty(k).createDefault(obj));
        for (IDataEntityProperty ep : t.getProperties()) {
            if (ep instanceof EntryProp) for (DynamicObject row : obj.getDynamicObjectCollection(ep.getName())) asNew(row, "id");
        }
    }

    /** Creates new data in the model and fires afterCreateNewData. */
    static void newData(FormView view) {
        view.model.createNewData();
        Object parent = view.getFormShowParameter().getCustomParam("tree_parent_id");
        if (parent instanceof Map && view.model.getDataEntity().getDynamicObjectType().getProperty(String.valueOf(((Map<?, ?>) parent).get("key"))) != null) {
            // a base data form opened from a tree list under a node starts under that node
            view.model.getDataEntity().set(String.valueOf(((Map<?, ?>) parent).get("key")), ((Map<?, ?>) parent).get("value"));
        }
        final EventObject e = new EventObject(view.model);
        view.fire(pl -> pl.afterCreateNewData(e));
        view.model.setDataChanged(false);
    }
}
