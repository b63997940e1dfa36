// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * invokeOperation: beforeDoOperation (cancellable), the operation by its type, afterDoOperation.
 * Types: save, submit, audit, unaudit, delete, enable, disable (entity operations, see OperationServiceHelper),
 * refresh, new, newentry, deleteentry ({"entry": key}, default the first entry), donothing, push, close, copy (a new
 * bill holding a copy of the saved one opens).
 * A save with "entryTarget" saves an entry's rows into base data (see saveEntry).
 */
final class FormOperations {
    private FormOperations() { }

    static OperationResult invoke(final FormView view, String key) {
        MainEntityType type = view.getEntityType();
        String opType = OperationServiceHelper.getOperationType(type, key, FormRuntime.isBillKind(type));
        if (opType == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no operation " + key);
        }
        FormOperate op = view.newOperate(key, opType);
        final BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult r;
        try {
            r = execute(view, key, opType);
        } catch (RuntimeException e) {
            r = new OperationResult();
            r.setSuccess(false);
            r.setMessage(e.getMessage());
        }
        if (!r.isSuccess() && r.getMessage() != null) view.showErrorNotification(r.getMessage());
        final AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, r);
        view.fire(p -> p.afterDoOperation(after));
        return r;
    }

    private static JSONObject opConfig(MainEntityType type, String key) {
        JSONObject ops = type.getSchema() == null ? null : type.getSchema().getJSONObject("operations");
        JSONObject c = ops == null ? null : ops.getJSONObject(key);
        return c == null ? new JSONObject() : c;
    }

    private static OperationResult execute(FormView view, String key, String opType) {
        MainEntityType type = view.getEntityType();
        String entity = type.getSchema() == null ? null : type.getSchema().getString("entity");
        // a layout of another entity (schema "entity") runs that entity's operations
        if (entity != null) type = EntityMetadataCache.getDataEntityType(entity);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObject data = model.getDataEntity();
        JSONObject conf = opConfig(type, key);
        OperationResult r = new OperationResult();
        switch (opType) {
            case "save":
            case "submit": {
                if (conf.getJSONObject("entryTarget") != null) return saveEntry(model, conf.getJSONObject("entryTarget"), r);
                r = OperationServiceHelper.execute(opType, type, new DynamicObject[] { data });
                if (r.isSuccess()) model.setDataChanged(false);
                return r;
            }
            case "copy":
            case "audit":
            case "unaudit":
            case "delete":
            case "enable":
            case "disable": {
                Object pk = data.getPkValue();
                if (FormRuntime.isZero(pk)) {
                    r.setSuccess(false);
                    r.setMessage("数据未保存，不能执行该操作。");
                    return r;
                }
                if ("copy".equals(opType)) {
                    view.showCopy(view.getFormShowParameter().getFormId(), pk);
                    return r;
                }
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, type.getName());
                r = OperationServiceHelper.execute(opType, type, new DynamicObject[] { stored });
                if (r.isSuccess() && !"delete".equals(opType)) copyStatus(model, stored);
                return r;
            }
            case "refresh": {
                Object pk = data == null ? null : data.getPkValue();
                if (FormRuntime.isBillKind(type) && !FormRuntime.isZero(pk)) {
                    FormRuntime.loadData(view, pk);
                } else {
                    FormRuntime.newData(view);
                }
                view.fireBindData();
                return r;
            }
            case "new": {
                FormRuntime.newData(view);
                view.fireBindData();
                return r;
            }
            case "newentry": {
                String entry = entryOf(type, conf);
                int[] rows = model.batchCreateNewEntryRow(entry, 1);
                ((EntryGrid) view.getControl(entry)).selectRows(rows[0]);
                return r;
            }
            case "deleteentry": {
                String entry = entryOf(type, conf);
                EntryGrid grid = view.getControl(entry);
                int[] sel = grid.getSelectRows();
                model.deleteEntryRows(entry, sel);
                grid.selectRows();
                return r;
            }
            case "donothing": {
                // the bill's pk and number are the operation's result
                Object pk = data == null ? null : data.getPkValue();
                if (FormRuntime.isBillKind(type) && !FormRuntime.isZero(pk)) {
                    r.getSuccessPkIds().add(pk);
                    r.getBillNos().put(String.valueOf(pk), type.getNumberField() == null ? null : data.getString(type.getNumberField()));
                }
                return r;
            }
            default:
                return r;
        }
    }

    private static void copyStatus(AbstractFormDataModel model, DynamicObject stored) {
        model.beginInit();
        try {
            for (String f : new String[] { "billstatus", "status", "enable" }) {
                if (stored.getDynamicObjectType().getProperty(f) != null
                        && model.getDataEntity().getDynamicObjectType().getProperty(f) != null) {
                    model.getDataEntity().set(f, stored.get(f));
                }
            }
        } finally {
            model.endInit();
        }
    }

    private static String entryOf(MainEntityType type, JSONObject conf) {
        String entry = conf.getString("entry");
        if (entry != null) return entry;
        for (EntryProp ep : type.getEntryProps()) return ep.getName();
        throw new IllegalArgumentException(type.getName() + " has no entry");
    }

    /**
     * A form's save with "entryTarget" writes the entry rows into base data:
     * {"entity","entry","pk": row field holding the record id,"fields": {"<targetField>":"<rowField>"},
     * "set": constants, "scope": {"<field>": value} of the records the grid mirrors, "deleteMissing": delete
     * records in scope that are no longer rows}.
     */
    private static OperationResult saveEntry(AbstractFormDataModel model, JSONObject conf, OperationResult r) {
        String target = conf.getString("entity");
        String entry = conf.getString("entry");
        String pkField = conf.getString("pk");
        JSONObject fields = conf.getJSONObject("fields");
        JSONObject values = conf.getJSONObject("set");
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object id = pkField == null ? null : row.get(pkField);
            DynamicObject obj = FormRuntime.isZero(id) ? null : BusinessDataServiceHelper.loadSingle(id, target);
            if (obj == null) obj = BusinessDataServiceHelper.newDynamicObject(target);
            if (fields != null) {
                for (Map.Entry<String, Object> f : fields.entrySet()) obj.set(f.getKey(), row.get(String.valueOf(f.getValue())));
            }
            if (values != null) {
                for (Map.Entry<String, Object> v : values.entrySet()) obj.set(v.getKey(), v.getValue());
            }
            saves.add(obj);
        }
        if (!saves.isEmpty()) SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        Set<String> kept = new HashSet<>();
        model.beginInit();
        try {
            for (int i = 0; i < saves.size(); i++) {
                Object pk = saves.get(i).getPkValue();
                if (pkField != null) rows.get(i).set(pkField, pk);
                r.getSuccessPkIds().add(pk);
                kept.add(String.valueOf(pk));
            }
        } finally {
            model.endInit();
        }
        if (conf.getBooleanValue("deleteMissing")) {
            List<QFilter> scope = new ArrayList<>();
            JSONObject sc = conf.getJSONObject("scope");
            if (sc != null) for (Map.Entry<String, Object> f : sc.entrySet()) scope.add(new QFilter(f.getKey(), "=", f.getValue()));
            List<Object> deletes = new ArrayList<>();
            for (DynamicObject o : BusinessDataServiceHelper.load(target, "id", scope.toArray(new QFilter[0]))) {
                if (!kept.contains(String.valueOf(o.getPkValue()))) deletes.add(o.getPkValue());
            }
            if (!deletes.isEmpty()) DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(target), deletes.toArray());
        }
        model.setDataChanged(false);
        return r;
    }
}
