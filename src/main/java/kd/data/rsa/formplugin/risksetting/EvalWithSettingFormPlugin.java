/*
 * Collects the settings for a joint risk evaluation and turns them into one evaluation bill per
 * effective evaluator, covering a list of risk ids handed in by the opening form. init keeps the
 * opener's "riskjson" parameter in the hidden field riskjson_tag. The weightsetting click opens
 * the rsa_weightsetting dialog, and closedCallBack stores its validated result in weightjson_tag,
 * with display text in weightsetting. propertyChanged clears those weights whenever the evaluators
 * or the summation mode change. btnok runs preSubmitEvalWith, which asks for confirmation;
 * confirmCallBack then calls submitEvalWith to save, sends messages and hands "submit" back to the
 * parent.
 */
package kd.data.rsa.formplugin.risksetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.data.rsa.enums.ScoreSumWayEnum;
import kd.data.rsa.helper.CodeRuleHelper;
import kd.data.rsa.helper.MessageSendHelper;
import kd.data.rsa.helper.RiskHelper;
import kd.data.rsa.helper.UserGroupHelper;
import kd.data.rsa.helper.UserHelper;

/**
 * 协同风险评估设置
 */
public class EvalWithSettingFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(EvalWithSettingFormPlugin.class);

    /**
     * Runs init when the form's data is created, so riskjson_tag is filled before any weight
     * setting or submit reads it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "weightsetting" is both a model field and a clickable control; clicking it opens the
        // weight dialog instead of editing the field.
        this.addClickListeners("btnok", "weightsetting");
    }

    /**
     * Stored weights depend on the evaluator set and the summation mode, so a change to either
     * invalidates weightsetting and weightjson_tag, and the user must set weights again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        if (StringUtils.equals("evalusergroup", name)) {
            model.setValue("weightsetting", null);
            model.setValue("weightjson_tag", null);
        } else if (StringUtils.equals("evaluser", name)) {
            String scoreSumWay = (String) model.getValue("scoresumway");
            if (StringUtils.isEmpty(scoreSumWay) || (!StringUtils.equals(ScoreSumWayEnum.ORG_WEIGHT.getCode(), scoreSumWay))) {
                model.setValue("weightsetting", null);
                model.setValue("weightjson_tag", null);
            }
        } else if (StringUtils.equals("scoresumway", name)) {
            model.setValue("weightsetting", null);
            model.setValue("weightjson_tag", null);
        } else if (StringUtils.equals("weightsetting", name)) {
            // Uses the first change row only. When the display text is emptied, the hidden JSON is
            // cleared too, inside beginInit/endInit as an init-mode write.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                model.beginInit();
                model.setValue("weightjson_tag", null);
                model.endInit();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Routes the two clicks registered in registerListener; any other control key is ignored.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("weightsetting", key)) {
            showWeightSetting();
        } else if (StringUtils.equals("btnok", key)) {
            preSubmitEvalWith();
        }
    }

    /**
     * Acts only on a Yes answer to the "evalwithsubmit" confirmation raised in preSubmitEvalWith.
     * A null or unsuccessful result counts as failure. KDBizException messages from the checks in
     * submitEvalWith are shown as they are, while other exceptions are wrapped in a generic text
     * that carries the message.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IFormView view = this.getView();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (StringUtils.equals("evalwithsubmit", callBackId) && MessageBoxResult.Yes.equals(result)) {
            try {
                OperationResult operationResult = submitEvalWith();
                if (operationResult != null && operationResult.isSuccess()) {
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    // Messages go only to the bills that were actually saved, so evaluators whose
                    // bill failed are not notified.
                    MessageSendHelper.sendEvalWithMessage(successPkIds);
                    // The parent form receives "submit" as return data before this dialog closes.
                    view.returnDataToParent("submit");
                    view.close();
                } else {
                    view.showErrorNotification(ResManager.loadKDString("操作失败。", "EvalWithSettingFormPlugin_0", "data-rsa-formplugin"));
                    logger.error(String.format("[DATA-RSA] Evalwithsubmit failed!result:%s", JSON.toJSONString(operationResult)));
                }
            } catch (KDBizException e) {
                view.showErrorNotification(e.getMessage());
                logger.error("[DATA-RSA] Evalwithsubmit operate error!", e);
            } catch (Exception e) {
                view.showErrorNotification(String.format(ResManager.loadKDString("操作异常。错误信息:%s", "EvalWithSettingFormPlugin_1", "data-rsa-formplugin"), e.getMessage()));
                logger.error("[DATA-RSA] Evalwithsubmit operate error!", e);
            }
        }
    }

    /**
     * Accepts the weight dialog's result only if it is a non-empty JSON array in which every
     * element has a non-null evalWeight. Any other result clears both fields, so weightsetting
     * never shows filled text without usable JSON behind it. Example:
     * [{"evalUserId":7,"evalWeight":null}] is cleared. A weight of 0 passes here but is dropped
     * later in getAvailableEvalUserIdSet.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("weightsetting", actionId)) {
            String weightJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(weightJson)) {
                model.setValue("weightsetting", null);
                model.setValue("weightjson_tag", null);
                logger.error("[DATA-RSA] ClosedCallBack weightJson isEmpty!");
                return;
            }
            List<Map<String, Object>> weightMapList;
            try {
                weightMapList = JSON.parseObject(weightJson, new TypeReference<List<Map<String, Object>>>() {
                });
                if (weightMapList.isEmpty()) {
                    model.setValue("weightsetting", null);
                    model.setValue("weightjson_tag", null);
                    logger.error("[DATA-RSA] ClosedCallBack weightMapList isEmpty!");
                    return;
                }
            } catch (Exception e) {
                // A parse failure is handled like an empty list: both fields are cleared and the
                // same message is logged.
                model.setValue("weightsetting", null);
                model.setValue("weightjson_tag", null);
                logger.error("[DATA-RSA] ClosedCallBack weightMapList isEmpty!");
                return;
            }
            for (Map<String, Object> weightMap : weightMapList) {
                Object evalWeight = weightMap.get("evalWeight");
                if (evalWeight == null) {
                    model.setValue("weightsetting", null);
                    model.setValue("weightjson_tag", null);
                    return;
                }
            }
            // The localized display text marks the field as filled, while the raw JSON kept in
            // weightjson_tag is what showWeightSetting and submitEvalWith read.
            model.setValue("weightsetting", ResManager.loadKDString("已填写", "EvalWithSettingFormPlugin_2", "data-rsa-formplugin"));
            model.setValue("weightjson_tag", weightJson);
        }
    }

    /**
     * Checks that the "riskjson" custom parameter parses as a non-empty list of longs and only
     * then stores the raw string. The parsed list is discarded; submitEvalWith parses the string
     * again. On any failure nothing is stored, so a later btnok stops at the empty-risk check in
     * preSubmitEvalWith.
     */
    private void init() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String riskJson = (String) view.getFormShowParameter().getCustomParam("riskjson");
        if (StringUtils.isEmpty(riskJson)) {
            view.showErrorNotification(ResManager.loadKDString("初始化失败。", "EvalWithSettingFormPlugin_3", "data-rsa-formplugin"));
            logger.error("[DATA-RSA] EvalWithSetting init error!");
            return;
        }
        try {
            List<Long> riskIdList = JSON.parseObject(riskJson, new TypeReference<List<Long>>() {
            });
            if (riskIdList.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("初始化失败。", "EvalWithSettingFormPlugin_3", "data-rsa-formplugin"));
                logger.error("[DATA-RSA] EvalWithSetting riskIdList isEmpty!");
                return;
            }
        } catch (Exception e) {
            view.showErrorNotification(ResManager.loadKDString("初始化失败。", "EvalWithSettingFormPlugin_3", "data-rsa-formplugin"));
            logger.error("[DATA-RSA] EvalWithSetting Json parse error!", e);
            return;
        }
        model.setValue("riskjson_tag", riskJson);
    }

    /**
     * Does nothing until a summation mode is chosen. Existing weights are reopened as they are, so
     * the user edits earlier values. Otherwise a template with null weights is built: one entry
     * per resolved evaluator for PERSON_WEIGHT, or two fixed orgType entries for ORG_WEIGHT. Any
     * other mode opens the dialog with an empty weightJson.
     */
    private void showWeightSetting() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String scoreSumWay = (String) model.getValue("scoresumway");
        if (StringUtils.isEmpty(scoreSumWay)) {
            return;
        }
        String weightJson = (String) model.getValue("weightjson_tag");
        if (StringUtils.isEmpty(weightJson)) {
            if (StringUtils.equals(ScoreSumWayEnum.PERSON_WEIGHT.getCode(), scoreSumWay)) {
                DynamicObjectCollection evalUserGroupDyCol = (DynamicObjectCollection) model.getValue("evalusergroup");
                DynamicObjectCollection evalUserDyCol = (DynamicObjectCollection) model.getValue("evaluser");
                // The first check catches no selection at all. The second catches selected groups
                // whose members resolve to no users.
                if (evalUserGroupDyCol.isEmpty() && evalUserDyCol.isEmpty()) {
                    view.showErrorNotification(ResManager.loadKDString("请输入评估用户组或评估人。", "EvalWithSettingFormPlugin_4", "data-rsa-formplugin"));
                    return;
                }
                Set<Long> userIdSet = getEvalUserIdSet();
                if (userIdSet.isEmpty()) {
                    view.showErrorNotification(ResManager.loadKDString("已选的评估用户组中找不到可用的人员，请重新选择。", "EvalWithSettingFormPlugin_18", "data-rsa-formplugin"));
                    return;
                }
                // Example: evaluators {7, 9} give
                // [{"evalUserId":7,"evalWeight":null},{"evalUserId":9,"evalWeight":null}]; the
                // order follows the HashSet and is not fixed.
                List<Map<String, Object>> weightMapList = userIdSet.stream()
                        .map(id -> {
                            Map<String, Object> weightMap = new HashMap<>(4);
                            weightMap.put("evalUserId", id);
                            weightMap.put("evalWeight", null);
                            return weightMap;
                        })
                        .collect(Collectors.toList());
                weightJson = JSON.toJSONString(weightMapList);
            }
            if (StringUtils.equals(ScoreSumWayEnum.ORG_WEIGHT.getCode(), scoreSumWay)) {
                // The two entries carry orgType "1" and "2". Their evalWeight must be filled in
                // the dialog, or closedCallBack rejects the result.
                List<Map<String, Object>> weightMapList = new ArrayList<>();
                Map<String, Object> dutyMap = new HashMap<>(4);
                dutyMap.put("orgType", "1");
                dutyMap.put("evalWeight", null);
                weightMapList.add(dutyMap);
                Map<String, Object> unDutyMap = new HashMap<>(4);
                unDutyMap.put("orgType", "2");
                unDutyMap.put("evalWeight", null);
                weightMapList.add(unDutyMap);
                weightJson = JSON.toJSONString(weightMapList);
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rsa_weightsetting");
        showParameter.setCaption(ResManager.loadKDString("权重设置", "EvalWithSettingFormPlugin_5", "data-rsa-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "weightsetting" is the one closedCallBack matches when the dialog returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, "weightsetting"));
        showParameter.setCustomParam("weightJson", weightJson);
        showParameter.setCustomParam("scoresumway", scoreSumWay);
        view.showForm(showParameter);
    }

    /**
     * Validates before asking. Risks must be present, the evaluators must resolve to users, and
     * the effective evaluator set must not be empty. Its size is shown as the number of bills that
     * will be created. submitEvalWith works out the set again from the same model fields, so the
     * count matches as long as the form does not change in between.
     */
    private void preSubmitEvalWith() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String riskJson = (String) model.getValue("riskjson_tag");
        if (StringUtils.isEmpty(riskJson)) {
            view.showErrorNotification(ResManager.loadKDString("风险数据为空。", "EvalWithSettingFormPlugin_7", "data-rsa-formplugin"));
            return;
        }
        Set<Long> userIdSet = getEvalUserIdSet();
        if (userIdSet.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("已选的评估用户组中找不到可用的人员，请重新选择。", "EvalWithSettingFormPlugin_18", "data-rsa-formplugin"));
            return;
        }
        Set<Long> availableEvalUserIdSet = getAvailableEvalUserIdSet();
        // Under PERSON_WEIGHT this set is empty when no weights are stored or all of them are
        // zero; it is also empty when no mode is chosen.
        if (availableEvalUserIdSet.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("权重设置有误，请重新设置。", "EvalWithSettingFormPlugin_19", "data-rsa-formplugin"));
            return;
        }
        String message = String.format(ResManager.loadKDString("系统将生成%s张风险评估单，请确认单据数量是否正确，确认正确后，将自动发送消息通知评估人。", "EvalWithSettingFormPlugin_8", "data-rsa-formplugin"), availableEvalUserIdSet.size());
        view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("evalwithsubmit", this));
    }

    /**
     * Builds and saves the bills. Every failed check throws KDBizException, which confirmCallBack
     * shows to the user. The order is: the code rules exist, the evaluation number is new,
     * evaluators are present, the risk JSON parses, no risk is in an unfinished evaluation, and
     * every risk still loads. Only after all of these are bills created.
     */
    private OperationResult submitEvalWith() {
        IDataModel model = this.getModel();
        Set<Long> availableEvalUserIdSet = getAvailableEvalUserIdSet();
        // Each evaluator's main organization becomes the bill's dutyorg; evaluators missing from
        // this map fall back to the root organization.
        Map<Long, Long> mainOrgMap = UserHelper.getUserMainOrgMap(availableEvalUserIdSet);
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        Long ackUserId = (Long) model.getValue("ackuser_id");
        String scoreSumWay = (String) model.getValue("scoresumway");
        String weightJson = (String) model.getValue("weightjson_tag");
        String riskJson = (String) model.getValue("riskjson_tag");
        boolean noEvalBillCodeRule = true;
        boolean noAckBillCodeRule = true;
        boolean noEvalNoCodeRule = true;
        CodeRuleServiceHelper codeRuleServiceHelper = new CodeRuleServiceHelper();
        List<CodeRuleInfo> allCodeRuleByEntity = codeRuleServiceHelper.getAllCodeRuleByEntity("rsa_evalwith");
        // Rules for rsa_evalwith are matched by name against the ResManager-loaded strings, so a
        // rule counts as found only when its name equals that text exactly.
        for (CodeRuleInfo codeRuleInfo : allCodeRuleByEntity) {
            if (ResManager.loadKDString("风险评估单", "EvalWithSettingFormPlugin_23", "data-rsa-formplugin").equals(codeRuleInfo.getName())) {
                noEvalBillCodeRule = false;
            }
            if (ResManager.loadKDString("评估结果确认单", "EvalWithSettingFormPlugin_24", "data-rsa-formplugin").equals(codeRuleInfo.getName())) {
                noAckBillCodeRule = false;
            }
            if (ResManager.loadKDString("协同评估号", "EvalWithSettingFormPlugin_20", "data-rsa-formplugin").equals(codeRuleInfo.getName())) {
                noEvalNoCodeRule = false;
            }
        }
        if (noEvalBillCodeRule) {
            logger.error("[DATA-RSA] SubmitEvalWith EvalBillCodeRule does not exist!");
            throw new KDBizException(ResManager.loadKDString("找不到风险评估单的可用的编号规则，请检查编号规则配置情况。", "EvalWithSettingFormPlugin_25", "data-rsa-formplugin"));
        }
        if (noAckBillCodeRule) {
            logger.error("[DATA-RSA] SubmitEvalWith AckBillCodeRule does not exist!");
            throw new KDBizException(ResManager.loadKDString("找不到风险评估确认单的可用的编号规则，请检查编号规则配置情况。", "EvalWithSettingFormPlugin_26", "data-rsa-formplugin"));
        }
        if (noEvalNoCodeRule) {
            logger.error("[DATA-RSA] SubmitEvalWith EvalNoCodeRule does not exist!");
            throw new KDBizException(ResManager.loadKDString("找不到评估号的可用的编号规则，请检查编号规则配置情况。", "EvalWithSettingFormPlugin_27", "data-rsa-formplugin"));
        }
        DynamicObject codeDy = BusinessDataServiceHelper.newDynamicObject("rsa_evalwith");
        // A single evaluation number is generated and shared by every bill in this batch, which
        // links them as one joint evaluation. It must not already appear on any rsa_evalwith
        // record.
        String evalNo = CodeRuleHelper.generateNumber("rsa_evalwith", codeDy, null, null);
        if (StringUtils.isEmpty(evalNo)) {
            logger.error("[DATA-RSA] SubmitEvalWith EvalNo isEmpty!");
            throw new KDBizException(ResManager.loadKDString("评估号生成失败，对应的编号规则不存在或被禁用。", "EvalWithSettingFormPlugin_21", "data-rsa-formplugin"));
        }
        QFilter evalNoFilter = new QFilter("evalno", "=", evalNo);
        boolean exists = QueryServiceHelper.exists("rsa_evalwith", new QFilter[]{evalNoFilter});
        if (exists) {
            logger.error("[DATA-RSA] SubmitEvalWith EvalNo exists!");
            throw new KDBizException(ResManager.loadKDString("评估号已存在，请重新触发生成。", "EvalWithSettingFormPlugin_10", "data-rsa-formplugin"));
        }
        // The effective evaluator set is checked again here because it is recomputed from the
        // model after the confirmation.
        if (availableEvalUserIdSet.isEmpty()) {
            logger.error("[DATA-RSA] SubmitEvalWith availableEvalUserIdSet isEmpty!");
            throw new KDBizException(ResManager.loadKDString("可用评估人员为空", "EvalWithSettingFormPlugin_22", "data-rsa-formplugin"));
        }
        List<Long> riskIdList;
        try {
            riskIdList = JSON.parseObject(riskJson, new TypeReference<List<Long>>() {
            });
        } catch (Exception e) {
            logger.error("[DATA-RSA] SubmitEvalWith Json parse error!", e);
            throw new KDBizException(ResManager.loadKDString("解析风险编号集合失败，请查看对应json数据。", "EvalWithSettingFormPlugin_11", "data-rsa-formplugin"));
        }
        if (riskIdList == null || riskIdList.isEmpty()) {
            logger.error("[DATA-RSA] SubmitEvalWith riskIdList isEmpty!");
            throw new KDBizException(ResManager.loadKDString("风险编号集合数据不存在，请查看对应json数据。", "EvalWithSettingFormPlugin_28", "data-rsa-formplugin"));
        }
        // RiskHelper.checkDoingEval returns a non-empty list when any of the risks is still under
        // an evaluation that has not finished; any such entry aborts the whole batch.
        List<Map<String, String>> riskMapList = RiskHelper.checkDoingEval(riskIdList);
        if (!riskMapList.isEmpty()) {
            logger.error("[DATA-RSA] SubmitEvalWith checkDoingEval error!");
            throw new KDBizException(ResManager.loadKDString("所选的风险还有未完成的风险评估流程。", "EvalWithSettingFormPlugin_12", "data-rsa-formplugin"));
        }
        QFilter idFilter = new QFilter("id", "in", riskIdList);
        Map<Object, DynamicObject> riskDyMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", new QFilter[]{idFilter});
        // Fewer loaded records than requested ids means some risks no longer load. Example: 3 ids
        // but 2 loaded records abort with the deleted-data message.
        if (riskDyMap.isEmpty() || riskDyMap.size() != riskIdList.size()) {
            logger.error("[DATA-RSA] SubmitEvalWith riskIdList data isEmpty!");
            throw new KDBizException(ResManager.loadKDString("所选的风险存在数据被删除的情况，请重新选择。", "EvalWithSettingFormPlugin_29", "data-rsa-formplugin"));
        }
        // The bill type is looked up by its fixed number and set on every bill; the lookup result
        // is not checked for null.
        QFilter numberFilter = new QFilter("number", "=", "rsa_riskeval_BT_S");
        DynamicObject billTypeDy = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id,number", new QFilter[]{numberFilter});
        List<DynamicObject> riskEvalDyList = new ArrayList<>(availableEvalUserIdSet.size());
        List<DynamicObject> riskDys = new ArrayList<>(riskDyMap.values());
        // One bill per effective evaluator. Each bill gets one entry per risk, in the order of
        // riskDyMap.values(), with seq starting at 1 and all three scores starting at 0. Example:
        // 2 evaluators and 3 risks give 2 bills of 3 entries each.
        for (Long availableEvalUserId : availableEvalUserIdSet) {
            Long dutyOrgId = mainOrgMap.getOrDefault(availableEvalUserId, rootOrgId);
            DynamicObject riskEvalDy = BusinessDataServiceHelper.newDynamicObject("rsa_evalwith");
            DynamicObjectCollection entryEntityDyCol = riskEvalDy.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < riskDys.size(); i++) {
                DynamicObject riskDy = riskDys.get(i);
                DynamicObject entryDynamicObject = new DynamicObject(entryEntityDyCol.getDynamicObjectType());
                entryDynamicObject.set("seq", i + 1);
                entryDynamicObject.set("e_risk", riskDy.get("id"));
                entryDynamicObject.set("e_riskname", riskDy.get("name"));
                entryDynamicObject.set("e_riskdesc", riskDy.get("riskdesc"));
                entryDynamicObject.set("e_dutyorg", riskDy.get("dutyorg"));
                entryDynamicObject.set("e_occscore", 0);
                entryDynamicObject.set("e_resultscore", 0);
                entryDynamicObject.set("e_score", 0);
                entryEntityDyCol.add(entryDynamicObject);
            }
            // All bills share the acknowledging user, summation mode and weight JSON from the
            // form; only evaluuser and dutyorg differ between bills.
            riskEvalDy.set("billstatus", "A");
            riskEvalDy.set("billtype", billTypeDy);
            riskEvalDy.set("dutyorg", dutyOrgId);
            riskEvalDy.set("evalno", evalNo);
            riskEvalDy.set("evaluser", availableEvalUserId);
            riskEvalDy.set("ackuser", ackUserId);
            riskEvalDy.set("scoresumway", scoreSumWay);
            riskEvalDy.set("weightjson_tag", weightJson);
            riskEvalDy.set("entryentity", entryEntityDyCol);
            riskEvalDyList.add(riskEvalDy);
        }
        // All bills are saved in one saveOperate call. confirmCallBack uses the success pk ids of
        // the returned result to send messages.
        return SaveServiceHelper.saveOperate("rsa_evalwith", riskEvalDyList.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /**
     * Returns the union of the members of the chosen user groups and the directly chosen users;
     * the HashSet removes overlap. Example: group members {1, 2} plus users {2, 3} give {1, 2, 3}.
     * Both multi-select fields are read through "fbasedataid_id".
     */
    private Set<Long> getEvalUserIdSet() {
        Set<Long> idSet = new HashSet<>();
        DynamicObjectCollection evalUserGroupDyCol = (DynamicObjectCollection) this.getModel().getValue("evalusergroup");
        DynamicObjectCollection evalUserDyCol = (DynamicObjectCollection) this.getModel().getValue("evaluser");
        if (!evalUserGroupDyCol.isEmpty()) {
            List<Long> evalUserGroupIdList = evalUserGroupDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            Set<Long> userIdSet = UserGroupHelper.getUsersIdByUsrGrpIds(evalUserGroupIdList);
            idSet.addAll(userIdSet);
        }
        if (!evalUserDyCol.isEmpty()) {
            Set<Long> userIdSet = evalUserDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            idSet.addAll(userIdSet);
        }
        return idSet;
    }

    /**
     * For PERSON_WEIGHT the result comes from the stored weight JSON, not from the current
     * selection. It keeps entries whose evalWeight is non-zero after intValue, so 0.5 becomes 0
     * and is dropped. An entry without evalUserId becomes 0L. Example:
     * [{"evalUserId":7,"evalWeight":60},{"evalUserId":9,"evalWeight":0}] gives {7}. Every other
     * mode returns all resolved evaluators. A missing mode, no evaluators, or missing, empty or
     * unparsable JSON gives an empty set.
     */
    private Set<Long> getAvailableEvalUserIdSet() {
        IDataModel model = this.getModel();
        Set<Long> evalUserIdSet = getEvalUserIdSet();
        // This check needs the current selection to be non-empty even under PERSON_WEIGHT, where
        // the ids themselves are taken from the JSON.
        if (evalUserIdSet.isEmpty()) {
            return new HashSet<>();
        }
        String scoreSumWay = (String) model.getValue("scoresumway");
        if (StringUtils.isEmpty(scoreSumWay)) {
            return new HashSet<>();
        }
        if (StringUtils.equals(ScoreSumWayEnum.PERSON_WEIGHT.getCode(), scoreSumWay)) {
            String weightJson = (String) model.getValue("weightjson_tag");
            if (StringUtils.isEmpty(weightJson)) {
                return new HashSet<>();
            }
            List<Map<String, Object>> weightMapList;
            try {
                weightMapList = JSON.parseObject(weightJson, new TypeReference<List<Map<String, Object>>>() {
                });
                if (weightMapList.isEmpty()) {
                    logger.error("[DATA-RSA] EvalWithSetting weightMapList isEmpty!");
                    return new HashSet<>();
                }
            } catch (Exception e) {
                logger.error("[DATA-RSA] EvalWithSetting Json parse error!", e);
                return new HashSet<>();
            }
            return weightMapList.stream()
                    .filter(map -> {
                        int evalWeight = 0;
                        Object evalWeightObj = map.get("evalWeight");
                        if (evalWeightObj != null && StringUtils.isNotEmpty(evalWeightObj.toString())) {
                            evalWeight = ((Number) map.get("evalWeight")).intValue();
                        }
                        return evalWeight != 0;
                    }).map(map -> {
                        long evalUserId = 0L;
                        Object evalUserIdObj = map.get("evalUserId");
                        if (evalUserIdObj != null && StringUtils.isNotEmpty(evalUserIdObj.toString())) {
                            evalUserId = ((Number) map.get("evalUserId")).longValue();
                        }
                        return evalUserId;
                    }).collect(Collectors.toSet());
        }
        return evalUserIdSet;
    }

}
