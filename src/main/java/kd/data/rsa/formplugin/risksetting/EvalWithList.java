/*
 * Drives the list page of collaborative evaluation bills (entity rsa_evalwith). It narrows filter
 * choices and query results by the user's permission items and by whether the user is a bill's
 * evaluator or confirmer. It also guards the custom delete, submit, revoke and callback
 * operations. Control runs from beforeDoOperation, which often cancels the platform operation and
 * shows a confirm. confirmCallBack then either deletes by evaluation number or re-invokes submit
 * with a "submitcommitted" page-cache flag that beforeDoOperation consumes. For callback,
 * afterDoOperation opens a modal form, and closedCallBack hands its returned data to
 * EvalWithHelper.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.helper.ComboItemHelper;
import kd.data.rsa.formplugin.helper.FilterConditionHelper;
import kd.data.rsa.helper.EvalWithHelper;
import kd.data.rsa.helper.OrgHelper;

/**
 * 协同评估单的列表插件
 */
public class EvalWithList extends AbstractListPlugin {
    /**
     * Limits the duty-org filter columns to orgs where the user holds either permission item on
     * rsa_evalwith. The union of both lists is used, so an org granted by only one item still
     * appears. Going through a Set means an id present in both lists is loaded once.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumnList = args.getFilterContainerInitEvent().getSchemeFilterColumns();

        List<Long> itemViewPerIds = OrgHelper.getPermOrgList("rsa_evalwith", "47150e89000000ac");
        List<Long> itemHighViewPerIds = OrgHelper.getPermOrgList("rsa_evalwith", "3KHF/WBZO3MY");

        // Example: view orgs [1, 2] and advanced-query orgs [2, 3] give orgIds {1, 2, 3}, so three
        // orgs are loaded.
        Set<Long> orgIds = new HashSet<>(itemViewPerIds);
        orgIds.addAll(itemHighViewPerIds);
        // 查询组织信息
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id, name", new QFilter[]{new QFilter("id", "in", orgIds)});

        // Common filter columns get the orgs as combo items. The cast assumes any common column
        // named dutyorg.name is a CommonFilterColumn.
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if ("dutyorg.name".equals(fieldName)) {
                List<ComboItem> comboItems = ComboItemHelper.createComboItemList(orgMap.values());
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(comboItems);
            }
        }

        // For scheme filter columns, the org list becomes an "id IN" condition on the base-data
        // picker, so the picker offers only those org ids. Columns of any other type are left
        // untouched.
        for (FilterColumn filterColumn : schemeFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            // 责任部门
            if (StringUtils.equals("dutyorg.name", fieldName)) {
                // Ids are turned into strings because the filter row is built from string values.
                List<String> idStrList = orgMap.values().stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
                SimpleFilterRow idSimpleFilterRow = FilterConditionHelper.createBasicSimpleFilterRow("id",
                        CompareTypeEnum.IN, idStrList);
                FilterCondition idFilterCondition = FilterConditionHelper.createBasicFilterCondition(Collections.singletonList(idSimpleFilterRow));
                if (filterColumn instanceof SchemeBaseDataFilterColumn) {
                    SchemeBaseDataFilterColumn schemeBaseDataFilterColumn = (SchemeBaseDataFilterColumn) filterColumn;
                    schemeBaseDataFilterColumn.setFilter(idFilterCondition);
                }
            }
        }
    }

    /**
     * Applies the data-permission rule in three cases: one org chosen and it is a leaf, one org
     * chosen with subordinates, or anything else (no org filter or several orgs), which is treated
     * as all orgs.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 协同评估单查询数据权限1、所属部门是否有当前部门的高级查询权限；2、评估人是否为当前用户，且单据类型为风险评估单；3、确认人是否为当前用户，单据类型为评估确认单
        Long curUserId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // The main-org filter value is cast to an ArrayList. Only a list with exactly one element
        // takes the single-org path; two or more orgs fall to the all-orgs branch.
        if (mainOrgQFilter != null && ((ArrayList<Object>) mainOrgQFilter.getValue()).size() == 1) {
            // 单选给出组织
            // 1）所选组织是否有下级组织
            Long choseOrgId = (Long) ((ArrayList<Object>) mainOrgQFilter.getValue()).get(0);
            boolean leaf = OrgHelper.isLeaf(choseOrgId);
            // The org-level check returns an int. Below, 0 is treated as lacking advanced query
            // and 1 as holding it.
            int query = PermissionServiceHelper.checkPermission(curUserId, choseOrgId, appId, "rsa_evalwith", "3KHF/WBZO3MY");
            if (leaf) {
                // The chosen org's own filter is kept, and the evaluator/confirmer condition is
                // added to it. With advanced query (query not 0) the org filter alone remains.
                if (query == 0) {
                    // 无高级查询权限则要满足：1、评估人为当前用户 2、单据类型==风险评估单 或 1、确认人为当前用户 2、单据类型==风险评估确认单
                    mainOrgQFilter.and(new QFilter("evaluser", "=", curUserId)
                            .and("billtype.number", "=", "rsa_riskeval_BT_S")
                            .or(new QFilter("ackuser", "=", curUserId)
                                    .and("billtype.number", "=", "rsa_evalack_BT_S")));
                }
                // leaf有查询权限按组织过滤即可
            } else {
                // 不是叶子节点，选择部门及下级部门
                // 获取下级部门
                List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs("15",
                        Collections.singletonList(choseOrgId), true);
                // Without advanced query at the chosen org, subordinates are split into two
                // disjoint groups. Example: subs {10, 11, 12}, advanced {11}, view {12, 13}. This
                // gives the advanced group {11} and the view-only group {12}, and org 10 drops out
                // entirely. When query is 1 the filter is all subordinates; any other value leaves
                // the original filter unchanged.
                if (query == 0) {
                    // The copy must be taken before retainAll, because retainAll changes
                    // subOrgList in place and the full subordinate list would be lost.
                    List<Long> copySubOrgList = new ArrayList<>(subOrgList);
                    // 条件是要么有高级查询权限，要么有查询权限且为评估人或确认人
                    List<Long> permissionViewOrgIds = OrgHelper.getPermOrgList("rsa_evalwith", "47150e89000000ac");
                    List<Long> permissionOrgIds = OrgHelper.getPermOrgList("rsa_evalwith", "3KHF/WBZO3MY");
                    // 有高级权限的组织
                    subOrgList.retainAll(permissionOrgIds);
                    // This runs after subOrgList is narrowed, so the copy keeps only subordinates
                    // without advanced query. The later retainAll then drops those without view
                    // permission.
                    copySubOrgList.removeAll(subOrgList);
                    // 查询权限组织
                    copySubOrgList.retainAll(permissionViewOrgIds);

                    // Replaces the main-org filter rather than adding to it. Advanced orgs match
                    // by org alone; view-only orgs match only when the user is the evaluator or
                    // confirmer of the matching bill type.
                    e.setMainOrgQFilter(new QFilter("dutyorg", "in", subOrgList)
                            // 有查询权限且为评估人或确认人的
                            .or(new QFilter("dutyorg", "in", copySubOrgList)
                                    .and(new QFilter("evaluser", "=", curUserId)
                                            .and("billtype.number", "=", "rsa_riskeval_BT_S")
                                            .or(new QFilter("ackuser", "=", curUserId)
                                                    .and("billtype.number", "=", "rsa_evalack_BT_S")))));
                } else if (query == 1) {
                    // 有高级查询权限
                    e.setMainOrgQFilter(new QFilter("dutyorg", "in", subOrgList));
                }
            }
        } else {
            // 【全部组织】选项根据权限进行控制，
            // 1）是否该角色是否有高级查询权限
            boolean highQueryPermission = PermissionServiceHelper.checkPermission(curUserId, appId, "rsa_evalwith", "3KHF/WBZO3MY");
            // 2）是否有查询权限
            boolean view = PermissionServiceHelper.checkPermission(curUserId, appId, "rsa_evalwith", "47150e89000000ac");
            // The app-level checks return booleans. The role filter is added only for view without
            // advanced query. With advanced query, or with neither item, this method adds no
            // filter here.
            if (!highQueryPermission && view) {
                // 无高级查询但有查询需要按照评估人、确认人过滤
                e.addCustomQFilter(new QFilter("evaluser", "=", curUserId)
                        .and("billtype.number", "=", "rsa_riskeval_BT_S")
                        .or(new QFilter("ackuser", "=", curUserId)
                                .and("billtype.number", "=", "rsa_evalack_BT_S")));
            }
        }
    }

    /**
     * Dispatches by operation key, and each branch may cancel the platform operation. Any other
     * key passes through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // customdelete never runs as a platform operation: every path ends in setCancel(true). The
        // real deletion happens in confirmCallBack after the user answers Yes.
        if (StringUtils.equals("customdelete", operateKey)) {
            Set<Object> ids = args.getListSelectedData()
                    .stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());

            // validatePermission shows its own error message, so cancelling here is enough.
            if (!this.validatePermission(ids)) {
                args.setCancel(true);
                return;
            }

            // Maps each evaluation number to the bill numbers of selected bills in status C. It is
            // used to name the selected bills that block deletion.
            Map<String, List<String>> evalNoBillNumberMap = new HashMap<>(ids.size());
            Set<String> evalnoSet;
            Map<Object, DynamicObject> evalnoMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith", "evalno, billno",
                    new QFilter[]{new QFilter("id", "in", ids).and("billstatus", "=", "C")});
            if (evalnoMap != null && !evalnoMap.isEmpty()) {
                for (DynamicObject evalWith : evalnoMap.values()) {
                    String evalNo = evalWith.getString("evalno");
                    // Example: selected B1 and B2 both carry E1, giving {E1: [B1, B2]}. The list
                    // is wrapped in a new ArrayList because the singleton list cannot be added to.
                    if (evalNoBillNumberMap.get(evalNo) == null) {
                        evalNoBillNumberMap.put(evalNo, new ArrayList<>(Collections.singletonList(evalWith.getString("billno"))));
                    } else {
                        evalNoBillNumberMap.get(evalNo).add(evalWith.getString("billno"));
                    }
                }

                evalnoSet = evalnoMap.values().stream().map(v -> (v.getString("evalno"))).collect(Collectors.toSet());

                // 评估确认单中出现已被确认的评估结果，则不允许删除
                Map<Object, DynamicObject> evaAckMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith", "evalno, billno",
                        new QFilter[]{new QFilter("evalno", "in", evalnoSet).and("billstatus", "=", "C")
                                .and("billtype.number", "=", "rsa_evalack_BT_S")});

                // If any status-C confirmation bill shares one of these evaluation numbers,
                // deletion is refused. The map above turns each such number back into the selected
                // bill numbers.
                if (evaAckMap != null && !evaAckMap.isEmpty()) {
                    List<String> billNumberList = new ArrayList<>(10);
                    for (DynamicObject ack : evaAckMap.values()) {
                        billNumberList.addAll(evalNoBillNumberMap.get(ack.getString("evalno")));
                    }
                    // This tests how many ids were selected, not how many are blocked. One
                    // selection puts the first bill number inline; otherwise all numbers are
                    // joined into the message detail.
                    if (ids.size() == 1) {
                        view.showMessage(String.format(ResManager.loadKDString("所选单据：%s的评估结果已被确认，不允许删除。", "EvalWithList_0",
                                "data-rsa-formplugin", new Object[0]), billNumberList.get(0)));
                    } else {
                        view.showMessage(ResManager.loadKDString("以下所选单据的评估结果已被确认，不允许删除。", "EvalWithList_1",
                                        "data-rsa-formplugin", new Object[0]),
                                String.join(", ", billNumberList), MessageTypes.Default);
                    }

                    args.setCancel(true);
                    return;
                }
            }
            // 所选单据(含未提交单据)的全部评估号
            evalnoMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith", "evalno",
                    new QFilter[]{new QFilter("id", "in", ids)});
            // This second query has no status filter, so unsubmitted selected bills also
            // contribute their evaluation numbers.
            evalnoSet = evalnoMap.values().stream().map(v -> (v.getString("evalno"))).collect(Collectors.toSet());

            // An empty set means none of the selected ids exist any more, so the user is told to
            // refresh.
            if (evalnoSet.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "EvalWithList_14",
                        "data-rsa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 点确认后将查到的所有选择评估号的单据全部删除
            view.showConfirm(String.format(ResManager.loadKDString("系统将把评估号为%s的所有单据删除，单据删除后，数据将无法恢复，是否确认删除？", "EvalWithList_2",
                    "data-rsa-formplugin", new Object[0]), String.join(",", evalnoSet)),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("customdelete", this),
                    null, SerializationUtils.toJsonString(evalnoSet));

            // The evaluation numbers travel as the confirm's JSON custom value. On Yes, every bill
            // with those numbers is deleted, including bills that were not selected.
            args.setCancel(true);
        } else if (StringUtils.equals("submitevalresult", operateKey)) {
            // The flag is read and removed together, so one confirmed resubmit skips the check.
            // Any later submit checks again.
            String submitCommitted = pageCache.get("submitcommitted");
            pageCache.remove("submitcommitted");
            if (submitCommitted == null) {
                Set<Object> ids = args.getListSelectedData()
                        .stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                // The helper returns the bill numbers to warn about. An empty list lets the submit
                // proceed without a prompt.
                List<String> billNoList = EvalWithHelper.checkEvalEntry(ids);
                if (!billNoList.isEmpty()) {
                    String message = String.format(ResManager.loadKDString("风险评估单（%s）中，没有责任部门与评估部门相同的风险，请确认是否继续提交评估结果。", "EvalWithList_8",
                            "data-rsa-formplugin", new Object[0]), String.join(",", billNoList));
                    view.showConfirm(message,
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("submitevalresult", this));
                    args.setCancel(true);
                }
            }
        } else if (StringUtils.equals("revokevalresult", operateKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Only single selection is allowed, because the code below reads row 0 alone.
            if (listSelectedData.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不支持批量撤回评估结果，请重新选择。", "EvalWithList_9",
                        "data-rsa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            ListSelectedRow selectedRow = listSelectedData.get(0);
            // If the bill cannot be loaded, the method returns without cancelling, so the
            // operation continues.
            DynamicObject evalWith = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(), "rsa_evalwith");
            if (evalWith == null) {
                return;
            }
            // 根据评估单的评估号，查找确认单数据，如果存在则不允许撤回
            DynamicObject evalAck = BusinessDataServiceHelper.loadSingleFromCache("rsa_evalwith", "id",
                    new QFilter[]{new QFilter("evalno", "=", evalWith.getString("evalno"))
                            .and("billtype.number", "=", "rsa_evalack_BT_S")});

            // Only evaluation bills are blocked when a confirmation bill shares their evaluation
            // number. Bills of other types pass through.
            if ("rsa_riskeval_BT_S".equals(evalWith.get("billtype.number"))) {
                // 选择评估单
                if (evalAck != null) {
                    view.showErrorNotification(ResManager.loadKDString("已生成风险评估确认单，无法撤回评估结果。", "EvalWithList_12",
                            "data-rsa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        } else if (StringUtils.equals("callback", operateKey)) {
            // 校验单据是不是单选
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Callback is limited to one row because afterDoOperation passes only the first row's
            // key to the popup.
            if (listSelectedData.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不支持批量打回，请重新选择。", "EvalWithList_10",
                        "data-rsa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Reacts only to successful operations. confirm, submitevalresult and revokevalresult refresh
     * the list, and callback opens the re-evaluation popup.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("confirm".equals(operateKey) && operationResult.isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("确认成功。", "EvalWithList_6",
                    "data-rsa-formplugin", new Object[0]));
            view.invokeOperation("refresh");
        } else if (("submitevalresult".equals(operateKey) || "revokevalresult".equals(operateKey))
                && operationResult.isSuccess()) {
            view.invokeOperation("refresh");
        } else if ("callback".equals(operateKey) && operationResult.isSuccess()) {
            ListSelectedRowCollection listSelectedData = ((FormOperate) args.getSource()).getListSelectedData();
            Object pkId = listSelectedData.get(0).getPrimaryKeyValue();
            // 弹出打开表单
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("rsa_evalwithcallback");
            fsp.setCaption(ResManager.loadKDString("选择重新评估的人员", "EvalWithList_13",
                    "data-rsa-formplugin", new Object[0]));
            // The key goes as the string custom parameter "pkid". The close callback is tagged
            // with the operation key so closedCallBack can match "callback".
            fsp.setCustomParam("pkid", pkId.toString());
            fsp.setCloseCallBack(new CloseCallBack(this, operateKey));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Handles the confirm answers raised in beforeDoOperation. A No answer, or any other callback
     * id, does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        MessageBoxResult messageBoxResult = event.getResult();
        String actionId = event.getCallBackId();
        if ("customdelete".equals(actionId) && MessageBoxResult.Yes.equals(messageBoxResult)) {
            String customVaule = event.getCustomVaule();
            // Restores the evaluation-number set that beforeDoOperation serialised into the
            // confirm.
            Set<Object> evalNoSet = SerializationUtils.fromJsonString(customVaule, Set.class);
            DynamicObject[] rsaEvalWiths = BusinessDataServiceHelper.load("rsa_evalwith", "id, billtype, billstatus, billno",
                    new QFilter[]{new QFilter("evalno", "in", evalNoSet)});
            // Runs the delete operation on all loaded bills in one call. On failure the
            // operation's message is shown as is and the list is not refreshed.
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "rsa_evalwith", rsaEvalWiths);
            if (operationResult.isSuccess()) {
                view.showSuccessNotification(ResManager.loadKDString("删除成功。", "EvalWithList_7",
                        "data-rsa-formplugin", new Object[0]));
                view.invokeOperation("refresh");
            } else {
                view.showErrorNotification(operationResult.getMessage());
            }
        } else if (StringUtils.equals("submitevalresult", actionId) && MessageBoxResult.Yes.equals(messageBoxResult)) {
            // This marks the submit as confirmed before the operation runs again, so
            // beforeDoOperation skips the department check once.
            pageCache.put("submitcommitted", "1");
            // Re-invoking triggers beforeDoOperation again, which finds and consumes the flag just
            // stored.
            view.invokeOperation("submitevalresult");
        }

    }

    /**
     * Returns true only when, for the duty org of every selected bill, the user holds both
     * advanced query and delete at that org or any superior. Example: org 5 with superiors [1, 3].
     * Orgs 1, 3 and 5 are checked, so advanced query at 3 plus delete at 1 passes.
     */
    private boolean validatePermission(Set<Object> ids) {
        Long curUserId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        Set<String> errorMessageSet = new HashSet<>(4);
        Map<Object, DynamicObject> evalWithMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith", "dutyorg",
                new QFilter[]{new QFilter("id", "in", ids)});
        // Distinct duty orgs are collected into a set, so bills sharing an org are checked once.
        Set<Long> orgIds = evalWithMap.values().stream().map(v -> (v.getLong("dutyorg.id"))).collect(Collectors.toSet());

        for (Long orgId : orgIds) {
            List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId);
            // Adds the org itself so a grant directly on it counts. This relies on the returned
            // list accepting additions.
            parentIds.add(orgId);

            boolean queryPermission = false;
            boolean deletePermission = false;
            for (Long parentOrgId : parentIds) {
                // Once an item is found on any org in the chain, further checks for it are
                // skipped.
                if (!queryPermission) {
                    int query = PermissionServiceHelper.checkPermission(curUserId, parentOrgId, appId,
                            "rsa_evalwith", "3KHF/WBZO3MY");
                    if (query == 1) {
                        queryPermission = true;
                    }
                }

                if (!deletePermission) {
                    int delete = PermissionServiceHelper.checkPermission(curUserId, parentOrgId, appId,
                            "rsa_evalwith", "4715e1f1000000ac");
                    if (delete == 1) {
                        deletePermission = true;
                    }
                }
            }

            // The messages go into a set, so each missing permission is named once, even when
            // several orgs lack it.
            if (!queryPermission) {
                errorMessageSet.add(ResManager.loadKDString("\"高级查询\"", "EvalWithList_3",
                        "data-rsa-formplugin", new Object[0]));
            }

            if (!deletePermission) {
                errorMessageSet.add(ResManager.loadKDString("\"删除\"", "EvalWithList_4",
                        "data-rsa-formplugin", new Object[0]));
            }
        }

        // Missing permission names are joined with "、" into a single error, and the delete is
        // refused.
        if (!errorMessageSet.isEmpty()) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("无“协同评估单”的 %s 权限，请联系管理员。", "EvalWithList_5",
                    "data-rsa-formplugin", new Object[0]), String.join("、", errorMessageSet)));
            return false;
        }

        return true;
    }

    /**
     * Completes the callback started in afterDoOperation, using the data the popup returned.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("callback".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a Map return is acted on; null or any other value is ignored.
            if (returnData instanceof Map) {
                Map<String, String> returnDataMap = (Map) closedCallBackEvent.getReturnData();
                // The helper returns a success flag and a message. Success shows a notice and
                // refreshes the list. Failure shows the message only when it is non-empty, and a
                // null flag shows nothing.
                Tuple2<Boolean, String> rollBackResult = EvalWithHelper.evalWithRollBack(returnDataMap);
                if (Boolean.TRUE.equals(rollBackResult.t1)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("打回成功。", "EvalWithList_11",
                            "data-rsa-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                } else if (Boolean.FALSE.equals(rollBackResult.t1)
                        && rollBackResult.t2 != null && !rollBackResult.t2.isEmpty()) {
                    this.getView().showTipNotification(rollBackResult.t2);
                }
            }
        }
    }
}
