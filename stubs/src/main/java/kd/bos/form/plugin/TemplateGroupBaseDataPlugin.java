// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;

/** Tree list of base data grouped by its group field: the tree toolbar adds groups; a closed group form redraws the tree. */
public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {
    protected BaseShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(entityId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(this, actionId));
        p.setCustomParam("id", currentNodeId);
        return p;
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        if (!"btnnew".equals(((Control) e.getSource()).getKey())) return;
        String current = (String) getTreeModel().getCurrentNodeId();
        BaseShowParameter p = createFormShowParameter(getTreeModel().getGroupProp().getBaseEntityId(), current, "group_bar_add");
        p.setCustomParam("operate", "addnew");
        if (current != null && !current.equals(getTreeModel().getRoot().getId())) {
            Map<String, Object> parent = new HashMap<>();
            parent.put("key", "parent");
            parent.put("value", current);
            p.setCustomParam("tree_parent_id", parent);
        }
        getView().showForm(p);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("group_bar_add".equals(e.getActionId()) || "group_bar_edit".equals(e.getActionId())) {
            treeListView.refreshTreeNode(getTreeModel().getRoot().getId());
            ((ListView) getView()).refresh();
        }
    }
}
