/*
 * Drives the edit form of a risk evaluation bill: it guards the submit and revoke operations, lets
 * the user reassign the evaluating organization through a modal organization list, and keeps each
 * risk entry row's descriptions, score and level in step with the scores typed into it. Submitting
 * can take two passes. If no entry's duty organization matches the header organization, a Yes/No
 * confirm appears, and the page cache key "submitcommitted" carries the answer into the re-invoked
 * operation. An edit to either entry score first resolves that score's band, then recomputes the
 * product score and level only when both bands resolve.
 */
package kd.data.rsa.formplugin.risksetting;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.enums.ScoreSumWayEnum;
import kd.data.rsa.helper.OccurPossibilityHelper;
import kd.data.rsa.helper.OrgHelper;
import kd.data.rsa.helper.ResultEffectHelper;
import kd.data.rsa.helper.RiskLevelEvalCriteriaHelper;

public class RiskEvalEdit extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(RiskEvalEdit.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after each data bind, so the callback field visibility and the score column tips
        // are applied again whenever the bill is bound, including after the refreshes invoked
        // below.
        initControlAttr();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        // The operation key comes from the FormOperate source, and every branch below stops the
        // operation by cancelling the args rather than by throwing.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("submitevalresult", operateKey)) {
            // 分数汇总方式是否有值，没有值提示
            String scoreSumWay = (String) model.getValue("scoresumway");
            // Cancelling here comes before both the org-weight check and the save, so nothing is
            // written while the summary way is unset.
            if (StringUtils.isEmpty(scoreSumWay)) {
                view.showErrorNotification(ResManager.loadKDString("分数汇总方式设置为空，请检查单据设置。", "RiskEvalEdit_7", "data-rsa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 分数汇总方式为部门权重：判断风险列表分录责任部门中是否有与评估部门相同的部门，如果没有，提示
            if (StringUtils.equals(ScoreSumWayEnum.ORG_WEIGHT.getCode(), scoreSumWay)) {
                // The flag is read and removed together on every org-weight submit, so a Yes in
                // confirmCallBack lets exactly one following submit skip the check, and any later
                // submit asks again.
                String submitCommitted = pageCache.get("submitcommitted");
                pageCache.remove("submitcommitted");
                if (submitCommitted == null) {
                    // The check runs only when no flag was present; a false result shows the
                    // confirm with callback id submitevalresult and cancels this pass, leaving the
                    // re-invoke to confirmCallBack.
                    boolean entryFlag = this.validateEntry();
                    if (!entryFlag) {
                        view.showConfirm(ResManager.loadKDString("评估的风险中，没有责任部门与评估部门相同的风险，请确认是否继续提交评估结果。", "RiskEvalEdit_6", "data-rsa-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("submitevalresult", this));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // Unsaved edits are saved first under the rsa_evalwith entity with the
            // ignoreValidation variable set to "true", so the submit works on stored data; a
            // failed save shows its message and cancels the submit, while an unchanged bill skips
            // the save.
            boolean dataChanged = model.getDataChanged();
            DynamicObject dataDy = model.getDataEntity();
            if (dataChanged) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
                OperationResult operationResult = SaveServiceHelper.saveOperate("rsa_evalwith", new DynamicObject[] {dataDy}, operateOption);
                if (!operationResult.isSuccess()) {
                    view.showErrorNotification(operationResult.getMessage());
                    args.setCancel(true);
                }
            }

        } else if (StringUtils.equals("revokevalresult", operateKey)) {
            // 撤销评估结果：判断评估编号在评估确认单中是否已经存在，如果存在，提示，不允许操作
            String evalNo = (String) model.getValue("evalno");
            // Looks for an rsa_evalwith record with the same evalno whose bill type number is
            // rsa_evalack_BT_S, loading only its id through the cache; any match blocks the
            // revoke.
            QFilter evalNoFilter = new QFilter("evalno", "=", evalNo);
            QFilter billTypeFilter = new QFilter("billtype.number", "=", "rsa_evalack_BT_S");
            DynamicObject evalAck =
                BusinessDataServiceHelper.loadSingleFromCache("rsa_evalwith", "id", new QFilter[] {evalNoFilter, billTypeFilter});
            if (evalAck != null) {
                view.showErrorNotification(ResManager.loadKDString("已生成风险评估确认单，无法撤回评估结果。", "RiskEvalEdit_8", "data-rsa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Both operations refresh only on success, so a failed submit or revoke leaves the form as
        // it is, unsaved edits included.
        if (StringUtils.equals("submitevalresult", operateKey) || StringUtils.equals("revokevalresult", operateKey)) {
            if (operationResult.isSuccess()) {
                view.invokeOperation("refresh");
            }
        } else if (StringUtils.equals("changeorg", operateKey)) {
            // 可选的业务单元限定为有权限的下属组织
            List<Long> orgIds = OrgHelper.getPermSubOrgList("rsa_evalwith", "3K91QVPAR3AZ");
            QFilter idFilter = new QFilter("id", "in", orgIds);
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_orgtreelistf7");
            lsp.setBillFormId("bos_org");
            lsp.setCaption(ResManager.loadKDString("业务单元", "RiskEvalEdit_4", "data-rsa-formplugin", new Object[0]));
            lsp.setShowTitle(false);
            lsp.setLookUp(true);
            lsp.setMultiSelect(false);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            ListFilterParameter lfp = lsp.getListFilterParameter();
            lfp.setFilter(idFilter);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("580px");
            styleCss.setWidth("960px");
            lsp.getOpenStyle().setInlineStyleCss(styleCss);
            // This id must match the actionId tested in closedCallBack, or the chosen organization
            // is ignored.
            lsp.setCloseCallBack(new CloseCallBack(this, "changeorg"));
            lsp.setHasRight(true);
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IDataModel model = this.getModel();
        if ("changeorg".equals(closedCallBackEvent.getActionId())) {
            // Return data that is not a ListSelectedRowCollection, such as null, and an empty
            // selection both change nothing.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                try {
                    ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) returnData;
                    if (!selectedRow.isEmpty()) {
                        // Only the first row is read, which with multi-select off is the single
                        // pick.
                        Object keyValue = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                        model.setValue("dutyorg", keyValue);
                        // The new organization is written to both the form model and the stored
                        // record, loaded fresh by the form's id and saved directly, so it persists
                        // without the user saving the bill; the refresh then reloads the form.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(model.getValue("id"), "rsa_evalwith");
                        dynamicObject.set("dutyorg", keyValue);
                        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                        this.getView().showSuccessNotification(ResManager.loadKDString("变更评估部门成功。", "RiskEvalEdit_5", "data-rsa-formplugin", new Object[0]));
                        this.getView().invokeOperation("refresh");
                    }
                } catch (Exception e) {
                    // Any failure, including a failed load or save, is rethrown as a
                    // KDBizException built from the original message alone.
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (StringUtils.equals("submitevalresult", callBackId)) {
            // Only Yes re-invokes the submit; No leaves the first pass cancelled with no flag set,
            // so the next submit shows the confirm again.
            if (MessageBoxResult.Yes.equals(result)) {
                // The flag is set before the operation is re-invoked so that beforeDoOperation
                // skips the confirm once.
                pageCache.put("submitcommitted", "1");
                view.invokeOperation("submitevalresult");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        // Both branches act on the row the change event names, selected in the grid or not.
        if (StringUtils.equals("e_occscore", propertyName)) { // 发生可能性评估分数
            // The row index comes from the first entry of the change set. The band updater runs
            // before the score and level step so it can clear fields before the combined step
            // checks both bands.
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            int selectRowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject rowDataDy = entryEntity.get(selectRowIndex);
            this.updateEntryOccData(selectRowIndex, rowDataDy);
            this.updateEntryScoreAndLevel(selectRowIndex, rowDataDy);
        } else if (StringUtils.equals("e_resultscore", propertyName)) { // 后果影响程度评估分数
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            int selectRowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject rowDataDy = entryEntity.get(selectRowIndex);
            this.updateEntryResData(selectRowIndex, rowDataDy);
            this.updateEntryScoreAndLevel(selectRowIndex, rowDataDy);
        }
    }

    /**
     * 描述：初始化控件信息。
     */
    private void initControlAttr() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // 回调信息为空时不可见
        Object callBackInfo = model.getValue("callbackinfo");
        if (callBackInfo == null || " ".equals(callBackInfo.toString()) || "".equals(callBackInfo.toString())) {
            view.setVisible(Boolean.FALSE, new String[] {"callbackinfo"});
        }
        // 设置评估分录控件的提示语。选择“发生可能性”与“后果影响程度”的峰值。
        {
            // A tip is set only when the helper returns exactly two bounds, e.g. {0, 5} gives "(0,
            // 5]", open below and closed above; any other length leaves the column without a tip.
            int[] occPeakRange = OccurPossibilityHelper.getPeakRange();
            if (occPeakRange.length == 2) {
                String emptyTips = String.format("(%s, %s]", occPeakRange[0], occPeakRange[1]);
                clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[] {"e_occscore", "emptytip", emptyTips});
            }
        }
        {
            int[] resPeakRange = ResultEffectHelper.getPeakRange();
            if (resPeakRange.length == 2) {
                String emptyTips = String.format("(%s, %s]", resPeakRange[0], resPeakRange[1]);
                clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[] {"e_resultscore", "emptytip", emptyTips});
            }
        }
    }

    /**
     * 描述：验证分录中是否存在责任部门与评估部门相同的风险。
     */
    private boolean validateEntry() {
        IDataModel model = this.getModel();
        // The header organization is read as a Long id from dutyorg_id and compared against the
        // set built below.
        Long dutyOrgId = (Long) model.getValue("dutyorg_id");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Rows with no duty organization map to 0L, so the set holds no null. Example: header 100
        // with rows 100, 200 and none gives {100, 200, 0} and true; rows 200 and none alone give
        // false, and the submit asks for confirmation.
        Set<Long> eDutyOrgIdSet = entryEntity.stream().map(dy -> {
            DynamicObject eDutyOrgDy = dy.getDynamicObject("e_dutyorg");
            return eDutyOrgDy == null ? 0L : eDutyOrgDy.getLong("id");
        }).collect(Collectors.toSet());
        return eDutyOrgIdSet.contains(dutyOrgId);
    }

    /**
     * 描述：更新发生可能性对应的字段值。
     */
    private void updateEntryOccData(int rowIndex, DynamicObject rowDataDy) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BigDecimal occScore = rowDataDy.getBigDecimal("e_occscore");
        // A null band means the score falls in no band; the score, its description and the row's
        // product score, level and level description are then all cleared so no stale result
        // remains.
        DynamicObject occDy = OccurPossibilityHelper.getSingle(occScore);
        if (occDy == null) {
            model.setValue("e_occscore", null, rowIndex);
            model.setValue("e_occdesc", null, rowIndex);
            model.setValue("e_score", null, rowIndex);
            model.setValue("e_level", null, rowIndex);
            model.setValue("e_leveldesc", null, rowIndex);
            // A zero-length range gets the message without bounds; otherwise the first two values
            // fill %1$s and %2$s, e.g. 0 and 5 read "(0,5]".
            int[] peakRange = OccurPossibilityHelper.getPeakRange();
            if (peakRange.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("输入的数值不在发生可能性的评估分数范围内，请重新输入。", "RiskEvalEdit_0", "data-rsa-formplugin", new Object[0]));
            } else {
                view.showErrorNotification(String.format(
                    ResManager.loadKDString("输入的数值不在发生可能性的评估分数范围(%1$s,%2$s]内，请重新输入。", "RiskEvalEdit_1", "data-rsa-formplugin", new Object[0]), peakRange[0],
                    peakRange[1]));
            }
        } else {
            // Only the description is set here; the product score and level are left to
            // updateEntryScoreAndLevel.
            model.setValue("e_occdesc", occDy.getString("name"), rowIndex);
        }
    }

    /**
     * 描述：更新后果影响程度对应的字段值。
     */
    private void updateEntryResData(int rowIndex, DynamicObject rowDataDy) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BigDecimal resultScore = rowDataDy.getBigDecimal("e_resultscore");
        // Mirrors updateEntryOccData for the consequence score, using ResultEffectHelper and the
        // e_resultscore and e_resultdesc fields.
        DynamicObject resDy = ResultEffectHelper.getSingle(resultScore);
        if (resDy == null) {
            model.setValue("e_resultscore", null, rowIndex);
            model.setValue("e_resultdesc", null, rowIndex);
            model.setValue("e_score", null, rowIndex);
            model.setValue("e_level", null, rowIndex);
            model.setValue("e_leveldesc", null, rowIndex);
            int[] peakRange = ResultEffectHelper.getPeakRange();
            if (peakRange.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("输入的数值不在后果影响程度的评估分数范围内，请重新输入。", "RiskEvalEdit_2", "data-rsa-formplugin", new Object[0]));
            } else {
                view.showErrorNotification(String.format(
                    ResManager.loadKDString("输入的数值不在后果影响程度的评估分数范围(%1$s,%2$s]内，请重新输入。", "RiskEvalEdit_3", "data-rsa-formplugin", new Object[0]), peakRange[0],
                    peakRange[1]));
            }
        } else {
            model.setValue("e_resultdesc", resDy.getString("name"), rowIndex);
        }
    }

    /**
     * 描述：更新评估分数和风险等级。
     *
     * 发生可能性与后果影响程度均有效时，计算评估分数，并按风险等级评估标准带出风险等级。
     */
    private void updateEntryScoreAndLevel(int rowIndex, DynamicObject rowDataDy) {
        IDataModel model = this.getModel();
        BigDecimal resultScore = rowDataDy.getBigDecimal("e_resultscore"); // 后果影响结果值
        // Both bands are resolved again from the row's current values, so while the other score is
        // blank or out of range this step changes nothing and leaves whatever the band step
        // cleared.
        DynamicObject resDy = ResultEffectHelper.getSingle(resultScore);
        if (resDy == null) {
            return;
        }
        BigDecimal occScore = rowDataDy.getBigDecimal("e_occscore"); // 发生可能性值
        DynamicObject occDy = OccurPossibilityHelper.getSingle(occScore);
        if (occDy == null) {
            return;
        }
        // Example: occurrence 3 and consequence 4 store 12.
        model.setValue("e_score", occScore.multiply(resultScore), rowIndex); // 评估结果 = 发生可能性值 * 后果影响结果值
        // The level is looked up by the two band record ids, not by the product, so 3 and 4 fall
        // under the same level as 2 and 5 in the same bands even though their products differ (12
        // and 10). With no criteria record or no risklevelid, the level and its description are
        // cleared while e_score keeps the product.
        DynamicObject riskLevelEvaDy = RiskLevelEvalCriteriaHelper.getSingle(occDy.getLong("id"), resDy.getLong("id"));
        if (riskLevelEvaDy == null || riskLevelEvaDy.get("risklevelid") == null) {
            model.setValue("e_level", null, rowIndex);
            model.setValue("e_leveldesc", null, rowIndex);
        } else {
            model.setValue("e_level", riskLevelEvaDy.getLong("risklevelid.id"), rowIndex);
            model.setValue("e_leveldesc", riskLevelEvaDy.getString("risklevelid.name"), rowIndex);
        }
    }
}
