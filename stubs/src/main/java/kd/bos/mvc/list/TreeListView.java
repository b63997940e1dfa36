// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tree of a tree list. Its root "全部" has id "0" (the parent id of top-level groups). A list of an
 * entity with a group field gets the groups under their parents, and its rows are filtered by the current node.
 */
public class TreeListView implements ITreeListView {
    public static final String ROOT_ID = "0";

    private final ListView view;
    private final Model model = new Model();

    TreeListView(ListView view) { this.view = view; }

    @Override
    public ITreeModel getTreeModel() { return model; }

    @Override
    public TreeView getTreeView() { return view.getControl("treeview"); }

    /** Reloads the groups (for a group field) into the model and redraws the tree. */
    @Override
    public void refreshTreeNode(String nodeId) {
        if (model.getGroupProp() != null) model.setRoot(loadGroups());
        TreeView tv = getTreeView();
        tv.deleteAllNodes();
        tv.addNode(model.getRoot());
    }

    /** When the list opens: the root (and the groups), drawn and current. */
    void init() {
        for (IDataEntityProperty p : view.getEntityType().getProperties()) {
            if (p instanceof GroupProp) model.groupProp = (GroupProp) p;
        }
        model.setRoot(loadGroups());
        model.setCurrentNodeId(ROOT_ID);
        getTreeView().addNode(model.getRoot());
    }

    private TreeNode loadGroups() {
        TreeNode root = new TreeNode("", ROOT_ID, "全部", true);
        if (model.groupProp == null) return root;
        Map<String, List<DynamicObject>> byParent = new HashMap<>();
        for (DynamicObject g : BusinessDataServiceHelper.load(model.groupProp.getBaseEntityId(), "id", null)) {
            byParent.computeIfAbsent(String.valueOf(g.getLong("parent_id")), k -> new ArrayList<>()).add(g);
        }
        addChildren(root, byParent);
        return root;
    }

    private static void addChildren(TreeNode node, Map<String, List<DynamicObject>> byParent) {
        List<DynamicObject> children = byParent.get(node.getId());
        if (children == null) return;
        for (DynamicObject g : children) {
            TreeNode n = new TreeNode(node.getId(), String.valueOf(g.getPkValue()), g.getString("name"), false);
            node.addChild(n);
            addChildren(n, byParent);
        }
    }

    /** A group field's filter: the current node and all nodes under it (none at the root). */
    QFilter groupFilter() {
        Object current = model.getCurrentNodeId();
        if (model.groupProp == null || current == null || ROOT_ID.equals(current)) return null;
        TreeNode node = model.getRoot().getTreeNode(current.toString());
        List<Long> ids = new ArrayList<>();
        ids.add(Long.valueOf(current.toString()));
        if (node != null) collect(node, ids);
        return new QFilter(model.groupProp.getName(), "in", ids);
    }

    private static void collect(TreeNode node, List<Long> ids) {
        if (node.getChildren() == null) return;
        for (TreeNode c : node.getChildren()) {
            ids.add(Long.valueOf(c.getId()));
            collect(c, ids);
        }
    }

    static class Model implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;
        private GroupProp groupProp;

        @Override public Object getCurrentNodeId() { return currentNodeId; }
        @Override public void setCurrentNodeId(Object id) { this.currentNodeId = id; }
        @Override public TreeNode getRoot() { return root; }
        @Override public void setRoot(TreeNode r) { this.root = r; }
        @Override public GroupProp getGroupProp() { return groupProp; }

        /** Removes the node from its parent in the model. */
        @Override
        public void deleteNode(TreeNode node, boolean flag) {
            TreeNode parent = node == null ? null : root.getTreeNode(node.getParentid());
            if (parent != null && parent.getChildren() != null) parent.getChildren().remove(node);
        }

        /** The model is kept current by setRoot and deleteNode; nothing to reload. */
        @Override
        public void refreshNode(String nodeId) { }
    }
}
