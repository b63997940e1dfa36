// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a tree node. */
public class TreeNodeEvent extends EventObject {
    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getNodeId() { return nodeId; }
}
