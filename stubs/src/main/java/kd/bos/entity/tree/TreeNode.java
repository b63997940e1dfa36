// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode(String parentId, String id, String text, boolean isOpened) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public String getId() { return id; }
    public String getParentid() { return parentid; }
    public String getText() { return text; }
    public void setIsOpened(boolean b) { this.isOpened = b; }
    public List<TreeNode> getChildren() { return children; }

    public void addChild(TreeNode child) {
        if (children == null) children = new ArrayList<>();
        children.add(child);
    }

    /** This node or a node under it with the id; null when absent. */
    public TreeNode getTreeNode(String nodeId) {
        if (id != null && id.equals(nodeId)) return this;
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode n = c.getTreeNode(nodeId);
                if (n != null) return n;
            }
        }
        return null;
    }

    /** Depth of the node with the id, this node counting as level; -1 when absent. */
    public int getNodeLevel(String nodeId, int level) {
        if (id != null && id.equals(nodeId)) return level;
        if (children != null) {
            for (TreeNode c : children) {
                int l = c.getNodeLevel(nodeId, level + 1);
                if (l > 0) return l;
            }
        }
        return -1;
    }
}
