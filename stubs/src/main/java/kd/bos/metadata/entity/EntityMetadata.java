// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

/** Runtime metadata of an entity: its type. */
public class EntityMetadata {
    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) { this.type = type; }
}
