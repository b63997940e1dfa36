// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;

/**
 * Base of tree list plug-ins. Delete, disable and enable on a tree list ask first (callback ids
 * "delbyall", "disablebyall", "enablebyall"); these methods then act on the selected rows when the answer is Yes.
 */
public class StandardTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof ListView) treeListView = ((ListView) view).getTreeListView();
    }

    public ITreeModel getTreeModel() { return treeListView.getTreeModel(); }

    public void treeNodeClick(TreeNodeEvent evt) { }
    public void treeToolbarClick(EventObject e) { }

    public void delete(MessageBoxClosedEvent e) { onSelected(e, "delete"); }
    public void disable(MessageBoxClosedEvent e) { onSelected(e, "disable"); }
    public void enable(MessageBoxClosedEvent e) { onSelected(e, "enable"); }

    private void onSelected(MessageBoxClosedEvent e, String opType) {
        if (e.getResult() == MessageBoxResult.Yes) ((ListView) getView()).runOnSelected(opType);
    }
}
