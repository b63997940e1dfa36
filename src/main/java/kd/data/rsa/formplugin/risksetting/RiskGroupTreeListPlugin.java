/*
 * Filters a tree-backed list by the selected tree node. Picking a node restricts the list's group
 * field to that node and all of its descendants. Picking the root or nothing adds no filter.
 * Before the inherited toolbar handling runs, the new button is refused on nodes at level four or
 * deeper, counting the root as level one, so at most three category levels sit beneath the root.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class RiskGroupTreeListPlugin extends BillTreeListPlugin implements TreeNodeCheckListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshTreeNode(null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addTreeNodeCheckListener(this);
    }

    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With no selection, or with the root selected, no group filter is added, so the whole
        // list stays visible.
        if (this.getTreeModel().getCurrentNodeId() == null) {
            return;
        }
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
            return;
        }
        List<Long> nodeIds = new ArrayList<>(10);
        nodeIds.add(Long.parseLong(currentNodeId));
        // If the selected id is not found in the tree view's model, the list is restricted to
        // records whose group is null instead of to that id.
        TreeNode currentNode = treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId);
        if (currentNode == null) {
            QFilter baseFilter = new QFilter("group", QCP.is_null, null);
            e.getQFilters().add(baseFilter);
        } else {
            // For example, selecting node 10 with child 11 and grandchild 12 produces the filter
            // group in (10, 11, 12).
            getChildId(nodeIds, currentNode);
            QFilter baseFilter = new QFilter("group", QCP.in, nodeIds);
            e.getQFilters().add(baseFilter);
        }

    }

    /**
     * Depth-first walk that appends the id of every descendant of treeNode to nodeIds. Each id
     * must parse as a long.
     */
    private void getChildId(List<Long> nodeIds, TreeNode treeNode) {
        List<TreeNode> childrenList = treeNode.getChildren();
        if (childrenList != null && childrenList.size() > 0) {
            for (TreeNode tree : childrenList) {
                nodeIds.add(Long.parseLong(tree.getId()));
                getChildId(nodeIds, tree);
            }
        }
    }


    @Override
    public void treeToolbarClick(EventObject e) {
        Control ctl = (Control) e.getSource();
        ITreeModel treeModel = this.getTreeModel();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        //判断层级是否大于3
        if (ctl.getKey().equals("btnnew")) {
            TreeNode root = treeModel.getRoot();
            // Example: the root is level 1 and its children are level 2. Pressing new on a level-3
            // node is allowed, which creates level 4. Pressing it on a level-4 node is stopped
            // here.
            int nodeLevel = root.getNodeLevel(currentNodeId, 1);
            //主目录也默认处于一级，所以风险类别最多只支持3个层级
            if (nodeLevel >= 4) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("风险类别最多只支持3个层级。", "RiskGroupTreeListPlugin_0", "data-rsa-formplugin", new Object[0]));
                return;
            }
        }
        super.treeToolbarClick(e);
    }
}
