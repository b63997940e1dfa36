/*
 * Backs a modal form where the user writes call-back information and picks the evaluators who must
 * evaluate again. The evaluator picker is limited by beforeF7Select: it reads evalno from the
 * rsa_evalwith bill given by the pkid custom param. It then offers only the evaluators of
 * rsa_evalwith bills with that evalno and bill type number rsa_riskeval_BT_S. Clicking btnok asks
 * for confirmation under the callback id EvalCallBack. Only a Yes answer calls returnData, which
 * sends callbackinfo, pkid and a JSON list of the chosen user ids to the parent view and closes
 * this form.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险评估确认单打回表单插件
 */
public class EvalCallBackFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(EvalCallBackFormPlugin.class);

    /**
     * 注册插件事件。
     *
     * @param e 参数e不会为null
     * @see EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok here is what routes its clicks to click; evaluser needs its own
        // listener so the picker filter in beforeF7Select is applied.
        addClickListeners(new String[] {"btnok"});
        BasedataEdit evalUser = this.getControl("evaluser");
        evalUser.addBeforeF7SelectListener(this);
    }

    /**
     * 点击事件
     *
     * @param evt 传入事件
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.getView().showConfirm(
                ResManager.loadKDString(
                    "打回操作将删除该风险评估确认单，重新评估后系统会自动生成新的风险评估确认单，请确认是否继续打回。",
                    "EvalCallBackFormPlugin_0", "data-rsa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("EvalCallBack"));
        }
    }

    /**
     * 确认提示 confirmCallBack 回调方法
     *
     * @param evt 点击事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult res = evt.getResult();
        // Any other callback id or answer leaves the form open with its data unchanged.
        if ("EvalCallBack".equals(evt.getCallBackId()) && res.equals(MessageBoxResult.Yes)) {
            returnData();
        }
    }

    /**
     * 返回值
     */
    protected void returnData() {
        IFormView view = this.getView();
        Map<String, String> para = new HashMap<>();
        // All values are strings; pkid is passed back unchanged from the custom param the opener
        // set.
        para.put("callbackinfo", this.getModel().getValue("callbackinfo").toString());
        para.put("pkid", view.getFormShowParameter().getCustomParam("pkid"));

        MulBasedataDynamicObjectCollection evalUser =
            (MulBasedataDynamicObjectCollection)this.getModel().getValue("evaluser");
        // Each row of the multi-value field holds the picked user under fbasedataid_id; with no
        // selection the JSON is an empty list.
        List<Object> userIds = evalUser.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList());
        para.put("evaluser", SerializationUtils.toJsonString(userIds));
        // Returning data before closing lets the parent's close callback receive the map.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }


    /**
     * 基础资料以及特殊字段在F7字段选择之前事件
     *
     * @param event 选择之前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if ("evaluser".equals(fieldKey)) {
            // 打回功能：根据来源单据的风险评估人员设置情况，选择可以打回的风险评估人员
            Long pkId = Long.parseLong(
                (String)getView().getFormShowParameter().getCustomParam("pkid"));
            String entity = "rsa_evalwith";
            QFilter idFilter = new QFilter("id", "=", pkId);
            String selectProperties = "evalno";
            DynamicObject ackDynObj = QueryServiceHelper.queryOne(entity, selectProperties, new QFilter[] {idFilter});
            // When the source bill has been deleted, the tip is shown on the parent view because
            // this form is closed straight away.
            if (ackDynObj == null) {
                getView().getParentView().showTipNotification(ResManager.loadKDString(
                    "需打回的单据在系统中不存在，可能已经被删除。", "EvalCallBackFormPlugin_1", "data-rsa-formplugin", new Object[0]));
                getView().close();
                return;
            }
            DynamicObjectCollection evalWiths = QueryServiceHelper.query("rsa_evalwith",
                "evaluser.id",
                new QFilter[] {new QFilter("evalno", "=", ackDynObj.getString("evalno"))
                    .and("billtype.number", "=", "rsa_riskeval_BT_S")});
            // 修改 F7 替换 基础资料表单
            event.getFormShowParameter().setFormId("bos_listf7");
            // Collecting into a set drops repeated ids when one user appears on several bills with
            // the same evalno.
            Set<Object> evalUserIds = evalWiths.stream().map(v -> v.get("evaluser.id")).collect(Collectors.toSet());
            event.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", evalUserIds)));
            logger.info("[DATA-RSA] Callback evaluserId" + evalUserIds);
        }
    }

}
