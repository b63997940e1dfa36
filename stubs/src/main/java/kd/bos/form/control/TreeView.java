// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.mvc.list.ListView;

/** The tree drawn on a tree list ("treeview"): its nodes. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();

    /**
     * This stub drops the listener; the platform calls it when a node is checked.
     */
    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { }
    public void deleteAllNodes() { nodes.clear(); }
    public void addNode(TreeNode root) { nodes.add(root); }
    public List<TreeNode> getNodes() { return nodes; }

    /** Focuses a node; it becomes the tree model's current node. */
    public void focusNode(TreeNode n) {
        ((ListView) getView()).getTreeListView().getTreeModel().setCurrentNodeId(n == null ? null : n.getId());
    }

    /** A click on a node: it becomes current, the plug-ins get treeNodeClick, the rows are read again. */
    public void treeNodeClick(String parentId, String nodeId) {
        ((ListView) getView()).treeNodeClick(this, parentId, nodeId);
    }
}
