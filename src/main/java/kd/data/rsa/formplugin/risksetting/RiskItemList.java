/*
 * Risk-item tree list. When the form is opened with a non-empty riskCheckForm parameter and an
 * orgId, it runs a one-time preset search on that org with enable set to 1. The tree toolbar's
 * edit button is handled here rather than by the parent. Edit refuses the root, a blank node and a
 * tree without refresh, then checks whether the group is referenced. It opens the group form
 * modally, in view status if the group is referenced and in edit status if not.
 * createFormShowParameter builds that modal parameter, and beforeDoOperation cancels New while the
 * root node is selected.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;

/**
 * @描述 风险事项树形表单插件
 */
public class RiskItemList extends TemplateGroupBaseDataPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both values are custom parameters set by whoever opened this list. The search runs only
        // when riskCheckForm is non-empty and orgId is non-null.
        String riskCheckForm = this.getView().getFormShowParameter().getCustomParam("riskCheckForm");
        String orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        String riskCheckFormPage = this.getPageCache().get("riskCheckForm");
        if(
                StringUtils.isNotEmpty(riskCheckForm) &&
                Objects.nonNull(orgId) &&
                StringUtils.isEmpty(riskCheckFormPage)
        ){
            // The flag is stored before searching, so any later bind of the same page finds it set
            // and skips this block. The preset filter is therefore applied only on the first bind.
            this.getPageCache().put("riskCheckForm", "true");
            FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
            List<Map<String, List<Object>>> filterList = new ArrayList<>(2);
            // Each condition is one map with FieldName, Value and Compare keys, each holding a
            // single-element list.
            Map<String, List<Object>> filterMap = new LinkedHashMap<>(3);
            filterMap.put( "FieldName", Collections.singletonList("org.id") );
            filterMap.put( "Value", Collections.singletonList(orgId) );
            filterMap.put( "Compare", Collections.singletonList("") );

            Map<String, List<Object>> filterMapEnable = new LinkedHashMap<>(3);
            filterMapEnable.put( "FieldName", Collections.singletonList("enable") );
            filterMapEnable.put( "Value", Collections.singletonList("1") );
            filterMapEnable.put( "Compare", Collections.singletonList("") );

            filterList.add(filterMap);
            filterList.add(filterMapEnable);
            // Both conditions go to one common search on rsa_riskitem; the first argument is
            // passed as null.
            filterContainer.commonSearch(null, filterList, "rsa_riskitem");
        }
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        Control ctl = (Control) e.getSource();
        // Only btnedit is handled here. Every other tree toolbar button falls through to the
        // parent in the else branch.
        if (ctl.getKey().equals("btnedit")) {
            ITreeModel treeModel = getTreeModel();
            GroupProp prop = treeModel.getGroupProp();
            String entityId = prop.getBaseEntityId();
            String currentNodeId = (String)treeModel.getCurrentNodeId();
            // With no node selected, currentNodeId can be null. equals then returns false and the
            // blank check below reports it.
            if (getTreeModel().getRoot().getId().equals(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点", "RiskItemList_1", "data-rsa-formplugin" , new Object[0]));
                return;
            }
            //判定节点有效性
            if (StringUtils.isBlank(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点", "RiskItemList_2", "data-rsa-formplugin" , new Object[0]));
                return;
            }

            //判定是否缺省树节点刷新情况
            if (!prop.isNeedRefreshTree()) {
                getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许修改节点", "RiskItemList_3", "data-rsa-formplugin" , new Object[0]));
                return;
            }


            // 获取表单参数
            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
            // The earlier checks only exclude blank ids, so a non-numeric node id makes
            // Long.valueOf throw NumberFormatException.
            Long id = Long.valueOf(currentNodeId);
            Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType)EntityMetadataCache.getDataEntityType(entityId),
                    new Object[]{id});
            // checkRef returns a map keyed by the ids that were passed in, so the same Long value
            // is used for the lookup.
            BaseDataCheckRefrenceResult refrenceResult = checkResult.get(id);
            BaseShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
            formShowParameter.setPkId(getTreeModel().getCurrentNodeId());
            // A referenced group opens read-only, with status VIEW and operate "view". A group
            // without references, or one missing from the result map, opens with status EDIT and
            // operate "edit".
            boolean hasRef = refrenceResult!=null&&refrenceResult.isRefence();
            formShowParameter.setStatus(hasRef?OperationStatus.VIEW:OperationStatus.EDIT);
            formShowParameter.setCustomParam("operate",hasRef?"view":"edit");

            // The node id is sent twice: as the plain id parameter set in createFormShowParameter,
            // and wrapped under "value" as tree_curr_id.
            Map<String, Object> parentInfo = new HashMap();
            parentInfo.put("value",currentNodeId);
            formShowParameter.setCustomParam("tree_curr_id",parentInfo);

            // 打开表单
            getView().showForm(formShowParameter);
        } else {
            super.treeToolbarClick(e);
        }
    }

    @Override
    protected BaseShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
        // Builds a modal form for entityId. It passes the group table name as "table" and the node
        // id as "id", and registers a close callback tagged with actionId so the closing action
        // can be told apart.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(entityId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("table", getTreeModel().getGroupProp().getGroupTableName());
        CloseCallBack callBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(callBack);
        formShowParameter.setCustomParam("id", currentNodeId);
        return formShowParameter;
    }

    /**
     * New is cancelled only when the root node is selected, and the user is asked to pick a risk
     * category instead. All other operations, and New on any other node, pass through unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof New) {
            //根节点不允许新增下级节点
            ITreeModel treeModel = getTreeModel();
            String currentNodeId = (String)treeModel.getCurrentNodeId();
            if (getTreeModel().getRoot().getId().equals(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择风险类别", "RiskItemList_4", "data-rsa-formplugin" , new Object[0]));
                args.setCancel(true);
            }
        }
    }

}
