// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

/** The left tree of a tree list. */
public interface ITreeListView {
    ITreeModel getTreeModel();
    TreeView getTreeView();
    /** Redraws the tree (the node and what is under it) from the model. */
    void refreshTreeNode(String nodeId);
}
