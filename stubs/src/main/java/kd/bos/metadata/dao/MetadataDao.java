// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Runtime metadata read from the schemas: the id of a form or entity is its number; a form's entity is
 * the schema's "entity" (a layout of another entity) or the form itself.
 */
public final class MetadataDao {
    private MetadataDao() { }

    public static String getIdByNumber(String number, MetaCategory c) {
        return EntityMetadataCache.exists(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory c) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        if (c == MetaCategory.Form) {
            String entity = type.getSchema().getString("entity");
            return new FormMetadata(id, entity == null ? id : entity);
        }
        return new EntityMetadata(type);
    }
}
