// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.form;

/** Runtime metadata of a form: its number and the id of the entity it shows. */
public class FormMetadata {
    private final String key;
    private final String entityId;

    public FormMetadata(String key, String entityId) {
        this.key = key;
        this.entityId = entityId;
    }

    public String getEntityId() { return entityId; }
}
