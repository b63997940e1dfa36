/*
 * Drives a bill list page with a side tree of enabled group records: clicking a node or closing a
 * group form rebuilds the tree and refreshes the bill list "billlistap". The tree is rebuilt from
 * one query of the group entity, which is found through the bill's "group" property and cached in
 * the page cache under "groupFormId". The toolbar methods, delete confirmation and deleteGroup
 * read that cache key directly, so they rely on refreshTreeNode having filled it first. Toolbar
 * buttons open modal add/edit forms whose close callbacks trigger a rebuild, or start a one- or
 * two-step delete that removes a group alone or with its descendants.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.utils.DbTypeConverter;

/**
 * 树形列表插件
 */
public class BillTreeListPlugin extends StandardTreeListPlugin {
    /**
     * After the standard handling, the tree is rebuilt only when the click came from the control
     * keyed "treeview", while the bill list is refreshed on every click. Any exception is rethrown
     * as a KDBizException that carries only the original message.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);

        try {
            // A null node id stays null, and the lookup then yields no node, so refreshTreeNode
            // focuses the rebuilt root.
            String nodeId = evt.getNodeId() == null ? null : evt.getNodeId().toString();
            TreeNode treeNode = getTreeModel().getRoot().getTreeNode(nodeId);

            Object source = evt.getSource();
            if (source instanceof TreeView && "treeview".equals(((TreeView) source).getKey())) {
                refreshTreeNode(treeNode);
            }
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Discards every node in the view and rebuilds the whole tree from the database, keeping the
     * existing root id so that node ids held elsewhere still resolve. currentNode only decides
     * which group node is marked open and which node gets focus; null means the root.
     */
    protected void refreshTreeNode(TreeNode currentNode) {
        String groupBaseDataFormId =
            getGroupBaseDataFormId();
        // Without a group entity there is nothing to build, and the tree view is left exactly as
        // it was.
        if (groupBaseDataFormId == null) {
            return;
        }

        String currentId = null;
        if (currentNode != null) {
            currentId = currentNode.getId();
        }

        ITreeModel treeModel = getTreeModel();
        String rootId = treeModel.getRoot().getId();

        TreeView tree = this.getControl("treeview");
        tree.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", rootId, ResManager.loadKDString("全部", "BillTreeListPlugin_0", "data-rsa-formplugin"), true);
        rootNode.setIsOpened(true);

        // Only groups with enable = "1" are loaded. An enabled group whose parent is disabled is
        // grouped under that parent's id but never reached from "0", so it is left out of the
        // tree.
        DynamicObjectCollection enabledGroups = QueryServiceHelper.query(groupBaseDataFormId,
            "id,name,parent.id", new QFilter[] {new QFilter("enable", "=", "1")});
        // Indexes the groups by parent id so that each level is a single map lookup. For example,
        // rows A(parent 0), B(parent A) and C(parent 0) give {"0": [A, C], "A": [B]}.
        Map<String, List<DynamicObject>> collect =
            enabledGroups.stream().collect(Collectors.groupingBy(t -> t.getString("parent.id")));

        // Top-level groups are the ones whose parent.id reads "0". Every other group hangs below
        // one of them through riskGroup.
        List<DynamicObject> rootList = collect.get("0");
        if (rootList != null) {
            for (DynamicObject group : rootList) {
                String groupId = group.getString("id");

                TreeNode groupNode = new TreeNode(rootId, groupId, group.getString("name"), false);
                if (groupId.equals(currentId)) {
                    groupNode.setIsOpened(true);
                }
                rootNode.addChild(groupNode);
                riskGroup(groupNode, groupId, collect, currentId);
            }
        }

        // The model's root is replaced before the node is pushed to the view, so later getTreeNode
        // lookups search the new structure.
        this.getTreeModel().setRoot(rootNode);
        tree.addNode(rootNode);

        if (currentNode == null) {
            this.treeListView.getTreeView().focusNode(rootNode);
        } else {
            this.treeListView.getTreeView().focusNode(currentNode);
        }
    }

    /**
     * Resolves the group entity from the bill's "group" field on first use and caches it per page.
     * If that field is missing or is not a base data field, nothing is cached and the value read
     * from the cache is returned unchanged.
     */
    private String getGroupBaseDataFormId() {
        String groupBaseDataFormId = getPageCache().get("groupFormId");
        if (StringUtils.isEmpty(groupBaseDataFormId)) {
            String billFormId = ((ListView)this.getView()).getBillFormId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            IDataEntityProperty property = entityType.findProperty("group");
            if (property instanceof BasedataProp) {
                groupBaseDataFormId = ((BasedataProp)property).getBaseEntityId();
                getPageCache().put("groupFormId", groupBaseDataFormId);
            }
        }
        return groupBaseDataFormId;
    }

    /**
     * Depth-first walk that adds the children of groupId under treeNode and then recurses into
     * each child. It ends when a group has no entry in collect. Because every row has exactly one
     * parent and the walk starts at "0", a parent cycle cannot be reached.
     */
    protected void riskGroup(TreeNode treeNode, String groupId, Map<String, List<DynamicObject>> collect, String currentId) {
        List<DynamicObject> nextGroup = collect.get(groupId);
        if (nextGroup == null || nextGroup.isEmpty()) {
            return;
        }

        for (DynamicObject dyn : nextGroup) {
            String nextGroupId = dyn.getString("id");
            TreeNode childNode = new TreeNode(groupId, nextGroupId, dyn.getString("name"), false);
            if (nextGroupId.equals(currentId)) {
                childNode.setIsOpened(true);
            }
            treeNode.addChild(childNode);
            riskGroup(childNode, nextGroupId, collect, currentId);
        }

    }

    /**
     * Dispatches on the key of the toolbar control. The group entity id comes straight from the
     * page cache, so the tree must already have been built once.
     */
    public void treeToolbarClick(EventObject args) {
        Control ctl = (Control)args.getSource();
        ITreeModel treeModel = getTreeModel();
        String entityId = getPageCache().get("groupFormId");
        String currentNodeId = (String)treeModel.getCurrentNodeId();

        if (ctl.getKey().equals("btnnew")) {
            addGroupNode(entityId, currentNodeId);
        } else if (ctl.getKey().equals("btnedit")) {
            // The root is a synthetic "all" node with no matching record, so it cannot be edited.
            // A blank selection is rejected next.
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点", "BillTreeListPlugin_1", "data-rsa-formplugin"));
                return;
            } else {
                if (StringUtils.isBlank(currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点", "BillTreeListPlugin_2", "data-rsa-formplugin"));
                    return;
                }
            }

            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
            // The node id must parse as a long, otherwise valueOf throws NumberFormatException.
            Long id = Long.valueOf(currentNodeId);
            // Asks the platform whether other data refers to this group. A group that is
            // referenced opens read-only ("view"), and any other group opens editable.
            Map<Object, BaseDataCheckRefrenceResult> checkResult =
                checker.checkRef((BasedataEntityType)EntityMetadataCache.getDataEntityType(entityId), new Object[] {id});
            BaseDataCheckRefrenceResult refrenceResult = checkResult.get(id);
            BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
            formShowParameter.setPkId(getTreeModel().getCurrentNodeId());
            boolean hasRef = refrenceResult != null && refrenceResult.isRefence();
            formShowParameter.setStatus(hasRef ? OperationStatus.VIEW : OperationStatus.EDIT);
            formShowParameter.setCustomParam("operate", hasRef ? "view" : "edit");

            // Gives the edit form the selected id under "tree_curr_id" as a map with a "value"
            // entry.
            Map<String, Object> parentInfo = new HashMap<>();
            parentInfo.put("value", currentNodeId);
            formShowParameter.setCustomParam("tree_curr_id", parentInfo);
            this.getView().showForm(formShowParameter);
        } else if (ctl.getKey().equals("btndel")) {
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许删除根节点", "BillTreeListPlugin_3", "data-rsa-formplugin"));
                return;
            } else {
                if (StringUtils.isBlank(currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点", "BillTreeListPlugin_2", "data-rsa-formplugin"));
                    return;
                }
            }

            // The id is looked up in the model so that a node removed since the last rebuild shows
            // an error instead of a confirm box.
            TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
            if (currentNode == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "BillTreeListPlugin_4", "data-rsa-formplugin"));
                return;
            }

            String text = currentNode.getText();
            // Deletion goes on in confirmCallBack under the callback id "group_bar_del" once the
            // user answers.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
            String confirmMessage = String.format(ResManager.loadKDString("您确认删除分组\"%s\"？", "BillTreeListPlugin_5", "data-rsa-formplugin"), text);
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
        }
    }

    /**
     * Opens the add form. When the selected node is not the root, the form gets the parent field's
     * name and the selected id under "tree_parent_id", so the new group starts under that node.
     * currentNodeId must not be null, because it is compared with equals.
     */
    private void addGroupNode(String entityId, String currentNodeId) {
        BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_add");
        formShowParameter.setCustomParam("operate", "addnew");

        if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entityId);
            if (basedataEntityType != null) {
                Map<String, Object> parentInfo = new HashMap<>();

                // Only the first parent base data property is used. If the entity has none,
                // execution falls through to the plain showForm below with no parent preset.
                for (Iterator iterator = basedataEntityType.getProperties().iterator(); iterator.hasNext();) {
                    IDataEntityProperty pro = (IDataEntityProperty)iterator.next();
                    if (pro instanceof ParentBasedataProp) {
                        parentInfo.put("key", pro.getName());
                        parentInfo.put("value", currentNodeId);
                        formShowParameter.setCustomParam("tree_parent_id", parentInfo);
                        this.getView().showForm(formShowParameter);
                        return;
                    }
                }
            }
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * Every group form opens modally with the given actionId as its close callback id, and
     * closedCallBack uses that id to tell add from edit.
     */
    protected BillShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(entityId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("table", "");
        CloseCallBack callBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(callBack);
        formShowParameter.setCustomParam("id", currentNodeId);
        return formShowParameter;
    }

    /**
     * For add, edit and "newcallback" closes, the tree is rebuilt and the list refreshed. The node
     * to focus comes from the return data: a Map supplies it under "currentNode", any other
     * non-null value is read through toString, and null focuses the root. An id that is not yet in
     * the tree resolves to null, so the root gets focus. Any other action id is ignored.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("group_bar_add".equals(closedCallBackEvent.getActionId())
            || "group_bar_edit".equals(closedCallBackEvent.getActionId())
            || "newcallback".equals(closedCallBackEvent.getActionId())) {
            Object value = closedCallBackEvent.getReturnData();
            if (value != null) {
                if (!(value instanceof Map)) {
                    String currentNodeId = value.toString();
                    TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                    refreshTreeNode(treeNode);

                    BillList billList = this.getView().getControl("billlistap");
                    billList.refresh();
                    return;
                } else {
                    Map<String, Object> nodeMap = (Map)value;
                    String currentNodeId = (String)nodeMap.get("currentNode");
                    TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                    refreshTreeNode(treeNode);

                    BillList billList = this.getView().getControl("billlistap");
                    billList.refresh();
                    return;
                }
            } else {
                ITreeModel treeModel = this.getTreeModel();
                refreshTreeNode(treeModel.getRoot());

                BillList billList = this.getView().getControl("billlistap");
                billList.refresh();
            }
        }
    }

    /**
     * The entity type is resolved before branching and is used only by the two delete branches.
     * The delete branches act only on Yes, while the "delbyall", "disablebyall" and "enablebyall"
     * callbacks hand the event on whatever the answer was.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        BasedataEntityType entityType =
            (BasedataEntityType)EntityMetadataCache.getDataEntityType(getPageCache().get("groupFormId"));

        if (event.getResult() == MessageBoxResult.Yes && "group_bar_del".equals(event.getCallBackId())) {
            String nodeId = (String)getTreeModel().getCurrentNodeId();

            // 是否存在子节点
            ArrayList list = new ArrayList();
            // The query returns the node itself together with its descendants, or null when the
            // entity has no longnumber field. That is why more than one row, rather than any row,
            // means there are subgroups.
            DynamicObjectCollection collection = getChildrenDynamicObject(new Object[] {nodeId}, entityType);
            if (collection != null && !collection.isEmpty()) {
                collection.forEach((c) -> {
                    list.add(c.getPkValue());
                });
            }

            // 存在子节点,给予提示
            if (list.size() > 1) {
                TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(nodeId);
                String text = currentNode.getText();
                this.getView().showConfirm(ResManager.loadKDString("删除提示", "BillTreeListPlugin_6", "data-rsa-formplugin"),
                    String.format(ResManager.loadKDString("分组%s存在下级分组，此次删除将删除分组及所有下级分组,是否继续？", "BillTreeListPlugin_7", "data-rsa-formplugin"), text),
                    MessageBoxOptions.YesNo, (ConfirmTypes)null, new ConfirmCallBackListener("delbygroup", this));
            } else {
                IOperationResult result = this.deleteGroup(new Object[] {nodeId});
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BillTreeListPlugin_8", "data-rsa-formplugin"));
                } else {
                    this.getView().showOperationResult((OperationResult)result, ResManager.loadKDString("删除", "BillTreeListPlugin_9", "data-rsa-formplugin"));
                }
    
                // The model is changed only when at least one pk was deleted. The removed node
                // object is still held after deleteNode, so its parent id can be read.
                if (!result.getSuccessPkIds().isEmpty()) {
                    TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId);
                    this.getTreeModel().deleteNode(node, false);
                    TreeNode parentNode = this.getTreeModel().getRoot().getTreeNode(node.getParentid());
                    if (parentNode != null) {
                        // Passing null clears the cached search matches and resets the search
                        // index, so a later search does not point at the deleted node.
                        this.updatePageCache((List)null);
                        this.treeListView.getTreeModel().refreshNode(parentNode.getId());
                        refreshTreeNode(parentNode);
                        // Selecting the parent again moves the focus off the deleted node and
                        // refreshes what the page shows for the parent.
                        this.treeListView.getTreeView().treeNodeClick(parentNode.getParentid(), parentNode.getId());
                    }
                }
            }

        } else if ("delbyall".equals(event.getCallBackId())) {
            // The inherited delete handler runs inside a trace span. The span is closed in every
            // case, and an error raised while closing is attached as suppressed to any exception
            // already thrown, which is then rethrown.
            EntityTraceSpan span =
                EntityTracer.create("plugin", this.getClass().getName() + "delete");
            Throwable t = null;
            try {
                this.delete(event);
            } catch (Throwable ex) {
                t = ex;
                throw ex;
            } finally {
                if (span != null) {
                    if (t != null) {
                        try {
                            span.close();
                        } catch (Throwable closeEx) {
                            t.addSuppressed(closeEx);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        } else if ("disablebyall".equals(event.getCallBackId())) {
            // Same span handling as above, around the inherited disable handler.
            EntityTraceSpan span =
                EntityTracer.create("plugin", this.getClass().getName() + "disable");
            Throwable t = null;
            try {
                this.disable(event);
            } catch (Throwable ex) {
                t = ex;
                throw ex;
            } finally {
                if (span != null) {
                    if (t != null) {
                        try {
                            span.close();
                        } catch (Throwable closeEx) {
                            t.addSuppressed(closeEx);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        } else if ("enablebyall".equals(event.getCallBackId())) {
            // Same span handling as above, around the inherited enable handler.
            EntityTraceSpan span =
                EntityTracer.create("plugin", this.getClass().getName() + "enable");
            Throwable t = null;

            try {
                this.enable(event);
            } catch (Throwable ex) {
                t = ex;
                throw ex;
            } finally {
                if (span != null) {
                    if (t != null) {
                        try {
                            span.close();
                        } catch (Throwable closeEx) {
                            t.addSuppressed(closeEx);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        } else if (event.getResult() == MessageBoxResult.Yes && "delbygroup".equals(event.getCallBackId())) { 
            // 删除后续级联节点
            String nodeId = (String)getTreeModel().getCurrentNodeId();

            // 查询子节点
            ArrayList list = new ArrayList();
            // This branch is reached after the first confirm found more than one row. The node and
            // all its descendants are then deleted in one operation, so the delete service sees
            // the whole subtree together.
            DynamicObjectCollection collection = getChildrenDynamicObject(new Object[] {nodeId}, entityType);
            collection.forEach((c) -> {
                list.add(c.getPkValue());
            });

            if (list.size() > 0) {
                IOperationResult result = this.deleteGroup(list.toArray());
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BillTreeListPlugin_8", "data-rsa-formplugin"));
                } else {
                    this.getView().showOperationResult((OperationResult)result, ResManager.loadKDString("删除", "BillTreeListPlugin_9", "data-rsa-formplugin"));
                }
    
                if (!result.getSuccessPkIds().isEmpty()) {
                    TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId);
                    this.getTreeModel().deleteNode(node, false);
                    TreeNode parentNode = this.getTreeModel().getRoot().getTreeNode(node.getParentid());
                    if (parentNode != null) {
                        this.updatePageCache((List)null);
                        this.treeListView.getTreeModel().refreshNode(parentNode.getId());
                        // Unlike the single delete, this path refreshes the parent through the
                        // list view's own refreshTreeNode and not through this class's full
                        // rebuild.
                        this.treeListView.refreshTreeNode(parentNode.getId());
                        this.treeListView.getTreeView().treeNodeClick(parentNode.getParentid(), parentNode.getId());
                    }
                }
            }
        }
    }

    private DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        if (entityType.getProperty("longnumber") == null) {
            return null;
        } else {
            String entityName = entityType.getName();
            String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
            String orderBy = "longnumber desc";
            int dbType = entityType.getPrimaryKey().getDbType();

            // Converting the ids in place means the caller's array is left holding the converted
            // values.
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
            }

            QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
            DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
            List<String> list = new ArrayList();

            for (int i = 0; i < collection.size(); ++i) {
                DynamicObject dynamicObject = collection.get(i);
                // Blank longnumbers are skipped, because "" plus the delimiter would match far
                // more rows than the subtree.
                if (dynamicObject.getString("longnumber") != null
                    && !"".equals(dynamicObject.getString("longnumber").trim())) {
                    list.add(dynamicObject.getString("longnumber"));
                }
            }

            selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
            ParentBasedataProp parentProp = null;
            DataEntityPropertyCollection props = entityType.getProperties();
            Iterator iterator = props.iterator();

            while (iterator.hasNext()) {
                IDataEntityProperty prop = (IDataEntityProperty)iterator.next();
                // The delimiter comes from the first parent base data property declared directly
                // on the main entity, and "." is used when there is none.
                if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp) {
                    parentProp = (ParentBasedataProp)prop;
                    break;
                }
            }

            String longNumberDLM = ".";
            if (parentProp != null) {
                longNumberDLM = parentProp.getLongNumberDLM();
            }

            QFilter baseQfilter = new QFilter("id", "in", ids);
            // With more than 1000 ids no descendant filter is built, and only the rows matched by
            // id are returned.
            if (ids.length > 1000) {
                return collection;
            } else {
                for (int i = 0; i < list.size(); ++i) {
                    baseQfilter.or(new QFilter("longnumber", "like", list.get(i) + longNumberDLM + "%"));
                }

                // If none of the rows had a usable longnumber, the first result is returned and no
                // second query is made.
                return list.isEmpty() ? collection : orm.query(entityName, selectFields, new QFilter[] {baseQfilter}, orderBy);
            }
        }
    }

    /**
     * Writes the tree search cache entries under keys prefixed with the page id. A null list
     * stores null for both node lists and "0" for the search index, which resets any search in
     * progress.
     */
    private void updatePageCache(List<TreeNode> treeNodes) {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String treeNodesString = null;
        if (treeNodes != null) {
            treeNodesString = SerializationUtils.toJsonString(treeNodes);
        }

        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        pageCache.put(matchNodesCacheKey, treeNodesString);
        pageCache.put(searchNodesCacheKey, treeNodesString);
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
    }

    /**
     * Deletes the given group ids through the first operation of type "delete" with a non-blank
     * key in the group entity's metadata. If there is none, it returns a failed OperationResult
     * whose message names the entity and runs no operation.
     */
    public IOperationResult deleteGroup(Object[] nodeIds) {
            // The trace span is closed on both success and failure, with any close error kept as
            // suppressed on the thrown exception.
            EntityTraceSpan span = EntityTracer.create("list", "TreeListModel.deleteGroup");
            Throwable t = null;

            try {
                String entityNumber = this.getPageCache().get("groupFormId");
                List<Map<String, Object>> operateList = EntityMetadataCache.getDataEntityOperate(entityNumber);
                String operationKey = "";
                Iterator iterator = operateList.iterator();

                while (iterator.hasNext()) {
                    Map<String, Object> map = (Map)iterator.next();
                    String type = (String)map.get("type");
                    String key = (String)map.get("key");
                    if ("delete".equals(type) && StringUtils.isNotBlank(key)) {
                        operationKey = key;
                        break;
                    }
                }

                if (StringUtils.isNotBlank(operationKey)) {
                    return OperationServiceHelper.executeOperate(operationKey, entityNumber, nodeIds, OperateOption.create());
                } else {
                    OperationResult result = new OperationResult();
                    result.setSuccess(false);
                    result.setMessage(String.format(ResManager.loadKDString("分组基础资料%s没有配置删除操作。", "BillTreeListPlugin_10", "data-rsa-formplugin"), entityNumber));
                    return result;
                }
            } catch (Throwable ex) {
                t = ex;
                throw ex;
            } finally {
                if (span != null) {
                    if (t != null) {
                        try {
                            span.close();
                        } catch (Throwable closeEx) {
                            t.addSuppressed(closeEx);
                        }
                    } else {
                        span.close();
                    }
                }

            }
    }

}
