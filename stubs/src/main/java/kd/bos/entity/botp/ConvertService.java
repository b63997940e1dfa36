// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datastore.MemoryStore;

/**
 * Host side: bill conversion (BOTP). The rule lives in the source schema's "convertRules":
 * {"target": e, "plugin": class, "fields": {targetField: sourceField}}. One target bill per source bill.
 */
public class ConvertService {
    private ConvertService() {
    }

    /** Finds the rule from sourceEntity to targetEntity in the source schema, or null. */
    public static JSONObject findRule(String sourceEntity, String targetEntity) {
        JSONObject schema = EntityMetadataCache.getDataEntityType(sourceEntity).getSchema();
        JSONArray rules = schema == null ? null : schema.getJSONArray("convertRules");
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                JSONObject r = rules.getJSONObject(i);
                if (targetEntity.equals(r.getString("target"))) {
                    return r;
                }
            }
        }
        return null;
    }

    /** New (unsaved) target objects built from the stored source bills, after the rule's plug-in ran. */
    public static List<DynamicObject> convert(String sourceEntity, String targetEntity, List<Object> sourcePks) {
        JSONObject rule = findRule(sourceEntity, targetEntity);
        if (rule == null) {
            throw new KDBizException("No convert rule from " + sourceEntity + " to " + targetEntity);
        }
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(sourceEntity);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(targetEntity);
        JSONObject fields = rule.getJSONObject("fields");
        List<DynamicObject> targets = new ArrayList<>();
        List<ExtendedDataEntity> ext = new ArrayList<>();
        for (Object pk : sourcePks == null ? Collections.emptyList() : sourcePks) {
            DynamicObject src = MemoryStore.load(sourceEntity, pk);
            if (src == null) {
                throw new KDBizException("Source bill " + sourceEntity + " " + pk + " does not exist");
            }
            DynamicObject tgt = new DynamicObject(tgtType);
            if (fields != null) {
                for (Map.Entry<String, Object> f : fields.entrySet()) {
                    copy(src, String.valueOf(f.getValue()), tgt, f.getKey(), tgtType);
                }
            }
            ExtendedDataEntity e = new ExtendedDataEntity(tgt, targets.size());
            List<DynamicObject> sources = new ArrayList<>();
            sources.add(src);
            e.setValue("ConvertSource", sources);
            ext.add(e);
            targets.add(tgt);
        }
        String plugin = rule.getString("plugin");
        if (plugin != null && !plugin.isEmpty()) {
            AbstractConvertPlugIn p;
            try {
                p = (AbstractConvertPlugIn) Class.forName(plugin).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException ex) {
                throw new KDBizException("Cannot create convert plug-in " + plugin + ": " + ex);
            }
            p.setContext(srcType, tgtType);
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            set.AddExtendedDataEntities(targetEntity, ext);
            p.afterConvert(new AfterConvertEventArgs(set));
        }
        return targets;
    }

    private static void copy(DynamicObject src, String srcField, DynamicObject tgt, String tgtField, MainEntityType tgtType) {
        Object v = src.get(srcField);
        IDataEntityProperty tp = tgtType.findProperty(tgtField);
        if (v instanceof DynamicObjectCollection) {
            if (tp instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    ids.add(row.get("fbasedataid_id"));
                }
                tgt.set(tgtField, ids.toArray());
            }
            return;
        }
        if (v instanceof DynamicObject && tp instanceof BasedataProp) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v != null && !(v instanceof String) && (tp instanceof TextProp || tp instanceof LargeTextProp)) {
            v = src.getString(srcField);
        }
        tgt.set(tgtField, v);
    }
}
