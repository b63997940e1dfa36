/*
 * Serves as the list plugin for risk bills: it limits the duty-organization and risk-level filter
 * choices to the user's permitted organizations and active levels, widens a chosen main
 * organization to include its sub-organizations, and passes the selected tree group and duty
 * organization into new bills. beforeDoOperation checks the selection and bill status and can
 * cancel an operation. afterDoOperation then runs a chain of checks for successful "evalwith" and
 * "closerisk" operations. Each check either shows a message and stops, or asks for confirmation
 * whose Yes resumes in confirmCallBack. The chain ends in a modal form whose "submit" return,
 * handled in closedCallBack, refreshes "billlistap". Track-down operations query linked document
 * ids and open those documents in a new tab.
 */
package kd.data.rsa.formplugin.risksetting;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.helper.ComboItemHelper;
import kd.data.rsa.formplugin.helper.FilterConditionHelper;
import kd.data.rsa.helper.OrgHelper;
import kd.data.rsa.helper.RiskHelper;

/**
 * 风险列表
 */
public class RiskList extends RiskGroupTreeListPlugin {

    /**
     * log对象
     */
    private static final Log logger = LogFactory.getLog(RiskList.class);

    /**
     * Both caches are loaded once, before the loops, so the common and scheme duty-organization
     * columns offer the same set of permitted organizations.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 普通过滤器
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 方案过滤器
        List<FilterColumn> schemeFilterColumnList = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        // 获取用户有权限的组织id列表
        List<Long> permOrgList = OrgHelper.getPermOrgList("rsa_risk", "47150e89000000ac");
        // 加载组织数据
        QFilter idFilter = new QFilter("id", "in", permOrgList);
        // Only the map values are used below: as combo items for the common column and as the id
        // list for the scheme column.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter[]{idFilter});
        // 加载风险级别数据
        QFilter rangeFilter = new QFilter("apprange", "like", "%,0,%");
        // The like pattern keeps levels whose apprange holds 0 as a comma-delimited token. For
        // example, ",0,1," matches, while ",10," does not because the commas must surround the 0.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // A level is included only if it passes all three filters in the array.
        Map<Object, DynamicObject> riskLevelMap = BusinessDataServiceHelper.loadFromCache("rsa_risklevel", "id,name", new QFilter[]{rangeFilter, enableFilter, statusFilter});

        for (FilterColumn filterColumn : commonFilterColumnList) {
            String fieldName = filterColumn.getFieldName();

            // 设置责任组织下拉
            if (StringUtils.equals("dutyorg.name", fieldName)) {
                // The combo items come from the organizations the user has permission for, so the
                // dropdown cannot offer an organization outside that list.
                List<ComboItem> comboItemList = ComboItemHelper.createComboItemList(orgMap.values());
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(comboItemList);

                // The default organization is applied only when the opener set the custom param
                // "riskCheckForm" to that same string. The passed "orgid" is then cast to String,
                // so the caller must send it as text.
                FormShowParameter fsp = getView().getFormShowParameter();
                if ("riskCheckForm".equals(fsp.getCustomParam("riskCheckForm"))) {
                    filterColumn.setDefaultValue((String) fsp.getCustomParam("orgid"));
                }
            }

            // 设置风险级别下拉
            if (StringUtils.equals("risklevel.name", fieldName)) {
                // Risk levels get combo items only; unlike the duty organization, no default value
                // is set.
                List<ComboItem> comboItemList = ComboItemHelper.createComboItemList(riskLevelMap.values());
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(comboItemList);
            }
        }

        // Scheme columns are limited by an id filter rather than combo items, because a scheme
        // base-data column selects records instead of picking from a fixed list.
        for (FilterColumn filterColumn : schemeFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("dutyorg.name", fieldName)) {
                // Ids are read as strings with getString. For example, organizations 100 and 200
                // become ["100","200"] and form a single row "id IN 100,200".
                List<String> idStrList = orgMap.values().stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
                SimpleFilterRow idSimpleFilterRow = FilterConditionHelper.createBasicSimpleFilterRow("id",
                        CompareTypeEnum.IN, idStrList);
                FilterCondition idFilterCondition = FilterConditionHelper.createBasicFilterCondition(Collections.singletonList(idSimpleFilterRow));
                // Only a SchemeBaseDataFilterColumn receives the filter; a scheme column of any
                // other type keeps whatever the superclass gave it.
                if (filterColumn instanceof SchemeBaseDataFilterColumn) {
                    SchemeBaseDataFilterColumn schemeBaseDataFilterColumn = (SchemeBaseDataFilterColumn) filterColumn;
                    schemeBaseDataFilterColumn.setFilter(idFilterCondition);
                }
            }
        }
    }

    /**
     * Replaces the main-organization filter with one on the bill's duty organization, so the list
     * shows bills owned by the selected units or any of their sub-units.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // With no main-organization filter, or with a value that is not a non-empty List, the
        // filter set by the superclass is left unchanged.
        if (mainOrgQFilter == null) {
            return;
        }
        Object value = mainOrgQFilter.getValue();
        if (value instanceof List) {
            List<Long> orgIdList = (List<Long>) value;
            if (!orgIdList.isEmpty()) {
                // 获取选中单位的下级组织和单位本身
                List<Long> subOrgList = OrgHelper.getSubOrgList(orgIdList);
                QFilter orgFilter = new QFilter("dutyorg.id", "in", subOrgList);
                e.setMainOrgQFilter(orgFilter);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only the add-new case is handled; opening an existing bill passes no extra parameters.
        BillOperationStatus billStatus = e.getParameter().getBillStatus();
        // 新增时传递风险组和责任组织
        if (BillOperationStatus.ADDNEW == billStatus) {
            // 获取ShowParameter对象
            BillShowParameter billShowParameter = e.getParameter();
            // 为了将风险组id传递给风险内容实体
            // 获取树节点
            ITreeModel treeModel = getTreeModel();
            // 获取当前节点id
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            // 获取树的根节点id
            String rootId = treeModel.getRoot().getId();
            // 选中的不是根节点时，传递风险组id
            if (!StringUtils.equals(rootId, currentNodeId)) {
                // The root node stands for all groups, so no riskGroupId is passed when it is
                // selected, and the new bill starts without a preset group.
                billShowParameter.setCustomParam("riskGroupId", currentNodeId);
            }
            // 获取列表过滤条件
            ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
            // 获取组织过滤器
            List<Object> orgIdList = controlFilters.getFilter("dutyorg.id");
            // The organization is read from the list's current "dutyorg.id" control filter. If
            // nothing is filtered, no "orgId" is passed.
            if (orgIdList != null && !orgIdList.isEmpty()) {
                // Only the first filtered organization is passed; with several organizations
                // selected, the rest are ignored.
                String dutyOrgId = orgIdList.get(0).toString();
                billShowParameter.setCustomParam("orgId", dutyOrgId);
            }
        }
    }

    /**
     * Dispatches on the operate key. Each branch can call setCancel(true), which stops the
     * operation before it runs. "evalwith" returns at the end of its branch, so the "closerisk"
     * checks below are never reached for it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 新增按钮关联风险，仅有责任组织具备新增权限时，才可新增
        if (StringUtils.equals("new", operateKey)) {
            ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
            // 获取责任组织, 列表无责任组织过滤时为 null
            List<Object> dutyOrgIdList = controlFilters.getFilter("dutyorg.id");
            // Takes the first non-empty id string from the control filter; the cast assumes the
            // filter values are strings.
            String dutyOrgIdStr = dutyOrgIdList == null ? null : (String) dutyOrgIdList.stream().filter(idStr -> StringUtils.isNotEmpty((String) idStr)).findFirst().orElse(null);
            // Without a duty-organization filter, this plugin does no permission check and "new"
            // goes ahead.
            if (StringUtils.isEmpty(dutyOrgIdStr)) {
                return;
            }
            // Long.valueOf throws NumberFormatException if the filter value is not numeric.
            Long dutyOrgId = Long.valueOf(dutyOrgIdStr);
            Long curUserId = RequestContext.get().getCurrUserId();
            // Permission is checked for the current user against the filtered organization within
            // the "rsa" app.
            String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
            // 判断用户对组织的新增权限
            int newRiskResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "rsa_risk", "47156aff000000ac");
            // A result of 0 counts as no permission; any other value lets the operation continue.
            if (newRiskResult == 0) {
                view.showErrorNotification(ResManager.loadKDString("无“风险单”的“新增”权限，请联系管理员。", "RiskList_12", "data-rsa-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // 风险下推生成风险事件 只允许对单个风险进行下推
        if (StringUtils.equals("push", operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Only a selection of more than one row is rejected here; an empty selection passes
            // this check.
            if (selectedRows.size() > 1) {
                view.showErrorNotification(ResManager.loadKDString("请选择单个风险下推生成风险事件。", "RiskList_0", "data-rsa-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // 单条风险协同评估，校验该风险是否已关闭。多条风险协同评估，校验所有风险是否已关闭。
        if (StringUtils.equals("evalwith", operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // A single closed row (status "D") cancels with a short notification. A multi-row
            // selection is handled below with a list of the offending rows.
            if (selectedRows.size() == 1) {
                ListSelectedRow row = selectedRows.get(0);
                String billStatus = row.getBillStatus();
                if (StringUtils.equals("D", billStatus)) {
                    // D表示关闭状态
                    view.showErrorNotification(ResManager.loadKDString("该风险已关闭。", "RiskList_13", "data-rsa-formplugin"));
                    args.setCancel(true);
                }
                return;
            }
            if (selectedRows.size() > 1) {
                // For example, if three rows are selected and two have status "D", only those two
                // bill numbers appear in the message, and the whole operation is cancelled.
                List<ListSelectedRow> closeRowList = selectedRows.stream().filter(row -> StringUtils.equals("D", row.getBillStatus())).collect(Collectors.toList());
                if (!closeRowList.isEmpty()) {
                    String title = ResManager.loadKDString("以下风险已被关闭，无法进行协同评估。", "RiskList_14", "data-rsa-formplugin");
                    String message = closeRowList.stream().map(ListSelectedRow::getBillNo).collect(Collectors.joining(";\\r\\n")) + "。";
                    getView().showMessage(title, message, MessageTypes.Default);
                    args.setCancel(true);
                }
            }
            return;
        }
        // 单条风险关闭，只能对已登记状态的风险进行关闭。批量风险关闭，只能对已登记状态的风险进行关闭。
        if (StringUtils.equals("closerisk", operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Closing is the inverse rule: any status other than "C" blocks it, including an empty
            // or null status.
            if (selectedRows.size() == 1) {
                ListSelectedRow row = selectedRows.get(0);
                String billStatus = row.getBillStatus();
                if (!StringUtils.equals("C", billStatus)) {
                    view.showErrorNotification(ResManager.loadKDString("只能对已登记状态的风险进行关闭。", "RiskList_15", "data-rsa-formplugin"));
                    args.setCancel(true);
                }
                return;
            }
            if (selectedRows.size() > 1) {
                // Collects every row that is not "C". For example, with rows in statuses C and D,
                // only the D row's bill number is listed and the close is cancelled.
                List<ListSelectedRow> closeRowList = selectedRows.stream().filter(row -> !StringUtils.equals("C", row.getBillStatus())).collect(Collectors.toList());
                if (!closeRowList.isEmpty()) {
                    String title = ResManager.loadKDString("以下风险不是已登记状态，不允许关闭。", "RiskList_16", "data-rsa-formplugin");
                    String message = closeRowList.stream().map(ListSelectedRow::getBillNo).collect(Collectors.joining(";\\r\\n")) + "。";
                    getView().showMessage(title, message, MessageTypes.Default);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Runs after the operation executes. Most branches act only when the result is successful. The
     * three track-down branches do not check success; they only need a selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = getView();
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 操作“登记”之后，刷新
        if (StringUtils.equals("checkin", operateKey) && operationResult.isSuccess()) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            return;
        }
        if (StringUtils.equals("markfocusrisk", operateKey) && operationResult.isSuccess()) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            return;
        }
        if (StringUtils.equals("cmarkfocusrisk", operateKey) && operationResult.isSuccess()) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            return;
        }
        // 校验重新评估和进行中的评估流程，打开协同评估设置页面
        if (StringUtils.equals("evalwith", operateKey) && operationResult.isSuccess()) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            // The primary-key cast assumes the risk bills use Long keys.
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 校验所选风险是否已做过风险评估
            boolean repeatEvalFlag = validateRepeatEval(riskIdList);
            if (!repeatEvalFlag) {
                return;
            }
            // 校验所选风险并未存在进行中的评估流程
            boolean doingEvalFlag = validateDoingEval(riskIdList);
            if (doingEvalFlag) {
                showEvalWithSetting();
            }
            return;
        }
        // 操作完成关闭后，若有进行中的风险评估流程，则需要给出提示信息。
        if (StringUtils.equals("closerisk", operateKey) && operationResult.isSuccess()) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 校验没有风险评估进行中的流程
            boolean finishEvalFlag = validateFinishEval(riskIdList);
            if (!finishEvalFlag) {
                return;
            }
            // 校验所选风险的应对计划是否全部完成
            boolean finishCalFlag = validateFinishCal(riskIdList);
            if (finishCalFlag) {
                showCloseRisk();
            }
            return;
        }
        // 下查风险预警单：打开本风险关联的风险预警单列表
        if (StringUtils.equals("trackdownevent", operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 风险预警单，风险条件过滤
            QFilter riskFilter = new QFilter("risk.id", "in", riskIdList);
            // 执行风险预警单查询
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rsa_riskevent", new QFilter[]{riskFilter}, null, 10000);
            // Opening a list with an empty id collection is avoided by showing a tip and returning
            // instead.
            if (idList.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RiskList_11", "data-rsa-formplugin"));
                return;
            }
            // 给风险预警单ID集合，打开风险预警单
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            // The ids go into a link-query collection, so the opened list shows exactly those
            // documents rather than its normal filter.
            idList.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
            ListShowParameter lsp = new ListShowParameter();
            lsp.setCaption(ResManager.loadKDString("下查-风险预警单", "RiskList_8", "data-rsa-formplugin"));
            lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            lsp.setBillFormId("rsa_riskevent");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setIsolationOrg(true);
            getView().showForm(lsp);
            return;
        }
        // 下查风险事件单：打开本风险关联的风险事件单列表
        if (StringUtils.equals("trackdownwork", operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 风险事件单，风险条件过滤
            QFilter riskFilter = new QFilter("riskid.id", "in", riskIdList);
            // 执行风险事件单查询
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rsa_riskwork", new QFilter[]{riskFilter}, null, 10000);
            if (idList.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RiskList_11", "data-rsa-formplugin"));
                return;
            }
            // 给风险事件单ID集合，打开风险事件单
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            idList.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
            ListShowParameter lsp = new ListShowParameter();
            lsp.setCaption(ResManager.loadKDString("下查-风险事件单", "RiskList_9", "data-rsa-formplugin"));
            lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            lsp.setBillFormId("rsa_riskwork");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setIsolationOrg(true);
            getView().showForm(lsp);
            return;
        }
        // 下查协同评估单：打开本风险参与的协同评估单列表
        if (StringUtils.equals("trackdowneval", operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());

            // 协同评估单，风险条件过滤
            QFilter riskFilter = new QFilter("entryentity.e_risk.id", "in", riskIdList);
            // 执行协同评估单查询
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rsa_evalwith", new QFilter[]{riskFilter}, null, 10000);
            // The HashSet removes those repeated ids, so each evaluation is linked once; the empty
            // check is therefore done on the set.
            Set<Object> idSet = new HashSet<>(idList);
            if (idSet.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RiskList_11", "data-rsa-formplugin"));
                return;
            }
            // 给协同评估单ID集合，打开协同评估单
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            idSet.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
            ListShowParameter lsp = new ListShowParameter();
            lsp.setCaption(ResManager.loadKDString("下查-协同评估单", "RiskList_10", "data-rsa-formplugin"));
            lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            lsp.setBillFormId("rsa_evalwith");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setIsolationOrg(true);
            getView().showForm(lsp);
        }
    }

    /**
     * Handles confirmations raised by validateRepeatEval ("evalwith") and validateFinishCal
     * ("closerisk"). Only Yes continues; any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // 用户确认对已评估过的风险继续发起评估
        if (StringUtils.equals("evalwith", callBackId) && MessageBoxResult.Yes.equals(result)) {
            // The selection is read again at confirmation time, so the checks and the form use the
            // rows selected at that moment.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 校验没有正在进行中的风险评估流程
            boolean flag = validateDoingEval(riskIdList);
            if (flag) {
                showEvalWithSetting();
            }
            return;
        }
        if (StringUtils.equals("closerisk", callBackId) && MessageBoxResult.Yes.equals(result)) {
            showCloseRisk();
        }
    }

    /**
     * The action ids match the CloseCallBack objects created in showEvalWithSetting and
     * showCloseRisk.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 协同评估设置页面返回
        if (StringUtils.equals("evalwithsetting", actionId)) {
            String result = (String) closedCallBackEvent.getReturnData();
            // Only a return value of "submit" triggers the success notice and refresh. Closing the
            // form any other way leaves the list unchanged.
            if (StringUtils.equals("submit", result)) {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "RiskList_2", "data-rsa-formplugin"));
                // 刷新表单
                BillList billList = this.getControl("billlistap");
                billList.refresh();
            }
            return;
        }
        if (StringUtils.equals("closerisk", actionId)) {
            String result = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.equals("submit", result)) {
                getView().showSuccessNotification(ResManager.loadKDString("关闭成功。", "RiskList_17", "data-rsa-formplugin"));
                // 刷新表单
                BillList billList = this.getControl("billlistap");
                billList.refresh();
            }
        }
    }

    /**
     * 打开协同评估设置页面
     */
    private void showEvalWithSetting() {
        // An empty selection returns without opening anything, so the modal form never receives an
        // empty id list from here.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rsa_evalwithsetting");
        showParameter.setCaption(ResManager.loadKDString("协同评估", "RiskList_3", "data-rsa-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The selected ids are passed as a JSON array text, for example [101,102], in the
        // "riskjson" custom param.
        showParameter.setCustomParam("riskjson", JSON.toJSONString(riskIdList));
        // "evalwithsetting" must match the actionId tested in closedCallBack, or the refresh after
        // submit will not happen.
        showParameter.setCloseCallBack(new CloseCallBack(this, "evalwithsetting"));
        getView().showForm(showParameter);
    }

    /**
     * 打开关闭风险页面
     */
    private void showCloseRisk() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // Uses the same id collection and "riskjson" param as showEvalWithSetting, but opens the
        // close-risk form.
        List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rsa_closerisk");
        showParameter.setCaption(ResManager.loadKDString("关闭风险", "RiskList_18", "data-rsa-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("riskjson", JSON.toJSONString(riskIdList));
        // This close id shares the text "closerisk" with the confirm id. They travel through
        // different callbacks (closedCallBack and confirmCallBack), so the two do not collide.
        showParameter.setCloseCallBack(new CloseCallBack(this, "closerisk"));
        getView().showForm(showParameter);
    }

    /**
     * 校验重新评估的风险是否已经评估
     *
     * @param riskIdList 风险id列表
     * @return boolean
     */
    private boolean validateRepeatEval(List<Long> riskIdList) {
        // 判断风险是否做过风险评估,riskBillNoList存放单据编号
        List<String> riskBillNoList = RiskHelper.checkRepeatEval(riskIdList);
        // Returns false after opening a confirm, which stops the caller at that point. The bill
        // numbers are joined with commas, for example "R001,R002".
        if (!riskBillNoList.isEmpty()) {
            String message = String.format(ResManager.loadKDString("所选的暂存状态的风险（%s）已进行过固有风险评估，如再次发起风险评估，则会覆盖原来的评估结果，请确认是否继续发起评估。",
                    "RiskList_4", "data-rsa-formplugin"), String.join(",", riskBillNoList));
            // The listener id "evalwith" sends the user's answer to confirmCallBack, which
            // finishes the flow on Yes.
            getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("evalwith", this));
            return false;
        }
        return true;
    }

    /**
     * 校验风险评估流程是否处于进行中
     *
     * @param riskIdList 风险id列表
     * @return boolean
     */
    private boolean validateDoingEval(List<Long> riskIdList) {
        // 检查是否存在前一个流程正在进行中，riskMapList 是一个包含风险信息的列表，如果该列表不为空，
        // 则表示存在前一个流程正在进行中。用户将无法进行下一个流程。
        List<Map<String, String>> riskMapList = RiskHelper.checkDoingEval(riskIdList);
        // Called both from afterDoOperation and from confirmCallBack. A false result always comes
        // with a message already shown, so callers just stop.
        if (!riskMapList.isEmpty()) {
            // One hit gets an inline message with its risk number and evaluation number. Several
            // hits get a titled message with one line per risk, showing bill number, name and
            // evaluation number.
            if (riskMapList.size() == 1) {
                Map<String, String> riskMap = riskMapList.get(0);
                String message = String.format(ResManager.loadKDString("所选的风险：%1$s还有未完成的风险评估流程（评估号：%2$s），请重新选择。",
                                "RiskList_5", "data-rsa-formplugin"),
                        riskMap.get("riskBillNo"), riskMap.get("evalNo"));
                getView().showMessage(message);
            } else {
                String title = ResManager.loadKDString("以下所选的风险还有未完成的风险评估流程，请重新选择。", "RiskList_6", "data-rsa-formplugin");
                String message = riskMapList.stream().map(v -> String.format(
                                ResManager.loadKDString("%1$s：%2$s，评估号：%3$s", "RiskList_7", "data-rsa-formplugin"),
                                v.get("riskBillNo"), v.get("riskName"), v.get("evalNo")))
                        .collect(Collectors.joining(";\\r\\n")) + "。";
                getView().showMessage(title, message, MessageTypes.Default);
            }
            return false;
        }
        return true;
    }

    /**
     * 校验风险是否正在进行协同评估
     *
     * @param riskIdList 风险id列表
     * @return boolean
     */
    private boolean validateFinishEval(List<Long> riskIdList) {
        // Uses the same helper query as validateDoingEval, but with wording for closing: any
        // running evaluation blocks the close, with no way to override it.
        List<Map<String, String>> riskMapList = RiskHelper.checkDoingEval(riskIdList);
        if (!riskMapList.isEmpty()) {
            // The single-hit and multi-hit message formats follow validateDoingEval, with the
            // multi-hit line format reused from key "RiskList_7".
            if (riskMapList.size() == 1) {
                Map<String, String> riskMap = riskMapList.get(0);
                String message = String.format(ResManager.loadKDString("所选的风险：%1$s正在进行协同评估（评估号：%2$s），不允许关闭。",
                                "RiskList_19", "data-rsa-formplugin"),
                        riskMap.get("riskBillNo"), riskMap.get("evalNo"));
                getView().showMessage(message);
            } else {
                String title = ResManager.loadKDString("以下风险正在进行协同评估，不允许关闭。", "RiskList_20", "data-rsa-formplugin");
                String message = riskMapList.stream().map(v -> String.format(
                                ResManager.loadKDString("%1$s：%2$s，评估号：%3$s", "RiskList_7", "data-rsa-formplugin"),
                                v.get("riskBillNo"), v.get("riskName"), v.get("evalNo")))
                        .collect(Collectors.joining(";\\r\\n")) + "。";
                getView().showMessage(title, message, MessageTypes.Default);
            }
            return false;
        }
        return true;
    }

    /**
     * 校验所选风险的应对计划是否已完成，未完成时弹出确认提示
     *
     * @param riskIdList 风险id列表
     * @return boolean
     */
    private boolean validateFinishCal(List<Long> riskIdList) {
        // Rows from this helper carry the bill number under "billno", unlike the "riskBillNo" key
        // that validateDoingEval reads.
        List<Map<String, String>> riskMapList = RiskHelper.checkFinishCal(riskIdList);
        if (!riskMapList.isEmpty()) {
            // Bill numbers are joined with "、". For example, two unfinished risks give "R001、R002"
            // inside the confirm text.
            String billNoListStr = riskMapList.stream().map(v -> v.get("billno")).collect(Collectors.joining("、"));
            String message = String.format(ResManager.loadKDString("所选风险（%s）的应对计划还未完成，一旦关闭后将无法更新计划内容，请确认是否继续关闭。",
                    "RiskList_21", "data-rsa-formplugin"), billNoListStr);
            // Returning false leaves the close to the user's answer: on Yes, confirmCallBack calls
            // showCloseRisk directly without repeating the checks.
            getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("closerisk", this));
            return false;
        }
        return true;
    }
}
