// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base of import plug-ins: beforeSave gets the rows as import JSON, save turns them into objects of
 * the bill form (header fields; base data by id, {"id":..} or {"number":..}; entries as JSON arrays) and saves them.
 */
public class BatchImportPlugin {
    private String billFormId;

    public String getBillFormId() { return billFormId; }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) { }

    protected ApiResult save(List<ImportBillData> rowDatas, ImportLogger logger) {
        String formId = getBillFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<DynamicObject> objs = new ArrayList<>();
        for (ImportBillData d : rowDatas) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(formId);
            fill(obj, d.getData());
            objs.add(obj);
        }
        OperationResult r = OperationServiceHelper.execute("save", type, objs.toArray(new DynamicObject[0]));
        if (!r.isSuccess()) {
            logger.log(null, r.getMessage());
            return ApiResult.fail(r.getMessage());
        }
        return ApiResult.success(new ArrayList<>(r.getSuccessPkIds()));
    }

    /** Host side: runs beforeSave and save; a refusal (exception) comes back as a failed ApiResult. */
    public ApiResult runImport(List<ImportBillData> datas, ImportLogger logger) {
        try {
            beforeSave(datas, logger);
            return save(datas, logger);
        } catch (RuntimeException e) {
            logger.log(null, e.getMessage());
            return ApiResult.fail(e.getMessage());
        }
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        if (json == null) return;
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            DynamicProperty prop = obj.getDynamicObjectType().getProperty(key);
            if (prop == null || "id".equals(key) || "seq".equals(key)) continue;
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                if (val instanceof Collection) {
                    for (Object r : (Collection<?>) val) {
                        if (r instanceof JSONObject) fill(rows.addNew(), (JSONObject) r);
                    }
                }
            } else if (val instanceof JSONArray) {
                List<Object> ids = new ArrayList<>();
                for (Object r : (JSONArray) val) ids.add(refId(prop, r));
                obj.set(key, ids.toArray());
            } else if (val instanceof JSONObject) {
                obj.set(key, refId(prop, val));
            } else {
                obj.set(key, val);
            }
        }
    }

    /** Base data given by id, {"id":..} or {"number":..}. */
    private static Object refId(DynamicProperty prop, Object v) {
        if (!(v instanceof JSONObject)) return v;
        JSONObject j = (JSONObject) v;
        if (j.get("id") != null) return j.get("id");
        Object number = j.get("number");
        String ref = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
        if (number == null || ref == null) return null;
        String nf = EntityMetadataCache.getDataEntityType(ref).getNumberField();
        DynamicObject[] found = BusinessDataServiceHelper.load(ref, "id", new QFilter[] { new QFilter(nf == null ? "number" : nf, "=", number) });
        return found.length == 0 ? null : found[0].getPkValue();
    }
}
