/*
 * Drives a risk bill form whose analysis entry holds one row per a_name value ("0", and "1" once
 * the bill is in status C). On creation the duty org and group come from custom show parameters.
 * On each bind it sets score-range hints, computes lock flags from bill status and permission
 * checks, then makes sure the needed analysis rows exist. Editing an occurrence or result score
 * looks up its description, multiplies the two scores and maps the pair to a risk level. Saving
 * copies one row's score and level to the header in beforeDoOperation, and afterDoOperation either
 * restores them through the two fields below or writes an analysis log and refreshes.
 */
package kd.data.rsa.formplugin.risksetting;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.helper.OccurPossibilityHelper;
import kd.data.rsa.helper.OrgHelper;
import kd.data.rsa.helper.ResultEffectHelper;
import kd.data.rsa.helper.RiskAnalysisLogHelper;
import kd.data.rsa.helper.RiskHelper;
import kd.data.rsa.helper.RiskLevelEvalCriteriaHelper;

/**
 * Registers itself in registerListener as the F7 listener for three base-data fields and as the
 * hyperlink listener of the analysis entry grid, so beforeF7Select and hyperLinkClick each tell
 * their sources apart by key.
 */
public class RiskEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener  {

    private static final Log logger = LogFactory.getLog(RiskEdit.class);

    /** 保存前表头的风险评分与风险等级, 保存失败时还原 */
    private Object riskScoreBeforeSave;
    private Object riskLevelBeforeSave;

    //新增时按传入参数初始化责任部门和分组, 只执行一次

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The marker is kept in the page cache under "status"; any non-null value skips
        // initBasicData, so later new-data events on the same page keep what the user has set.
        IPageCache pageCache = this.getView().getPageCache();
        String status = pageCache.get("status");
        if (status == null) {
            this.initBasicData();
            pageCache.put("status", "inited");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //先初始化控件属性与锁定, 再初始化分录数据
        this.initControlAttr();
        this.initControlLock();

        this.initAnaEntryData();
        this.initCalEntryData();
    }

    /**
     * The three base-data fields share one F7 handler, and only the analysis grid's hyperlinks
     * reach hyperLinkClick.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册F7选择及分录超链接点击事件
        BasedataEdit dutyOrgBaseData = this.getControl("dutyorg");
        dutyOrgBaseData.addBeforeF7SelectListener(this);

        BasedataEdit riskItemBaseData = this.getControl("riskitem");
        riskItemBaseData.addBeforeF7SelectListener(this);

        BasedataEdit execOrgBaseData = this.getControl("c_execorg");
        execOrgBaseData.addBeforeF7SelectListener(this);

        EntryGrid anaEntryGrid = this.getControl("anaentryentity");
        anaEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String fieldName = event.getFieldName();

        // Only the evaluation bill number column opens a form; clicks on other hyperlink columns
        // do nothing.
        if (StringUtils.equals("a_evalbillno", fieldName)) {
            int rowIndex = event.getRowIndex();
            String evalBillNo = (String) model.getValue("a_evalbillno", rowIndex);
            //只看评估确认单, 查找本单号
            QFilter evalBillNoFilter = new QFilter("evalno", "=", evalBillNo);
            QFilter ackBillTypeFilter = new QFilter("billtype.number", "=", "rsa_evalack_BT_S");

            // Both filters must match, and queryOne yields null when no evaluation bill with this
            // number and bill type exists, which the branch below reports.
            DynamicObject evalWithDy = QueryServiceHelper.queryOne("rsa_evalwith", "id", new QFilter[]{evalBillNoFilter, ackBillTypeFilter});
            if (evalWithDy == null) {
                view.showErrorNotification(String.format(ResManager.loadKDString("该评估结果确认单[%s]已被删除或不存在!", "RiskEdit_5", "data-rsa-formplugin", new Object[0]), evalBillNo));
                return;
            }
            // The layout form rsa_evalack_layout is opened on the found id, while permission is
            // checked against the rsa_evalwith entity.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(evalWithDy.getLong("id"));
            billShowParameter.setFormId("rsa_evalack_layout");
            billShowParameter.setPermissionEntityId("rsa_evalwith");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(billShowParameter);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propertyName =  e.getProperty().getName();

        if (StringUtils.equals("dutyorg", propertyName)) {
            // The risk item F7 is filtered by the duty org in beforeF7Select, so an item picked
            // under the old org is cleared when the org changes.
            model.setValue("riskitem", null);
        } else if (StringUtils.equals("a_occscore", propertyName) ) {
            //发生可能性-评估分数-变更
            DynamicObjectCollection anaEntryEntity = model.getEntryEntity("anaentryentity");
            // The edited row is the one the change event names, selected in the grid or not.
            int selectRowIndex = e.getChangeSet()[0].getRowIndex();
            // Only the first entry of the change set is used, so a change that spans several rows
            // updates only that one row.
            DynamicObject rowDataDy = anaEntryEntity.get(selectRowIndex);

            // The occurrence lookup runs first and may clear the row; updateAnaEntryOtherData then
            // recomputes the score and level only if both scores still map to a band.
            this.updateAnaEntryOccData(selectRowIndex, rowDataDy);
            this.updateAnaEntryOtherData(selectRowIndex, rowDataDy);
        } else if (StringUtils.equals("a_resultscore", propertyName)) {
            //后果影响程度-评估分数-变更
            DynamicObjectCollection anaEntryEntity = model.getEntryEntity("anaentryentity");
            int selectRowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject rowDataDy = anaEntryEntity.get(selectRowIndex);

            // Same sequence as the occurrence branch, with the result-effect lookup validating
            // first.
            this.updateAnaEntryResData(selectRowIndex, rowDataDy);
            this.updateAnaEntryOtherData(selectRowIndex, rowDataDy);
        }
    }

    /**
     * Save fills the header from the analysis entry; submit is blocked while the bill is unsaved
     * or has pending edits.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (StringUtils.equals("save", operateKey)) {
            // riskscore and risklevel on the header are copied from the analysis entry before
            // saving. If the save fails, afterDoOperation restores the values they had before.
            this.riskScoreBeforeSave = model.getValue("riskscore");
            this.riskLevelBeforeSave = model.getValue("risklevel");
            // Which analysis row is copied depends on bill status; see updateRiskScoreAndLevel.
            this.updateRiskScoreAndLevel();
        } else if (StringUtils.equals("checkin", operateKey)) {
            //提交时, 校验单据是否保存, 未保存则禁止提交
            Long pkId = (Long) model.getValue("id");
            boolean dataChanged = model.getDataChanged();

            //未保存或有未保存的修改
            if (pkId == null || pkId == 0 || dataChanged) {
                view.showErrorNotification(ResManager.loadKDString("风险单未保存，请先进行保存。", "RiskEdit_6", "data-rsa-formplugin", new Object[0]));
                // Cancelling here stops the checkin operation before it runs.
                args.setCancel(true);
            }
        }
    }

    /**
     * Completes the save that beforeDoOperation started, using the two header values it stored.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        if (StringUtils.equals("save", operateKey)) {
            // A failed save leaves the header showing the values that updateRiskScoreAndLevel
            // wrote, so the values captured before save are put back.
            if (!operationResult.isSuccess()) {
                model.setValue("riskscore", this.riskScoreBeforeSave);
                model.setValue("risklevel", this.riskLevelBeforeSave);
                return;
            }

            //保存剩余风险分录的分析记录
            DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");
            // Only the row whose a_name is "1" is logged; rows named "0" are skipped.
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");
                DynamicObject riskLevelDy = entryDy.getDynamicObject("a_level");
                if (StringUtils.equals("1", name)) {
                    // This return leaves afterDoOperation entirely, so the refresh below is also
                    // skipped when the bill has no id.
                    Long pkId = (Long) model.getValue("id");
                    //单据无主键时不记录
                    if (pkId == null || pkId == 0) { return; }
                    //只有等级赋值 才保存
                    if (riskLevelDy != null) {
                        RiskAnalysisLogHelper.save(pkId, entryDy);
                        logger.error("[DATA-RSA] RiskEdit afterDoOperation saveAnalysisLog success!");
                    }
                }
            }

            // Reloads the bill after a successful save.
            view.invokeOperation("refresh");
        } else if (StringUtils.equals("checkin", operateKey)) {
            if (operationResult.isSuccess()) {
                view.invokeOperation("refresh");
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();

        if (StringUtils.equals("dutyorg", key)) {
            // Duty org choices are restricted to the org ids OrgHelper returns for entity rsa_risk
            // and the given permission item.
            List<Long> orgList = OrgHelper.getPermSubOrgList("rsa_risk", "47156aff000000ac");

            QFilter idFilter = new QFilter("id", "in", orgList);
            evt.addCustomQFilter(idFilter);
        } else if (StringUtils.equals("riskitem", key)) {
            // dutyorg_id holds the selected org's id; with none chosen the risk item list cannot
            // be filtered, so the F7 is cancelled with a prompt.
            Long dutyOrgId = (Long) this.getModel().getValue("dutyorg_id");
            if (dutyOrgId == null || dutyOrgId == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择责任部门。", "RiskEdit_0", "data-rsa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // BaseDataServiceHelper builds the base-data visibility filter of rsa_riskitem for the
            // chosen org.
            QFilter riskItemFilter = BaseDataServiceHelper.getBaseDataFilter("rsa_riskitem", dutyOrgId);
            evt.addCustomQFilter(riskItemFilter);
        } else if (StringUtils.equals("c_execorg", key)) {
            //未做授权校验, 取所有下级组织
            List<Long> allSubOrgList = OrgHelper.getAllSubOrgList();

            QFilter idFilter = new QFilter("id", "in", allSubOrgList);
            evt.addCustomQFilter(idFilter);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("anaentryentity");
        entryEntity.clear();
    }

    /**
     * Custom params arrive as strings; a non-numeric value makes Long.valueOf throw. Duty org is
     * explicitly cleared when no orgId is given, while group is left unchanged when riskGroupId is
     * missing.
     */
    private void initBasicData() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        FormShowParameter formShowParameter = view.getFormShowParameter();
        String orgIdStr = (String) formShowParameter.getCustomParam("orgId");
        String riskGroupIdStr = (String) formShowParameter.getCustomParam("riskGroupId");

        if (!StringUtils.isEmpty(orgIdStr)) {
            Long orgId = Long.valueOf(orgIdStr);
            model.setValue("dutyorg", orgId);
        } else {
            model.setValue("dutyorg", null);
        }

        if (!StringUtils.isEmpty(riskGroupIdStr)) {
            model.setValue("group", Long.valueOf(riskGroupIdStr));
        }
    }

    /**
     * Writes each band range into the empty-text hint of its score column, e.g. a range of {0, 5}
     * shows "(0, 5]"; a range not of exactly two values leaves the hint unset.
     */
    private void initControlAttr() {
        IFormView view = this.getView();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);

        //设置发生可能性的数据范围提示
        int[] occPeakRange = OccurPossibilityHelper.getPeakRange();
        if (occPeakRange.length == 2) {
            String emptyTips = String.format("(%s, %s]", occPeakRange[0], occPeakRange[1]);
            clientViewProxy.invokeControlMethod("anaentryentity", "setColEditorProp", new Object[]{"a_occscore", "emptytip", emptyTips});
        }

        //设置后果影响程度的数据范围提示
        int[] resPeakRange = ResultEffectHelper.getPeakRange();
        if (resPeakRange.length == 2) {
            String emptyTips = String.format("(%s, %s]", resPeakRange[0], resPeakRange[1]);
            clientViewProxy.invokeControlMethod("anaentryentity", "setColEditorProp", new Object[]{"a_resultscore", "emptytip", emptyTips});
        }
    }

    /**
     * Writes string flags into permbill, permtabmon, permtabcal and the per-row a_perm and c_perm
     * fields, starting from "0" and raising them to "1" or "2" by bill status and permission.
     * Statuses other than A, C and D write nothing.
     */
    private void initControlLock() {
        IDataModel model = this.getModel();

        Long curUserId = (Long)RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        String billStatus = (String) model.getValue("billstatus");

        String permBillValue = "0";
        String permTabMonValue = "0";
        String permTabCalValue = "0";

        if (StringUtils.equals("A", billStatus)) {
            //无修改权限时锁定单据
            boolean modifyResult = PermissionServiceHelper.checkPermission(curUserId, appId, "rsa_risk", "4715a0df000000ac");
            if (!modifyResult) {
                permBillValue = "1";
            }

            DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");
            for (DynamicObject entryDy : anaEntryEntity) {
                // seq is 1-based while setValue takes a 0-based row index, so seq 2 maps to row 1.
                int rowIndex = entryDy.getInt("seq") - 1;
                model.setValue("a_perm", "0", rowIndex);
            }

            DynamicObjectCollection calEntryEntity = model.getEntryEntity("calentryentity");
            for (DynamicObject entryDy : calEntryEntity) {
                int rowIndex = entryDy.getInt("seq") - 1;
                model.setValue("c_perm", "0", rowIndex);
            }

            model.setValue("permbill", permBillValue);
            model.setValue("permtabmon", permTabMonValue);
            model.setValue("permtabcal", permTabCalValue);

            // The flag writes above would otherwise mark the model dirty, and the checkin check in
            // beforeDoOperation would then refuse to submit a bill the user never edited.
            model.setDataChanged(false);
        } else if (StringUtils.equals("C", billStatus)) {
            Long dutyOrgId = (Long) model.getValue("dutyorg_id");

            DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");
            //剩余风险 编辑权限
            int resRiskResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "rsa_risk", "3FZL+/JU99BG");

            for (DynamicObject entryDy : anaEntryEntity) {
                String entryPerm = "0";
                String name = entryDy.getString("a_name");
                int rowIndex = entryDy.getInt("seq") - 1;

                // In status C, row "0" is always set to "1", row "1" only when the residual-risk
                // check returns 0, and any other row stays "0".
                if (StringUtils.equals("0", name)) {
                    //固有风险分录锁定
                    entryPerm = "1";
                }
                if (StringUtils.equals("1", name)) {
                    if (resRiskResult == 0) {
                        //无剩余风险编辑权限则锁定
                        entryPerm = "1";
                    }
                }

                model.setValue("a_perm", entryPerm, rowIndex);
            }

            // The monitoring tab flag becomes "1" when the user lacks this permission on the duty
            // org.
            int monitorResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "rsa_risk", "4715a0df000000ac");
            if (monitorResult == 0) {
                permTabMonValue = "1";
            }

            int updatePlanResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "rsa_risk", "3FZKT9ZWVP/U");
            //授权策略返回值 0为没有权限
            if (updatePlanResult == 0) {
                //无权限
                permTabCalValue = "1";
            } else {
                Long dutyUserId = (Long) model.getValue("dutyuser_id");
                boolean isSuperUser = PermissionServiceHelper.isSuperUser(curUserId);

                DynamicObjectCollection calEntryEntity = model.getEntryEntity("calentryentity");

                //非责任人且非超级用户
                if (!curUserId.equals(dutyUserId) && !isSuperUser) {
                    permTabCalValue = "2";
                }
                for (DynamicObject entryDy : calEntryEntity) {
                    String entryPerm = "0";

                    DynamicObject execUserDy = entryDy.getDynamicObject("c_execuser");
                    int rowIndex = entryDy.getInt("seq") - 1;

                    if (!curUserId.equals(dutyUserId) && !isSuperUser) {
                        // execUserDy.getLong("id") is boxed to Long for equals, so the comparison
                        // is by value.
                        if (execUserDy != null && curUserId.equals(execUserDy.getLong("id"))) {
                            //执行人为自己
                            entryPerm = "2";
                        } else {
                            entryPerm = "1";
                        }
                    }
                    model.setValue("c_perm", entryPerm, rowIndex);
                }
            }

            model.setValue("permbill", permBillValue);
            model.setValue("permtabmon", permTabMonValue);
            model.setValue("permtabcal", permTabCalValue);

            model.setDataChanged(false);
        } else if (StringUtils.equals("D", billStatus)) {
            // Status D sets all three form-level flags to "1" and leaves the row flags as they
            // are.
            permBillValue = "1";
            permTabMonValue = "1";
            permTabCalValue = "1";

            model.setValue("permbill", permBillValue);
            model.setValue("permtabmon", permTabMonValue);
            model.setValue("permtabcal", permTabCalValue);

            model.setDataChanged(false);
        }
    }

    /**
     * Ensures the analysis rows the status needs: a new bill, or a status A bill with no rows,
     * gets one row named "0" at index 0; a status C bill with exactly one row gets row "1"
     * appended at index 1. Any other row count is left alone, and clearing the changed flag keeps
     * these rows from blocking submit.
     */
    private void initAnaEntryData() {
        IDataModel model = this.getModel();

        Long pkId = (Long) model.getValue("id");
        String billStatus = (String) model.getValue("billstatus");

        DynamicObjectCollection anaEntryEntity = model.getEntryEntity("anaentryentity");

        if (pkId == null || pkId == 0) {
            model.batchCreateNewEntryRow("anaentryentity", 1);
            model.setValue("a_name", "0", 0);

            model.setDataChanged(false);
        } else {
            if (StringUtils.equals("A", billStatus)) {
                if (anaEntryEntity.isEmpty()) {
                    model.batchCreateNewEntryRow("anaentryentity", 1);
                    model.setValue("a_name", "0", 0);

                    model.setDataChanged(false);
                }
            } else if (StringUtils.equals("C", billStatus)) {
                if (anaEntryEntity.size() == 1) {
                    model.batchCreateNewEntryRow("anaentryentity", 1);
                    model.setValue("a_name", "1", 1);

                    model.setDataChanged(false);
                }
            }
        }
    }

    /**
     * Runs on every bind of a status C bill, so the overdue state is recomputed each time the form
     * shows or refreshes.
     */
    private void initCalEntryData() {
        IDataModel model = this.getModel();
        String billStatus = (String) model.getValue("billstatus");
        //非新增
        if (StringUtils.equals("C", billStatus)) {
            Long pkId = (Long) model.getValue("id");
            //更新是否超期
            RiskHelper.updateOverDue(pkId);
            logger.error("[DATA-RSA] RiskEdit initCalEntryData updateOverDue success!");
        }
    }

    /**
     * getSingle maps the score to an occurrence band and returns null when none contains it; in
     * that case the score, its description and the derived score and level are cleared, and the
     * message quotes the range only when exactly two bounds are known.
     */
    private void updateAnaEntryOccData(int rowIndex, DynamicObject rowDataDy){
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        BigDecimal occScore = rowDataDy.getBigDecimal("a_occscore");
        DynamicObject occDy = OccurPossibilityHelper.getSingle(occScore);

        if (occDy == null) {
            model.setValue("a_occscore", null, rowIndex);
            model.setValue("a_occdesc", null, rowIndex);

            model.setValue("a_score", null, rowIndex);
            model.setValue("a_level", null, rowIndex);
            model.setValue("a_leveldesc", null, rowIndex);

            int[] peakRange = OccurPossibilityHelper.getPeakRange();
            if (peakRange.length == 2) {
                view.showErrorNotification(String.format(ResManager.loadKDString("输入的数值不在发生可能性的评估分数范围(%1$s,%2$s]内，请重新输入。", "RiskEdit_3", "data-rsa-formplugin", new Object[0]), peakRange[0], peakRange[1]));
            }else{
                view.showErrorNotification(ResManager.loadKDString("输入的数值不在发生可能性的评估分数范围内，请重新输入。", "RiskEdit_1", "data-rsa-formplugin", new Object[0]));
            }
            return;
        } else {
            model.setValue("a_occdesc", occDy.getString("name"), rowIndex);
        }
    }

    /**
     * Mirrors updateAnaEntryOccData for the result-effect score, clearing the same derived cells
     * when no band contains it.
     */
    private void updateAnaEntryResData(int rowIndex, DynamicObject rowDataDy){
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        BigDecimal resultScore = rowDataDy.getBigDecimal("a_resultscore");
        DynamicObject resDy = ResultEffectHelper.getSingle(resultScore);

        if (resDy == null) {
            model.setValue("a_resultscore", null, rowIndex);
            model.setValue("a_resultdesc", null, rowIndex);

            model.setValue("a_score", null, rowIndex);
            model.setValue("a_level", null, rowIndex);
            model.setValue("a_leveldesc", null, rowIndex);

            int[] peakRange = ResultEffectHelper.getPeakRange();
            if (peakRange.length == 2) {
                view.showErrorNotification(String.format(ResManager.loadKDString("输入的数值不在后果影响程度的评估分数范围(%1$s,%2$s]内，请重新输入。", "RiskEdit_4", "data-rsa-formplugin", new Object[0]), peakRange[0], peakRange[1]));
            }else{
                view.showErrorNotification(ResManager.loadKDString("输入的数值不在后果影响程度的评估分数范围内，请重新输入。", "RiskEdit_2", "data-rsa-formplugin", new Object[0]));
            }
            return;
        } else {
            model.setValue("a_resultdesc", resDy.getString("name"), rowIndex);
        }
    }

    /**
     * Recomputes the row's score and level once both scores map to a band; otherwise it returns
     * with the derived cells untouched apart from the cleared evaluation bill number.
     */
    private void updateAnaEntryOtherData(int rowIndex, DynamicObject rowDataDy) {
        IDataModel model = this.getModel();

        // A manually edited row no longer matches an evaluation bill, so its hyperlinked bill
        // number is cleared.
        model.setValue("a_evalbillno", null, rowIndex);

        BigDecimal resultScore = rowDataDy.getBigDecimal("a_resultscore");
        DynamicObject resDy = ResultEffectHelper.getSingle(resultScore);
        if (resDy == null) {
            return;
        }

        BigDecimal occScore = rowDataDy.getBigDecimal("a_occscore");
        DynamicObject occDy = OccurPossibilityHelper.getSingle(occScore);
        if (occDy == null) {
            return;
        }

        // The risk score is the product of the two scores, e.g. occurrence 3 and result 4 give 12.
        model.setValue("a_score", occScore.multiply(resultScore), rowIndex);

        DynamicObject riskLevelEvaDy = RiskLevelEvalCriteriaHelper.getSingle(occDy.getLong("id"), resDy.getLong("id"));
        // With no criteria row, or one without a level, both the row level and the header
        // risklevel are cleared.
        if (riskLevelEvaDy == null || riskLevelEvaDy.get("risklevelid") == null) {
            model.setValue("a_level", null, rowIndex);
            model.setValue("a_leveldesc", null, rowIndex);
            model.setValue("risklevel", null);
            return;
        }

        model.setValue("a_level", riskLevelEvaDy.getLong("risklevelid.id"), rowIndex);
        model.setValue("a_leveldesc", riskLevelEvaDy.getString("risklevelid.name"), rowIndex);
    }

    /**
     * Status A copies the first row named "0", setting the score even when its level is empty and
     * then clearing the header level. Status C copies the first row named "1" and sets isresidue,
     * but only when that row has a level, otherwise the header stays unchanged. Other statuses
     * change nothing.
     */
    private void updateRiskScoreAndLevel(){
        IDataModel model = this.getModel();
        String billStatus = (String) model.getValue("billstatus");

        DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");

        if (StringUtils.equals("A", billStatus)) {
            //风险单使用 固有风险
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");
                if (StringUtils.equals("0", name)) {
                    BigDecimal riskScore = entryDy.getBigDecimal("a_score");
                    model.setValue("riskscore", riskScore);

                    //风险等级
                    DynamicObject riskLevelDy = entryDy.getDynamicObject("a_level");
                    if (riskLevelDy == null) {
                        model.setValue("risklevel", null);
                        return;
                    }

                    model.setValue("risklevel", riskLevelDy.getLong("id"));
                    return;
                }
            }
        }

        if (StringUtils.equals("C", billStatus)) {
            //使用 剩余风险
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");
                if (StringUtils.equals("1", name)) {
                    BigDecimal riskScore = entryDy.getBigDecimal("a_score");
                    //风险等级
                    DynamicObject riskLevelDy = entryDy.getDynamicObject("a_level");
                    if (riskLevelDy == null) {
                        return;
                    }
                    model.setValue("isresidue", "1");

                    model.setValue("riskscore", riskScore);
                    model.setValue("risklevel", riskLevelDy.getLong("id"));
                    return;
                }
            }
        }
    }
}
