/*
 * Drives the risk work bill form. A new bill is prefilled once with the responsible department and
 * group passed as custom params. On every data bind the form recomputes each entry row's overdue
 * flag, fills the super-user flag and the linked event and risk ids, clears the dirty flag and
 * decides whether save is shown. Rows whose flag changed are then written straight back to the
 * stored bill. Submit and close are checked against the linked risk event and the stored bill
 * status, and a successful close opens a modal whose result marks the bill closed with status E.
 */
package kd.data.rsa.formplugin.risksetting;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.enums.RiskEventStatusEnum;
import kd.data.rsa.helper.OrgHelper;

public class RiskWorkEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The "status" key in the page cache makes the prefill run once per page, so a repeated
		// afterCreateNewData on the same page does not overwrite values set since.
		IPageCache pageCache = this.getView().getPageCache();
		String status = pageCache.get("status");

		if(status == null) {
			initBasicData();
			pageCache.put("status", "inited");
		}
	}

	private void initBasicData() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// Both params are id strings that RiskWorkList.beforeShowBill sets; an absent or empty
		// responsibledep clears the field, while an absent group leaves the model's value
		// untouched.
		String orgIdStr = (String) view.getFormShowParameter().getCustomParam("responsibledep");
		String riskGroupIdStr = (String) view.getFormShowParameter().getCustomParam("group");

		if(!StringUtils.isEmpty(orgIdStr)) {
			Long orgId = Long.valueOf(orgIdStr);
			model.setValue("responsibledep", orgId);
		} else {
			model.setValue("responsibledep", null);
		}

		if(!StringUtils.isEmpty(riskGroupIdStr)) {
			model.setValue("group", Long.valueOf(riskGroupIdStr));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// The submit guard applies only when the bill is linked to a risk event through
		// riskeventidlong.
		if("submit".equals(operateKey) && this.getModel().getValue("riskeventidlong") != null) {
			DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache(this.getModel().getValue("riskeventidlong"), "rsa_riskevent");

			Object value = this.getModel().getValue("id");
			DynamicObject dynamicObject = null;
			// dynamicObject stays null when the bill has no id or no stored rsa_riskwork is found
			// under it.
			if(value != null) {
				dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(value, "rsa_riskwork");
			}
			// Submit is cancelled when the linked event's status equals the CLOSE code and either
			// this bill's billno differs from the event's riskwork field or the bill is not
			// stored; for example, a closed event whose riskwork names another bill rejects this
			// one.
			if(null != riskEvent && RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.get("status"))
					&& (!this.getModel().getValue("billno").equals(riskEvent.getString("riskwork")) || dynamicObject == null) ) {
				this.getView().showErrorNotification(ResManager.loadKDString("该风险事件关联的风险预警单的状态已为关闭状态，无法提交新的风险事件。",
						"RiskWorkEdit_3", "data-rsa-formplugin", new Object[]{}));
				args.setCancel(true);
			}
		} else if("closeevent".equals(operateKey)) {
			// Checks the stored status rather than the form's: E is reported as already closed,
			// any status other than D is rejected as unfinished, and only D goes ahead; if no
			// stored bill is found nothing is cancelled. The refresh reloads the form to show the
			// stored status.
			DynamicObject riskWork = BusinessDataServiceHelper.loadSingleFromCache(this.getModel()
					.getValue("id"),"rsa_riskwork");
			if(null != riskWork && "E".equals(riskWork.getString("billstatus"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("所选风险事件已是关闭状态。",
						"RiskWorkEdit_4", "data-rsa-formplugin", new Object[]{}));
				this.getView().invokeOperation("refresh");
				args.setCancel(true);
			}else if(null != riskWork && !"E".equals(riskWork.getString("billstatus")) && !"D".equals(riskWork.getString("billstatus"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("所选的风险事件还未处置完成，不能关闭事件。",
						"RiskWorkEdit_5", "data-rsa-formplugin", new Object[]{}));
				this.getView().invokeOperation("refresh");
				args.setCancel(true);
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		model.beginInit();

		// Holds 1-based row numbers (row index + 1) of rows whose flag changed, to match the seq
		// values updateOverTime compares.
		List<Integer> overTimeList = new ArrayList<>(10);
		//过期标志
		long zero = java.time.LocalDate.now().atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli();
		Timestamp now = new Timestamp(zero);

		int entryRowCount = model.getEntryRowCount("entryentity");
		for(int i = 0; i < entryRowCount; i++) {
			Timestamp estCompleteTime = null;
			// The value may arrive as Timestamp or plain Date and is normalised to Timestamp; rows
			// with no estimate keep their current flag.
			if(model.getValue("estcompletetime", i) instanceof  Timestamp) {
				estCompleteTime = (Timestamp)model.getValue("estcompletetime", i);
			} else if (model.getValue("estcompletetime", i) instanceof Date) {
				estCompleteTime = new Timestamp(((Date)model.getValue("estcompletetime", i)).getTime());
			}

			if (estCompleteTime == null) {
				continue;
			}
			String overTime;
			if (now.after(estCompleteTime)){
				overTime = "1";
			}else {
				overTime = "0";
			}
			// Only rows whose current flag differs are rewritten and recorded for saving.
			if(!overTime.equals(model.getValue("overtime", i).toString())) {
				overTimeList.add(i + 1);
				model.setValue("overtime", overTime, i);
			}
		}

		// Closes the init block begun above; updateView then redraws the entry grid so the new
		// flags show.
		model.endInit();
		this.getView().updateView("entryentity");

		// Writes "1" for a super user, else "0", and copies the stored long ids into the
		// riskeventid and riskid fields.
		model.setValue("ifsuperuser", PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId()) ? "1" : "0");
		model.setValue("riskeventid", model.getValue("riskeventidlong"));
		model.setValue("riskid", model.getValue("riskidlong"));
		// Placed after the flag and link writes so that ifsuperuser, the recomputed overtime
		// values and the linked event and risk do not count as user edits.
		model.setDataChanged(false);
		setEnable();

		// Runs last and touches storage only when at least one flag changed.
		updateOverTime(overTimeList);
	}

	private void updateOverTime(List<Integer> overTimeList) {
		if(!overTimeList.isEmpty()) {
			// Loads the stored bill, not the cached one, copies the form's flag for each listed
			// seq using seq - 1 as the form row index, and saves with SaveServiceHelper.update.
			// This relies on each entry's seq equalling its row index + 1.
			DynamicObject riskWork = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "rsa_riskwork");
			DynamicObjectCollection entryEntity = riskWork.getDynamicObjectCollection("entryentity");
			for(DynamicObject dyn : entryEntity) {
				if(overTimeList.contains(dyn.getInt("seq"))) {
					dyn.set("overtime", this.getModel().getValue("overtime", dyn.getInt("seq") - 1));
				}
			}
			SaveServiceHelper.update(riskWork);
		}
	}

	/**
	 * 根据状态和权限设置按钮是否可生效
	 */
	private void setEnable() {
		// Statuses other than C and D leave the toolbar unchanged.
		String billStatus = this.getModel().getValue("billstatus").toString();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		/*C-已审核，D-处置结束*/
		if("C".equals(billStatus) || "D".equals(billStatus)) {
			/*
			如果不是管理员，不是负责人，不是执行人，隐藏保存
			 */
			Boolean visible = Boolean.FALSE;
			RequestContext context = RequestContext.get();
			long currUserId = context.getCurrUserId();
			Long responsibleId = Long.valueOf(model.getValue("responsible_id").toString());
			if(responsibleId.equals(currUserId) || PermissionServiceHelper.isSuperUser(currUserId))
			{
				visible = Boolean.TRUE;
			}
			// The executor check skips rows with no executor and stops at the first row whose
			// executor is the current user; for example, a user who is only the executor on row 3
			// still sees save.
			int entryRowCount = model.getEntryRowCount("entryentity");
			for(int i = 0; i < entryRowCount; i++) {
				if (model.getValue("executor", i) != null) {
					Long executorId = Long.parseLong(model.getValue("executor_id", i).toString());
					if (executorId.equals(currUserId)) {
						visible = Boolean.TRUE;
						break;
					}
				}
			}
			view.setVisible(visible, new String[] { "bar_save" });
			return;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three fields route their F7 lookup through beforeF7Select below.
		BasedataEdit responsibleDep = this.getControl("responsibledep");
		BasedataEdit executeDep = this.getControl("executedep");
		RefBillEdit risk = this.getControl("riskid");
		responsibleDep.addBeforeF7SelectListener(this);
		executeDep.addBeforeF7SelectListener(this);
		risk.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		/* 设置过期标志 */
		IDataModel model = this.getModel();
		String name = e.getProperty().getName();
		// Editing an estimated completion time resets a flag of "1" to "0" on that row, reading
		// only the first change in the set; afterBindData recomputes the flag on the next bind.
		if("estcompletetime".equals(name) && e.getChangeSet() != null) {
			ChangeData changeData = e.getChangeSet()[0];
			if( "1".equals(model.getValue("overtime",changeData.getRowIndex()).toString() )) {
				model.setValue("overtime","0",changeData.getRowIndex());
			}
		} else if ("riskid".equals(name)) {
			// Keeps riskidlong in step with the chosen risk, since afterBindData copies it back
			// into riskid.
			model.setValue("riskidlong", model.getValue("riskid_id"));
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		IDataModel model = this.getModel();
		String propertyName = event.getProperty().getName();
		if("executedep".equals(propertyName)) {
			// Execution departments are limited to OrgHelper.getAllSubOrgList; responsible
			// departments to the orgs OrgHelper.getPermSubOrgList returns for rsa_riskwork with
			// the permission item the list checks before new.
			event.addCustomQFilter(new QFilter("id", "in", OrgHelper.getAllSubOrgList()));
		} else if ("responsibledep".equals(propertyName)) {

			event.addCustomQFilter(new QFilter("id", "in", OrgHelper.getPermSubOrgList("rsa_riskwork", "47156aff000000ac")));
		} else if ("riskid".equals(propertyName)) {
			// A risk can be chosen only after both responsible department and group are set;
			// otherwise the lookup is cancelled with a tip.
			Object responsibleDep = model.getValue("responsibledep");
			if(responsibleDep == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择责任部门。","RiskWorkEdit_0",
						"data-rsa-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			Object group = model.getValue("group");
			if(group == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择风险类别。","RiskWorkEdit_1",
						"data-rsa-formplugin",new Object[0]));
				event.setCancel(true);
				return;
			}
			DynamicObject org = (DynamicObject)responsibleDep;

			// Offers only risks whose duty org is the chosen department, with status C and the
			// same group.
			QFilter qFilter = new QFilter("dutyorg", "=", org.getLong("id"));
			qFilter.and("billstatus", "=", "C");
			qFilter.and("group", "=", model.getValue("group_id"));
			event.addCustomQFilter(qFilter);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if("closeevent".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			// pkId ends as the last key in billNos, which is the closed bill's id when one bill is
			// closed. The modal's callback carries the action id "closeevent", which routes its
			// result to closedCallBack.
			String pkId = null;
			Map<Object, String> billNos = operationResult.getBillNos();
			for (Object o : billNos.keySet()) {
				pkId = o.toString();
			}
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("rsa_closework");
			fsp.setCustomParam("pkid", pkId);
			fsp.setCloseCallBack(new CloseCallBack(this,operateKey));
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(fsp);
		}else if("audit".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			//审批通过后刷新
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only the close form's result is handled here; other callbacks go to the parent, and a
		// null result leaves the bill unchanged.
		if("closeevent".equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData != null) {
				Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
				Object pkId = returnDataMap.get("pkid");
				String closeExplain = returnDataMap.get("closeexplain").toString();

				// The explanation and status E go straight to the stored bill through
				// SaveServiceHelper.update; the refresh then reloads the form.
				DynamicObject riskWork = BusinessDataServiceHelper.loadSingle(pkId,  "rsa_riskwork");
				riskWork.set("closeexplain", closeExplain);
				riskWork.set("billstatus", "E");
				SaveServiceHelper.update(riskWork);
				this.getView().showSuccessNotification(ResManager.loadKDString("关闭成功。","RiskWorkEdit_2",
						"data-rsa-formplugin", new Object[0]));
				this.getView().invokeOperation("refresh");
			}
		}else {
			super.closedCallBack(closedCallBackEvent);
		}

	}
}
