// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType original) { this.originalEntityType = original; }

    public MainEntityType getOriginalEntityType() { return originalEntityType; }
    public void setNewEntityType(MainEntityType t) { this.newEntityType = t; }
    public MainEntityType getNewEntityType() { return newEntityType; }
}
