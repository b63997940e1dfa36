/*
 * Drives the risk confirmation bill form: it decides the opening mode, keeps a label in step with
 * the entry grid, and starts the call-back (打回) flow. Before binding, when the custom param formId
 * is rsa_evalack_layout and the pkId bill cannot be loaded from rsa_evalwith, the form switches to
 * add-new and gets a bill type looked up by number. After binding and on each grid cell click, the
 * label labelap1 shows the billno of the e_risk value in the relevant row. A successful callback
 * operation opens the modal rsa_evalwithcallback form, and its returned map is passed to
 * EvalWithHelper.evalWithRollBack in closedCallBack.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.rsa.helper.EvalWithHelper;

/**
 * 风险确认单补推单据-表单插件
 */
public class EvaLackEdit extends AbstractBillPlugIn implements CellClickListener {
    /**
     * 数据绑定前事件：来源单据不存在时按新增状态打开，并设置单据类型
     *
     * @param e event which occurred
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object formId = ((BillView) e.getSource()).getFormShowParameter().getCustomParam("formId");
        // Other layouts skip this block, so only this layout can be switched to add-new.
        if ("rsa_evalack_layout".equals(formId)) {
            // 来源单据id
            Object pkId = ((BillView) e.getSource()).getFormShowParameter().getCustomParam("pkId");
            String entity = "rsa_evalwith";
            DynamicObject lackDyn = BusinessDataServiceHelper.loadSingleFromCache(pkId, entity);
            // A missing source bill means there is nothing to show, so the form opens as a new
            // bill instead.
            if (lackDyn == null) {
                BillShowParameter formShowParameter =
                    (BillShowParameter) ((BillView) e.getSource()).getFormShowParameter();
                // The status is changed on the show parameter before binding finishes, so the
                // binding that follows uses it.
                formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
                // 风险评估补推单据类型编号
                QFilter numberFilter = new QFilter("number", "=", "rsa_evalack_BT_S");
                DynamicObject billTypeDy = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id,number",
                    new QFilter[] {numberFilter});
                this.getModel().setValue("billtype", billTypeDy);
            }
        }
    }

    /**
     * 数据包加载完成后及数据绑定完成后，提供给插件开发者的事件，抛出此事件时模型已经可用。
     *
     * @param e event which occurred
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount("entryentity");

        // Only row 0 is read, so the label starts with the first risk's bill number; the
        // instanceof check also skips an empty e_risk value.
        if (entryRowCount > 0 && model.getValue("e_risk", 0) instanceof DynamicObject) {
            String billNo = ((DynamicObject)model.getValue("e_risk", 0)).getString("billno");
            Label label = this.getView().getControl("labelap1");
            label.setText(billNo);
        }
    }

    /**
     * 注册插件事件。
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Without this registration cellClick would never run, and the label would stay on the
        // first row's bill number.
        entryGrid.addCellClickListener(this);
    }

    /**
     * 单据操作执行完成后事件
     *
     * @param args 操作执行后操作事件 args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // After a successful confirm the refresh reloads the bill so the form shows its updated
        // state.
        if ("confirm".equals(operateKey) && operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "EvaLackEdit_0", "data-rsa-formplugin", new Object[0]));
            getView().invokeOperation("refresh");

        } else if ("callback".equals(operateKey) && (operationResult != null && operationResult.isSuccess())) {
            // 获取风险评估单的单据状态和单据编号
            // 获取当前风险评估单
            Map<Object, String> billNos = operationResult.getBillNos();
            // Only the first key of the returned map is used, so when several bills come back just
            // one is called back.
            Object pkId = billNos.keySet().iterator().next();
            QFilter idFilter = new QFilter("id", "=", pkId);
            String entityId = "rsa_evalwith";
            String selectProperties = "billstatus, billno";
            DynamicObject evalWith = BusinessDataServiceHelper.loadSingleFromCache(entityId, selectProperties,
                new QFilter[] {idFilter});
            // If the bill can no longer be loaded, the method returns quietly without showing a
            // message.
            if (evalWith == null) {
                return;
            }
            // The status must be exactly "A"; for any other value the user gets an error and the
            // form is refreshed to show the current state.
            if (!"A".equals(evalWith.getString("billstatus"))) {
                getView().showErrorNotification(ResManager.loadKDString(
                    "只允许对处理中的风险评估确认单进行打回操作，请重新选择。", "EvaLackEdit_2", "data-rsa-formplugin", new Object[0]));
                getView().invokeOperation("refresh");
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("rsa_evalwithcallback");
            fsp.setCaption(ResManager.loadKDString("选择重新评估的人员", "EvaLackEdit_1", "data-rsa-formplugin", new Object[0]));
            // The id goes over as a string; the called form parses it back with Long.parseLong and
            // returns it in its result map.
            fsp.setCustomParam("pkid", pkId.toString());
            // The action id is the operate key, "callback", which is the value closedCallBack
            // checks when the modal form closes.
            fsp.setCloseCallBack(new CloseCallBack(this, operateKey));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }

    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        int row = cellClickEvent.getRow();
        IDataModel model = getModel();
        // As in afterBindData, a row whose e_risk is empty leaves the label as it is.
        if (model.getValue("e_risk", row) instanceof DynamicObject) {
            String billNo = ((DynamicObject)model.getValue("e_risk", row)).getString("billno");
            Label label = this.getView().getControl("labelap1");
            label.setText(billNo);
        }
    }

    /**
     * Double clicks are ignored, so only a single click updates the label.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("callback".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Null or any non-Map return data does nothing, so closing the modal form without
            // returning data leaves this bill unchanged.
            if (returnData instanceof Map) {
                Map<String, String> returnDataMap = (Map<String, String>)closedCallBackEvent.getReturnData();

                Tuple2<Boolean, String> rollBackResult = EvalWithHelper.evalWithRollBack(returnDataMap);
                if (Boolean.TRUE.equals(rollBackResult.t1)) {
                    // The success message goes to the parent view because this view is closed on
                    // the next line.
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("打回成功。", "EvaLackEdit_3", "data-rsa-formplugin", new Object[0]));
                    getView().close();
                } else if (Boolean.FALSE.equals(rollBackResult.t1) && rollBackResult.t2 != null
                    && !rollBackResult.t2.isEmpty()) {
                    getView().showTipNotification(rollBackResult.t2);
                }
            }

        }

    }

}
