// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

/** Model of a tree list's tree: its root and current node. */
public interface ITreeModel {
    Object getCurrentNodeId();
    void setCurrentNodeId(Object id);
    TreeNode getRoot();
    void setRoot(TreeNode root);
    void deleteNode(TreeNode node, boolean flag);
    void refreshNode(String nodeId);
    GroupProp getGroupProp();
}
