/*
 * Adds risk work rules to the group tree list. Responsible department and risk level filter
 * options are filled from permitted orgs and enabled levels. A chosen main org filter is replaced
 * by one over the org list OrgHelper.getSubOrgList returns. Before new, permission is checked for
 * the filtered department, and the new bill receives the selected tree group and a single filtered
 * department as custom params. Close works on one selected bill, opens a modal, and on its return
 * stores the explanation and status E.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.helper.ComboItemHelper;
import kd.data.rsa.formplugin.helper.FilterConditionHelper;
import kd.data.rsa.helper.OrgHelper;

public class RiskWorkList extends RiskGroupTreeListPlugin {
@Override
public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);

    List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
    List<FilterColumn> schemeFilterColumnList = args.getFilterContainerInitEvent().getSchemeFilterColumns();

    // Orgs the current user holds this permission item for on rsa_riskwork; both department filter
    // lists below offer only these.
    List<Long> itemViewPerIds = OrgHelper.getPermOrgList("rsa_riskwork", "47150e89000000ac");

    Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name",
            new QFilter[]{new QFilter("id", "in", itemViewPerIds)});
    // apprange is matched as a comma-delimited list, so "%,2,%" matches ",1,2,3," but not ",12,";
    // only levels with enable "1" are loaded.
    Map<Object, DynamicObject> riskLevelMap = BusinessDataServiceHelper.loadFromCache("rsa_risklevel", "id, name",
            new QFilter[]{new QFilter("apprange", "like", "%,2,%").and("enable", "=", "1")});

    for(FilterColumn filterColumn : commonFilterColumns) {
        String fieldName = filterColumn.getFieldName();
        // Common filter columns get combo items built from the loaded records alone.
        if("responsibledep.name".equals(fieldName)) {
            List<ComboItem> comboItems = ComboItemHelper.createComboItemList(orgMap.values());
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            commonFilterColumn.setComboItems(comboItems);
        }

        if("risklevelid.name".equals(fieldName)) {
            List<ComboItem> comboItems = ComboItemHelper.createComboItemList(riskLevelMap.values());
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            commonFilterColumn.setComboItems(comboItems);
        }
    }

    for(FilterColumn filterColumn : schemeFilterColumnList) {
        String fieldName = filterColumn.getFieldName();
        if("responsibledep.name".equals(fieldName)) {
            // The scheme filter for responsible department is limited by an "id in" condition on
            // the same org ids, applied only when the column is a base data column.
            List<String> idStrList = orgMap.values().stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
            SimpleFilterRow idSimpleFilterRow = FilterConditionHelper.createBasicSimpleFilterRow("id", CompareTypeEnum.IN, idStrList);
            FilterCondition idFilterCondition = FilterConditionHelper.createBasicFilterCondition(Collections.singletonList(idSimpleFilterRow));
            if(filterColumn instanceof SchemeBaseDataFilterColumn) {
                SchemeBaseDataFilterColumn schemeBaseDataFilterColumn = (SchemeBaseDataFilterColumn) filterColumn;
                schemeBaseDataFilterColumn.setFilter(idFilterCondition);
            }
        }
    }
}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		QFilter mainOrgQFilter = e.getMainOrgQFilter();

		// With no main org filter the parent's filter stands.
		if(mainOrgQFilter == null) {return;}

		Object value = mainOrgQFilter.getValue();

		// Only a non-empty list value is replaced, with a filter on responsibledep.id over
		// whatever OrgHelper.getSubOrgList returns for the chosen ids.
		if(value instanceof List) {
			List orgIdList = (List)value;
			if(!orgIdList.isEmpty()) {
				orgIdList = OrgHelper.getSubOrgList(orgIdList);
				QFilter orgFilter = new QFilter("responsibledep.id", "in", orgIdList);

				e.setMainOrgQFilter(orgFilter);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if("closeevent".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			String pkId = null;
			Map<Object, String> billNos = operationResult.getBillNos();
			// beforeDoOperation allows close on only one selected row, so the loop leaves that
			// bill's id.
			for (Object o : billNos.keySet()) {
				pkId = o.toString();
			}
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("rsa_closework");
			fsp.setCustomParam("pkid", pkId);
			fsp.setCloseCallBack(new CloseCallBack(this,operateKey));
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(fsp);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();

		if("new".equals(operateKey)) {
			// The first non-empty responsibledep.id value in the list filters is the department
			// checked; with none, new goes ahead without this check.
			ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
			String dutyOrgIdStr = (String) controlFilters.getFilter("responsibledep.id")
					.stream().filter(id -> StringUtils.isNotEmpty((String) id)).findFirst().orElse(null);
			if(StringUtils.isEmpty(dutyOrgIdStr)) { return; }
			Long dutyOrgId = Long.valueOf(dutyOrgIdStr);
			Long curUserId = RequestContext.get().getCurrUserId();
			String appId = AppMetadataCache.getAppInfo("rsa").getAppId();

			// A result of 0 cancels new with an error; any other result lets it proceed.
			int newRiskResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId,
					"rsa_riskwork", "47156aff000000ac");

			if(newRiskResult == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“风险事件单”的“新增”权限，请联系管理员。","RiskWorkList_4",
						"data-rsa-formplugin",  new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		// Close with more than one selected row is cancelled before it runs.
		if("closeevent".equals(operateKey) && args.getListSelectedData().size() > 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("每次只允许关闭一个风险事件。","RiskWorkList_1",
					"data-rsa-formplugin",  new Object[0]));
			args.setCancel(true);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
			ControlFilters controlFilters = ((IListView) getView()).getControlFilters();

			ITreeModel treeModel = this.getTreeModel();
			// The group param is the current tree node id unless the root is selected;
			// RiskWorkEdit parses it as a Long.
			String currentNodeId = (String)treeModel.getCurrentNodeId();
			String rootId = treeModel.getRoot().getId();
			if(!rootId.equals(currentNodeId)) {
				e.getParameter().setCustomParam("group", currentNodeId);
			}

			// The department is passed only when the filter holds exactly one non-empty value;
			// otherwise RiskWorkEdit clears the new bill's department.
			List<Object> filter = controlFilters.getFilter("responsibledep.id");
			if(filter != null && filter.size() == 1 && filter.get(0) != null && StringUtils.isNotEmpty(filter.get(0).toString())) {
				String orgId = filter.get(0).toString();
				e.getParameter().setCustomParam("responsibledep", orgId);
			}
		}

	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		// Reads the pkid and closeexplain keys from the close form's result, stores the
		// explanation and status E directly on the bill, then refreshes the list; other callbacks
		// go to the parent.
		if("closeevent".equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData != null) {
				Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
				Object pkId = returnDataMap.get("pkid");
				String closeExplain = returnDataMap.get("closeexplain").toString();

				DynamicObject riskWork = BusinessDataServiceHelper.loadSingle(pkId,  "rsa_riskwork");
				riskWork.set("closeexplain", closeExplain);
				riskWork.set("billstatus", "E");
				SaveServiceHelper.update(riskWork);
				this.getView().showSuccessNotification(ResManager.loadKDString("关闭成功。","RiskWorkList_3",
						"data-rsa-formplugin", new Object[0]));
				this.getView().invokeOperation("refresh");
		}
		}else {
			super.closedCallBack(closedCallBackEvent);
		}
	}
}
