/*
 * Runs a risk check for the organizations and periods picked on this form, and then shows a
 * summary of the results. The user chooses a time type (accounting period, analysis period or
 * both) and either risk check items (scan object "1") or risks (scan object "0"). After the
 * "check" operation succeeds, afterDoOperation runs a chain of checks: checkPeriodMatch, then
 * checkOrgFasPermission, then repetitiveExecution, then activateRiskCheck, which starts an
 * RSALazyCalculateTask on a thread pool. The progress bar reads that task's counters from the
 * "RSA" app cache under keys ending in a per-run task key, and calls showEndView once the
 * statistics appear. The page cache carries ids and counts from each step to the next, and on to
 * the cell-click handlers.
 */
package kd.data.rsa.formplugin.riskcheck;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.data.rsa.enums.TimeTypeEnum;
import kd.data.rsa.helper.OrgHelper;
import kd.data.rsa.helper.RiskCheckHelper;
import kd.data.rsa.model.RiskCalculateDTO;
import kd.data.rsa.model.RiskCheckStatisticsDTO;
import kd.data.rsa.task.RSALazyCalculateTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the F7, progress-bar and grid-cell listener interfaces itself, so registerListener
 * can attach this one instance to the org, period, period-type and risk-check-item fields, the
 * progress bar and the result grid.
 */
public class RSARiskCheckFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener, ProgresssListener, CellClickListener {
    /**
     * The form's main image swaps between these two URLs. setVisible(true) shows gifUrl while a
     * check runs; setVisible(false) and the finish or error paths in onProgress restore staticUrl.
     */
    private final static String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    private final static String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";
    private final static String ORG = "org";
    private final static String PERIOD = "period";
    private final static String FBASEDATAID_ID = "fbasedataid_id";
    private final static String RISKCHECKITEM = "riskcheckitem";
    private final static String PROGRESSBARAP = "progressbarap";
    /**
     * Page-cache key that holds the task key of the current run. activateRiskCheck writes it and
     * onProgress appends its value to every app-cache key it reads.
     */
    private final static String CACHE_TASKKEY = "cache_taskKey";
    private final static String RISKITEM_COUNT = "riskItem_count";

    private final static String BUTTON_BACK = "back"; //返回
    private final static String BUTTON_BACK1 = "back1"; //返回
    private final static String BUTTON_CHECKLOG = "checklog"; //查看日志
    private final static String PERIODTYPE = "periodtype";
    private final static String RISKCHECKFORM = "riskCheckForm";
    private final static String ORGENTRY = "orgentry";
    private final static String PERIODENTRY = "periodentry";
    private final static String ANALPERIODENTRY = "analperiodentry";
    private final static String ERRORMESSAGE = "errormessage";
    /**
     * The time-type value is matched with contains() against these comma-wrapped tokens, so a hit
     * needs a whole delimited entry; the same value is split by stripping its first and last
     * character and splitting on commas.
     */
    private final static String BD_PERIOD = ",bd_period,";
    private final static String PA_ANALYSISPERIOD = ",pa_analysisperiod,";
    private final static String TIMETYPE = "timetype";
    private final static String ANALYSISPERIOD = "analysisperiod";
    private final static String RISK = "risk";
    private final static String SCANOBJECT = "scanobject";
    private final static String RISKID_TAG = "riskid_tag";


    /**
     * App cache shared with the background calculation task; onProgress reads error text, success,
     * failure and total counts and the statistics JSON from it, each keyed by a prefix plus the
     * task key.
     */
    private final IAppCache cache = AppCache.get("RSA");

    /**
     * Starts each bind on the parameter panel with the result panel hidden, and marks the analysis
     * period as must-input by pushing {"item": {"mi": true}} as control metadata; propertyChanged
     * later flips this flag as the time type changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.setVisible(false);
        this.getView().setVisible(Boolean.FALSE, "detailinfo");
        Map<String, Object> mustMap = new HashMap<>();
        Map<String, Object> mustInput = new HashMap<>();
        mustInput.put("mi", true);
        mustMap.put("item", mustInput);
        this.getView().updateControlMetadata(ANALYSISPERIOD, mustMap);
    }

    // 绑定了插件的表单，用于注册监听事件的各类视图事件，例如新增或删除行，监听单据全局数据字段改变
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl(ORG);
        org.addAfterF7SelectListener(this);
        org.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getControl(PERIOD);
        period.addBeforeF7SelectListener(this);

        BasedataEdit riskcheckitem = this.getControl(RISKCHECKITEM);
        riskcheckitem.addBeforeF7SelectListener(this);

        // Period type only needs the after-select hook, which clears the chosen period because the
        // period F7 is filtered by period type.
        BasedataEdit periodType = this.getControl(PERIODTYPE);
        periodType.addAfterF7SelectListener(this);

        ProgressBar bar = this.getControl(PROGRESSBARAP);
        bar.addProgressListener(this);

        // The risk field is handled as a click target rather than an F7: clicking it opens the
        // risk lookup list built in click().
        this.addClickListeners(BUTTON_BACK, BUTTON_CHECKLOG, BUTTON_BACK1, RISK);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    // 点击系统控件触发的事件
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        Object orgValue;
        String exeLogJson;
        switch (key) {
            case BUTTON_BACK:
            case BUTTON_BACK1:
                // Both back buttons return to the parameter panel and wipe the previous run's grid
                // and item count, so a new run starts from an empty summary.
                this.setVisible(false);
                this.getView().setVisible(false, "detailinfo");
                this.getView().setVisible(true, "corecontentap");
                model.deleteEntryData("entryentity");
                model.setValue("riskitemcount", 0);
                break;
            case BUTTON_CHECKLOG:
                // The time type is split the same way as elsewhere, by stripping the enclosing
                // separators and splitting on commas. When exactly one type was chosen it is
                // handed to the log list; with both chosen no time-type parameter is set.
                String timeType = model.getValue(TIMETYPE).toString();
                String[] splitTimeType = timeType.substring(1, timeType.length() - 1).split(",");
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId("rsa_exelog");
                lsp.setFormId("bos_list");
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.setFilterSchemeId("0");
                lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                if (splitTimeType.length == 1) {
                    lsp.setCustomParam(TIMETYPE, splitTimeType[0]);
                }

                // riskExeLog is written by showEndView after a finished run. With no run yet the
                // key is empty and the log list opens without a linked-id filter; a stored but
                // empty list shows a tip instead of opening the list.
                exeLogJson = this.getPageCache().get("riskExeLog");
                if (StringUtils.isNotEmpty(exeLogJson)) {
                    try {
                        List<Object> exeLogIds = JSON.parseObject(exeLogJson, new TypeReference<List<Object>>() {
                        });
                        // An empty or null id list stops here, so the log list is opened only with
                        // at least one linked primary key.
                        if (exeLogIds == null || exeLogIds.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_33", "data-rsa-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        exeLogIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception exception) {
                        this.getView().showTipNotification(ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_2", "data-rsa-formplugin"));
                        return;
                    }
                }

                this.getView().showForm(lsp);
                break;
            case RISK:
                // The risk lookup is filtered by the chosen organizations, so it cannot open
                // without them; the org field is reset to null and a tip is shown.
                orgValue = model.getValue(ORG);
                if (orgValue == null || ((MulBasedataDynamicObjectCollection) orgValue).isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“组织”。", "RSARiskCheckFormPlugin_1", "data-rsa-formplugin"));
                    model.setValue(ORG, null);
                    return;
                }
                List<Long> orgIds = ((MulBasedataDynamicObjectCollection) orgValue).stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
                ListShowParameter riskLsp = new ListShowParameter();
                riskLsp.setBillFormId("rsa_risk");
                riskLsp.setFormId("bos_treelistf7");
                riskLsp.setCaption(ResManager.loadKDString("风险单列表", "RSARiskCheckFormPlugin_16", "data-rsa-formplugin"));
                riskLsp.setShowTitle(false);
                riskLsp.setLookUp(true);
                riskLsp.getOpenStyle().setShowType(ShowType.Modal);
                // When risks were chosen before, the lookup pre-selects them, but only those still
                // approved ('C') and whose duty org is among the chosen organizations; retainAll
                // drops the other ids from the stored set before they become selected rows.
                if (StringUtils.isNotEmpty(model.getValue(RISKID_TAG).toString())) {
                    QFilter qFilter = new QFilter("dutyorg", "in", orgIds).and("billstatus", "=", 'C');
                    List<Object> rsaRiskIds = QueryServiceHelper.queryPrimaryKeys("rsa_risk", new QFilter[]{qFilter}, null, -1);
                    Set<Object> riskIds = parseRiskIds(model.getValue(RISKID_TAG).toString());
                    riskIds.retainAll(rsaRiskIds);
                    riskLsp.setSelectedRows(riskIds.toArray(new Object[0]));
                }
                ListFilterParameter lfp = riskLsp.getListFilterParameter();
                // The list filter matches the pre-selection query, so only approved risks of the
                // chosen organizations can be picked.
                lfp.setFilter(new QFilter("dutyorg", "in", orgIds).and("billstatus", "=", 'C'));

                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("580px");
                styleCss.setWidth("960px");
                riskLsp.getOpenStyle().setInlineStyleCss(styleCss);
                // Action id RISK routes the lookup's returned rows to closedCallBack.
                riskLsp.setCloseCallBack(new CloseCallBack(this, RISK));
                this.getView().showForm(riskLsp);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the risk lookup's return. A null return data (closed without choosing) falls to the
     * base handler. Otherwise the chosen primary keys are stored as a JSON array in riskid_tag,
     * which parseRiskIds reads back later, and their names are joined with commas and cut to 50
     * characters for display: names "A" and "B" become "A,B".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        // 风险
        if (RISK.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a non-null return is handled here; other action ids are not handled at all.
            if (returnData != null) {
                Set<Object> riskId = ((ListSelectedRowCollection) returnData).stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                model.setValue(RISKID_TAG, JSON.toJSONString(riskId));
                List<String> riskNameList = QueryServiceHelper.query("rsa_risk", "name", new QFilter[]{new QFilter("id", "in", riskId)}).stream().map(x -> x.getString("name")).collect(Collectors.toList());
                String riskName = String.join(",", riskNameList);
                model.setValue(RISK, String.join(",", riskName.substring(0, Math.min(riskName.length(), 50))));

            } else {
                super.closedCallBack(closedCallBackEvent);
            }
        }
    }

    /**
     * Parses the JSON id array kept in riskid_tag into Longs and copies them into a Set<Object>,
     * so the result can be passed to QFilter "in" clauses and to retainAll on Object sets. A JSON
     * null yields an empty set rather than null.
     */
    private Set<Object> parseRiskIds(String riskIdTag) {
        Set<Long> ids = JSON.parseObject(riskIdTag, new TypeReference<Set<Long>>() {
        });
        return ids == null ? new HashSet<>() : new HashSet<>(ids);
    }

    /**
     * true switches to the checking view with the animated image and hides the back button and
     * error text; false returns to the parameter panel and resets the success count.
     */
    private void setVisible(boolean checkItem) {
        if (checkItem) {
            changeImage("imageap", gifUrl);
            this.getView().setVisible(Boolean.FALSE, "parampanelap", BUTTON_BACK1, ERRORMESSAGE);
            this.getView().setVisible(Boolean.TRUE, "checkinfo");
        } else {
            changeImage("imageap", staticUrl);
            this.getView().setVisible(Boolean.FALSE, "checkinfo", BUTTON_BACK1, ERRORMESSAGE);
            this.getView().setVisible(Boolean.TRUE, "parampanelap");
            this.getModel().setValue("successcount", '0');
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Cancels "check" when no code rule exists for rsa_riskevent. The parameter check still
        // runs after that, so both problems can be reported in one attempt.
        if ("check".equals(key)) {
            List<CodeRuleInfo> codeRuleInfoList = new CodeRuleServiceHelper().getAllCodeRuleByEntity("rsa_riskevent");
            if (codeRuleInfoList.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("找不到风险预警的可用的编号规则，请检查编号规则配置情况。", "RSARiskCheckFormPlugin_28", "data-rsa-formplugin"));
                args.setCancel(true);
            }
            if (!paramValidate()) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs only after a successful "check". First the chosen organizations must have at least
        // one available risk check item; if none, the org is cleared (checkAvailableRiskItem has
        // already shown the tip). Then the time dimensions are checked before permission checks.
        if ("check".equals(args.getOperateKey())) {
            if (this.checkAvailableRiskItem().isEmpty()) {
                this.getModel().setValue(ORG, null);
                return;
            }
            // checkPeriodMatch may leave a "nomatchitem" set in the page cache, which
            // checkOrgFasPermission subtracts from the items it checks.
            if(this.checkPeriodMatch()){
                this.checkOrgFasPermission();
            }

        }
    }

    /**
     * 查询组织、期间下已执行过的风险检查日志，按风险检查项排序
     */
    private Map<Object, DynamicObject> loadExeLogs(Set<Long> orgSet, Object periodId, Set<Object> riskItems) {
        // Loads existing execution logs for these organizations, period and items, ordered by risk
        // item. checkRepetitiveExecution groups consecutive records by item name, so records of
        // the same item must arrive together.
        QFilter qFilter = new QFilter(ORG, "in", orgSet);
        qFilter.and(new QFilter(PERIOD, "=", periodId));
        qFilter.and(new QFilter("riskitem", "in", riskItems));
        return BusinessDataServiceHelper.loadFromCache("rsa_exelog", ORG + ", " + "riskitem", qFilter.toArray(), "riskitem");
    }


    //改变内图
    private void changeImage(String ApMark, String imageUrl) {
        // Replaces a control's image by pushing new imageKey metadata to it.
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(ApMark, data);
    }

    /**
     * 校验数据权限、风险扫描是否存在
     */
    private void checkOrgFasPermission() {
        IDataModel model = this.getModel();
        // Clears the risk count and no-item risks of a previous run so showEndView cannot reuse
        // them when this run takes a path that does not write them.
        this.getPageCache().remove("riskcount");
        this.getPageCache().remove("noItemRiskMap");
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream().
                map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        String scanObject = model.getValue(SCANOBJECT).toString();
        Set<Object> riskItems = new HashSet<>(10);
        // Scan object "0" scans by risk: the items to run are taken from the chosen (or available)
        // risks. Any other value scans by the risk check items chosen directly.
        boolean isRisk = "0".equals(scanObject);
        boolean noChoseRiskItem = false;
        boolean noChoseRisk = false;
        if (isRisk) {
            // In risk mode the items come from risks, not from a direct choice, so they go through
            // the not-chosen path below: only enabled items are kept, and the org and indicator
            // checks are skipped.
            noChoseRiskItem = true;
            Set<Object> riskIds;
            String riskIdTag = (String) model.getValue(RISKID_TAG);
            // No risk chosen means every risk available to the chosen organizations is scanned;
            // that helper shows its own tip when there are none.
            if (StringUtils.isEmpty(riskIdTag)) {
                noChoseRisk = true;
                riskIds = checkAvailableRisk();
            } else {
                riskIds = parseRiskIds(this.getModel().getValue(RISKID_TAG).toString());
            }
            // A null or empty risk set skips this block and leaves riskItems empty, which later
            // ends in the "no executable risk check item" tip.
            if (riskIds != null && !riskIds.isEmpty()) {
                int riskCount = 0;
                // Only approved risks (billstatus "C") are loaded. If none of the ids survive, the
                // risk choice is cleared so the user has to pick again.
                Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "id, dutyorg.id, riskitem", new QFilter[]{new QFilter("id", "in", riskIds).and("billstatus", "=", "C")});
                if (riskDynMap == null || riskDynMap.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选风险不可用，请重新选择。", "RSARiskCheckFormPlugin_35", "data-rsa-formplugin"));
                    model.setValue(RISK, null);
                    model.setValue(RISKID_TAG, null);
                    return;

                }

                // 风险单id和风险检查项的映射关系
                Map<Long, List<Long>> riskMap = riskDynMap.values().stream().
                        collect(Collectors.toMap(risk -> risk.getLong("id"),
                                risk -> ((MulBasedataDynamicObjectCollection) risk.get("riskitem")).stream().map(item -> item.getLong(FBASEDATAID_ID)).collect(Collectors.toList())));
                //记录未关联风险检查项的风险单及其责任组织
                Map<Long, Long> noItemRiskMap = new HashMap<>(10);
                // Risks with no linked items cannot be calculated. Their duty org is recorded for
                // the summary and they are left out of riskCount.
                for (Map.Entry<Long, List<Long>> riskItemEntry : riskMap.entrySet()) {
                    if (riskItemEntry.getValue().isEmpty()) {
                        noItemRiskMap.put(riskItemEntry.getKey(), riskDynMap.get(riskItemEntry.getKey()).getLong("dutyorg.id"));
                        continue;
                    }
                    riskCount++;
                }
                //用于风险检查项统计的风险单数量
                this.getPageCache().put("riskcount", noChoseRisk ? String.valueOf(riskCount) : String.valueOf(riskIds.size()));

                // Flattens all risks' items into one set, so an item linked to several risks is
                // checked and calculated once.
                riskItems = riskMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

                // The risk-to-items map is serialized for activateRiskCheck, which passes it to
                // buildCalculateDTOs in risk mode.
                this.getPageCache().put("riskMap", SerializationUtils.serializeToBase64(riskMap));

                // Risks without items are only shown in the summary when the user picked them;
                // showEndView adds one grid row per entry.
                if (!noItemRiskMap.isEmpty() && !noChoseRisk) {
                    this.getPageCache().put("noItemRiskMap", SerializationUtils.serializeToBase64(noItemRiskMap));
                }
            }
        } else {
            // Item mode: the ids of the chosen risk check items. An empty choice falls back to all
            // items available to the organizations and is treated as not chosen.
            riskItems = ((MulBasedataDynamicObjectCollection) model.getValue(RISKCHECKITEM)).
                    stream().map(dynamicObject -> dynamicObject.get(FBASEDATAID_ID)).collect(Collectors.toSet());
            if (riskItems.isEmpty()) {
                noChoseRiskItem = true;
                riskItems = checkAvailableRiskItem();
            }
        }

        // Removes the items that checkPeriodMatch found without a dimension for the chosen time
        // type. That set is cached only when the items were not user-chosen and at least one other
        // item still matches.
        Set<Object> noMatchItemIdSet = StringUtils.isEmpty(this.getPageCache().get("nomatchitem")) ? Collections.emptySet() : SerializationUtils.fromJsonString(this.getPageCache().get("nomatchitem"), Set.class);

        riskItems.removeAll(noMatchItemIdSet);

        if (!riskItems.isEmpty()) {
            // Only enabled items ('1') among the remaining ids are loaded; their keys become the
            // working set.
            QFilter qFilter = new QFilter("enable", "=", '1');
            qFilter.and(new QFilter("id", "in", riskItems));
            Map<Object, DynamicObject> riskItemsMap = BusinessDataServiceHelper.loadFromCache("rsa_riskitem", new QFilter[]{qFilter});
            // Auto-selected items skip the org and indicator checks: the enabled ids are cached as
            // riskItemId and the flow goes straight to the repeat-execution check.
            if (noChoseRiskItem) {
                if (riskItemsMap.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_7", "data-rsa-formplugin"));
                    return;
                }
                riskItems = riskItemsMap.keySet();
                this.getPageCache().put("riskItemId", SerializationUtils.toJsonString(riskItems));
                repetitiveExecution();
                return;
            }
            // Items that were chosen but are all disabled or gone: the choice is cleared and the
            // check stops.
            if (riskItemsMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选风险检查项不可用，请重新选择。", "RSARiskCheckFormPlugin_12", "data-rsa-formplugin"));
                model.setValue(RISKCHECKITEM, null);
                return;
            }
            riskItems = riskItemsMap.keySet();
            this.getPageCache().put("riskItemId", SerializationUtils.toJsonString(riskItems));
            // validateRiskItem returns the items the organizations may use; the difference,
            // riskItemIds, holds the unusable ones, whose numbers are listed in the messages
            // below.
            Set<Object> riskItemSet = RiskCheckHelper.validateRiskItem(riskItems, orgSet.toArray());
            //取差集获取不属于orgSet的风险检查项
            Set<Object> riskItemIds = new HashSet<>(riskItems);
            riskItemIds.removeAll(riskItemSet);

            Map<Object, DynamicObject> riskItemMap = BusinessDataServiceHelper.loadFromCache(riskItemIds.toArray(), "rsa_riskitem");

            // Every item unusable: only a message is shown and nothing runs.
            if (riskItemIds.size() == riskItems.size()) {
                List<String> riskItemNumbers = riskItemMap.values().stream().map(s -> s.getString("number")).collect(Collectors.toList());
                this.getView().showMessage(ResManager.loadKDString("该组织无法使用下列风险检查项，请前往风险检查项列表维护风险检查项数据。", "RSARiskCheckFormPlugin_32", "data-rsa-formplugin"), String.join("、", riskItemNumbers), MessageTypes.Default);
                return;
            }

            // Some items unusable: confirming with the "activatecheck" id makes confirmCallBack
            // call repetitiveExecution with the riskItemId set cached above. The indicator check
            // further down is not reached on that path.
            if (!riskItemIds.isEmpty()) {
                List<String> riskItemNumbers = riskItemMap.values().stream().map(s -> s.getString("number")).collect(Collectors.toList());
                if (isRisk) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("因该组织无法使用所选风险关联的风险检查项（%s），系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                            "RSARiskCheckFormPlugin_29", "data-rsa-formplugin"), String.join("，", riskItemNumbers)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                    return;
                }
                this.getView().showConfirm(String.format(ResManager.loadKDString("因该组织无法使用所选风险检查项（%s），系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                        "RSARiskCheckFormPlugin_30", "data-rsa-formplugin"), String.join("，", riskItemNumbers)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                return;
            }

            // All items passed the org check, so each is reloaded and mapped to the organizations
            // that can use its linked indicators.
            riskItemMap = BusinessDataServiceHelper.loadFromCache(riskItems.toArray(), "rsa_riskitem");
            //判断基础数据权限对已有的风险检查项是否有影响
            Map<Object, List<Object>> riskItemOrgMap = RiskCheckHelper.getRiskItemOrgMap(riskItemMap, orgSet.toArray());

            // An empty map means no item has a usable indicator for these organizations; their
            // numbers are shown and the check stops.
            if (riskItemOrgMap.isEmpty()) {
                List<String> riskItemNumbers = riskItemMap.values().stream().map(s -> s.getString("number")).collect(Collectors.toList());
                this.getView().showMessage(ResManager.loadKDString("该组织无法使用下列风险检查项关联的指标，请前往指标列表维护指标数据。", "RSARiskCheckFormPlugin_17", "data-rsa-formplugin"), String.join("、", riskItemNumbers), MessageTypes.Default);
                return;
            }
            //取差集获取组织无法使用关联指标的风险检查项
            riskItems.removeAll(riskItemOrgMap.keySet());
            // What is left after removing the map's keys are items whose indicators no
            // organization can use. Their numbers go into a continue-or-cancel prompt that also
            // resumes through "activatecheck".
            if (!riskItems.isEmpty()) {
                // Copied into an effectively final local so the lambda below can read it.
                Set<Object> finalRiskItems = riskItems;
                List<String> riskItemNumbers = riskItemMap.values().stream().filter(s -> finalRiskItems.contains(s.get("id"))).map(s -> s.getString("number")).collect(Collectors.toList());
                if (isRisk) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("因该组织无法使用所选风险关联的风险检查项（%s）关联的指标，系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                            "RSARiskCheckFormPlugin_31", "data-rsa-formplugin"), String.join("，", riskItemNumbers)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                } else {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("因该组织无法使用所选风险检查项（%s）关联的指标，系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                            "RSARiskCheckFormPlugin_18", "data-rsa-formplugin"), String.join("，", riskItemNumbers)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                }
                return;
            }
            // Every item passed both the org and indicator checks, so the flow moves on to the
            // repeat-execution check without a prompt.
            repetitiveExecution();

        } else {
            // Reached when removing unmatched or unavailable items left nothing to run; the item
            // choice is cleared.
            this.getView().showTipNotification(ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_7", "data-rsa-formplugin"));
            model.setValue(RISKCHECKITEM, null);
        }

    }

    /**
     * 校验重复执行问题
     */
    private void repetitiveExecution() {
        IDataModel model = this.getModel();
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream().
                map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        //分析期间
        Object analysisPeriodId = model.getValue(ANALYSISPERIOD) == null ? null : ((DynamicObject) model.getValue(ANALYSISPERIOD)).getPkValue();
        //会计期间
        Object periodId = model.getValue(PERIOD) == null ? null : ((DynamicObject) model.getValue(PERIOD)).getPkValue();
        // Reads the working item set cached by checkOrgFasPermission, as JSON, so this method
        // works the same whether it is called directly or from the "activatecheck" confirmation.
        Set<Object> riskItems = this.getPageCache().get("riskItemId") == null ? null : SerializationUtils.fromJsonString(this.getPageCache().get("riskItemId"), Set.class);
        boolean isRisk = "0".equals(model.getValue(SCANOBJECT).toString());
        if (riskItems != null && !riskItems.isEmpty()) {

            // Each chosen time type is checked against its own period id, and both append to the
            // same message builder. A null builder after both calls means no earlier log exists
            // and the check starts without asking.
            String timeType = model.getValue(TIMETYPE).toString();
            StringBuilder confirmMessageSb = null;
            if (timeType.contains(TimeTypeEnum.BD_PERIOD.getCode())) {
                confirmMessageSb = this.checkRepetitiveExecution(orgSet, periodId, riskItems, confirmMessageSb, isRisk);
            }
            if (timeType.contains(TimeTypeEnum.PA_ANALYSISPERIOD.getCode())) {
                confirmMessageSb = this.checkRepetitiveExecution(orgSet, analysisPeriodId, riskItems, confirmMessageSb, isRisk);
            }

            if (confirmMessageSb != null) {
                this.getView().showConfirm(confirmMessageSb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activate_riskCheck", this));
            } else {
                this.activateRiskCheck();
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_7", "data-rsa-formplugin"));
        }
    }

    /**
     * 重复执行校验开始
     *
     * @param orgSet    组织id集合
     * @param periodId  期间id
     * @param riskItems 风险检查项or风险单
     * @param tips      提示文案字符串
     * @param isRisk    是否按风险扫描
     * @return 提示文案，没有重复执行记录时为传入的tips
     */
    private StringBuilder checkRepetitiveExecution(Set<Long> orgSet, Object periodId, Set<Object> riskItems, StringBuilder tips, boolean isRisk) {
        // Returns tips unchanged when no log matches. Otherwise the header is added once, on the
        // first call that finds logs, and then one line per item listing its organizations.
        Map<Object, DynamicObject> exeLogDyn = this.loadExeLogs(orgSet, periodId, riskItems);
        if (!exeLogDyn.isEmpty()) {
            if (tips == null) {
                tips = new StringBuilder();
                tips.append(ResManager.loadKDString("以下组织在所选择的期间下已执行过风险检查,请确认是否继续执行: ",
                        "RSARiskCheckFormPlugin_19", "data-rsa-formplugin")).append("\r\n");
            }
            Set<String> orgMessageSet = new HashSet<>(10);
            String riskItem = null;
            for (DynamicObject value : exeLogDyn.values()) {
                String riskItemName = value.getString("riskitem.name");
                // Records arrive ordered by item, so a change of name closes the previous group.
                // Example: (A, org1), (A, org2), (B, org1) appends "检查项(A)：组织(org1、org2)；" when B
                // starts.
                if (!riskItemName.equals(riskItem)) {
                    if (!orgMessageSet.isEmpty()) {
                        tips.append(String.format(
                                ResManager.loadKDString("检查项(%1$s)：组织(%2$s)；",
                                        "RSARiskCheckFormPlugin_4", "data-rsa-formplugin"),
                                riskItem,
                                StringUtils.join(orgMessageSet, '、'))).append("\r\n");
                    }
                    riskItem = riskItemName;
                    orgMessageSet = new HashSet<>(10);
                }
                orgMessageSet.add(value.getString("org.name"));
            }
            // The last group has no following name change, so it is appended after the loop; in
            // the example above this adds B's line with org1.
            tips.append(
                    String.format(
                            ResManager.loadKDString("检查项(%1$s)：组织(%2$s)；",
                                    "RSARiskCheckFormPlugin_4", "data-rsa-formplugin"),
                            riskItem,
                            StringUtils.join(orgMessageSet, '、')))
                    .append("\r\n");
        }
        return tips;
    }

    /**
     * 真正开始执行风险检查
     */
    private void activateRiskCheck() {
        IDataModel model = this.getModel();
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream()
                .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        //分析期间
        Object analysisPeriodId = model.getValue(ANALYSISPERIOD) == null ? null : ((DynamicObject) model.getValue(ANALYSISPERIOD)).getPkValue();
        //会计期间
        Object periodId = model.getValue(PERIOD) == null ? null : ((DynamicObject) model.getValue(PERIOD)).getPkValue();
        // The item set and, in risk mode, the risk map come from the page cache written during
        // validation, so this method depends on checkOrgFasPermission having run in the same page.
        Set<Object> riskItems = this.getPageCache().get("riskItemId") == null ? null : SerializationUtils.fromJsonString(this.getPageCache().get("riskItemId"), Set.class);
        boolean isRisk = "0".equals(model.getValue(SCANOBJECT).toString());
        Map<Long, List<Long>> riskMap = null;
        if (isRisk) {
            riskMap = this.getPageCache().get("riskMap") == null ? null : SerializationUtils.deSerializeFromBase64(this.getPageCache().get("riskMap"));
        }
        if (riskItems != null && !riskItems.isEmpty()) {
            // One DTO per calculation unit built by the helper. An empty result means no
            // organization can calculate any of the items, and their numbers are listed with the
            // trailing comma cut off.
            List<RiskCalculateDTO> riskCalculateDTOS = RiskCheckHelper.buildCalculateDTOs(riskItems.toArray(), orgSet.toArray(), periodId, analysisPeriodId, riskMap);
            if (riskCalculateDTOS.isEmpty()) {
                StringBuilder tipSb = new StringBuilder();
                QFilter qFilter = new QFilter("id", "in", riskItems);
                Map<Object, DynamicObject> riskItemsMap = BusinessDataServiceHelper.loadFromCache("rsa_riskitem", new QFilter[]{qFilter});
                for (DynamicObject value : riskItemsMap.values()) {
                    tipSb.append(value.getString("number")).append(",");
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该组织无法使用所选检查项（%s）关联的指标，请前往指标列表维护指标数据。", "RSARiskCheckFormPlugin_15", "data-rsa-formplugin"), tipSb.substring(0, tipSb.length() - 1)));
                return;
            }

            // A globally unique id keys this run. It is cached in the page so onProgress can find
            // this run's counters in the shared app cache, and it is given to the task that writes
            // them.
            String taskKey = String.valueOf(DBServiceHelper.genGlobalLongId());
            this.getPageCache().put(CACHE_TASKKEY, taskKey);
            this.getModel().setValue("successcount", 0);
            // The DTO count is shown as the total until onProgress replaces it with the total the
            // task caches.
            this.getModel().setValue("riskitemcount", riskCalculateDTOS.size());
            RSALazyCalculateTask task = new RSALazyCalculateTask(taskKey, riskCalculateDTOS, 1);
            // The task runs asynchronously; this method returns at once, and the form follows the
            // run only through the progress bar polling onProgress.
            ThreadPools.executeOnce("RSARiskCheckFormPlugin", task);
            // 开启进度条
            this.startProgressBar();
            this.setVisible(true);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_7", "data-rsa-formplugin"));
        }
    }

    /**
     * 确认框回调
     * activate_riskCheck：确认重复执行后开始风险检查
     * activatecheck：确认跳过不可用的检查项后继续校验重复执行
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        //执行风险检查
        if ("activate_riskCheck".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            this.activateRiskCheck();
        } else if ("activatecheck".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            //校验重复执行
            repetitiveExecution();
        }
    }


    //开启进度条
    private void startProgressBar() {
        // Resets the bar to 0 before starting so a second run does not show the previous run's
        // percent.
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.setPercent(0);
        progressBar.start();
    }

    // F7选择后：选择组织时校验可用的风险检查项，切换期间类型时清空会计期间
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Object source = event.getSource();
        // The org field is a multi-select basedata edit and is tested first; picking organizations
        // only triggers the availability tip here.
        if (source instanceof MulBasedataEdit) {
            if (ORG.equals(((MulBasedataEdit) source).getKey())) {
                checkAvailableRiskItem();
            }
        } else if (source instanceof BasedataEdit) {
            // Changing the period type clears the period, because the period F7 is filtered by the
            // period type's id.
            if (PERIODTYPE.equals(((BasedataEdit) source).getKey())) {
                this.getModel().setValue(PERIOD, null);
            }

        }
    }

    // 全局字段发生改变时触发的操作事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            // The chosen items and risks were filtered by the old organizations, so all three are
            // cleared whenever the org value changes.
            case ORG:
                model.setValue(RISKCHECKITEM, null);
                model.setValue(RISK, null);
                model.setValue(RISKID_TAG, null);
                break;
            // Sets must-input flags to match the time type. Both types make all three period
            // fields required; only accounting period makes analysis period optional and clears
            // it; only analysis period makes the accounting period fields optional and clears the
            // period. A null value or neither token leaves the flags as they were.
            case TIMETYPE:
                Map<String, Object> mustMap = new HashMap<>();
                Map<String, Object> notMustMap = new HashMap<>();
                Map<String, Object> mustInput = new HashMap<>();
                Map<String, Object> noMustInput = new HashMap<>();
                mustInput.put("mi", true);
                noMustInput.put("mi", false);
                mustMap.put("item", mustInput);
                notMustMap.put("item", noMustInput);
                if (this.getModel().getValue(TIMETYPE) != null) {
                    String timeType = this.getModel().getValue(TIMETYPE).toString();
                    if (timeType.contains(BD_PERIOD) && timeType.contains(PA_ANALYSISPERIOD)) {
                        view.updateControlMetadata(PERIODTYPE, mustMap);
                        view.updateControlMetadata(PERIOD, mustMap);
                        view.updateControlMetadata(ANALYSISPERIOD, mustMap);
                    } else if (timeType.contains(BD_PERIOD)) {
                        view.updateControlMetadata(PERIODTYPE, mustMap);
                        view.updateControlMetadata(PERIOD, mustMap);
                        view.updateControlMetadata(ANALYSISPERIOD, notMustMap);
                        model.setValue(ANALYSISPERIOD, null);
                    } else if (timeType.contains(PA_ANALYSISPERIOD)) {
                        view.updateControlMetadata(PERIODTYPE, notMustMap);
                        view.updateControlMetadata(PERIOD, notMustMap);
                        view.updateControlMetadata(ANALYSISPERIOD, mustMap);
                        model.setValue(PERIOD, null);
                    }
                }
                break;
            // Switching to item mode ("1") clears the risk choice and its id tag; any other value
            // clears the item choice, so only the active scan object's selection is kept.
            case SCANOBJECT:
                String scanObject = this.getModel().getValue(SCANOBJECT).toString();
                if ("1".equals(scanObject)) {
                    model.setValue(RISK, null);
                    model.setValue(RISKID_TAG, null);
                } else {
                    model.setValue(RISKCHECKITEM, null);
                }
                break;
            // Emptying the displayed risk names also clears the stored id tag, so later steps see
            // no chosen risk and fall back to all available risks.
            case RISK:
                ChangeData[] changeSet = e.getChangeSet();
                ChangeData changeData = changeSet[0];
                if (changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                    model.setValue(RISKID_TAG, "");
                    model.setValue("riskid", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判定风险检查项与组织的基础数据权限问题
     * return 返回组织存在风险检查项，反之则不存在
     */
    private Set<Object> checkAvailableRiskItem() {
        IDataModel model = this.getModel();
        Object org = model.getValue(ORG);
        Set<Object> entityIdRetainSet = null;
        // With no organization an empty immutable set is returned and no tip is shown; callers
        // test isEmpty() rather than null.
        if (org != null && !((MulBasedataDynamicObjectCollection) org).isEmpty()) {
            Set<Long> orgList = ((MulBasedataDynamicObjectCollection) org).stream().
                    map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

            // The helper decides which items the organizations may use; the tip is shown here, so
            // every caller gets it when the result is empty.
            entityIdRetainSet = RiskCheckHelper.checkAvailableRiskItem(orgList);

            if (entityIdRetainSet.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择组织下没有可用的风险检查项，请重新选择。", "RSARiskCheckFormPlugin_0", "data-rsa-formplugin"));
            }
            return entityIdRetainSet;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * 判定风险与组织的基础数据权限问题
     * return 返回组织存在风险，反之则不存在
     */
    private Set<Object> checkAvailableRisk() {
        IDataModel model = this.getModel();
        Object org = model.getValue(ORG);
        List<Object> riskIdRetainList;
        if (org != null && !((MulBasedataDynamicObjectCollection) org).isEmpty()) {
            Set<Long> orgList = ((MulBasedataDynamicObjectCollection) org).stream().
                    map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
            // Same pattern as checkAvailableRiskItem, for risks. The helper's list is copied into
            // a HashSet so callers get a set of distinct ids.
            riskIdRetainList = RiskCheckHelper.checkAvailableRisk(orgList);
            if (riskIdRetainList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择组织下没有可用的风险，请重新选择。", "RSARiskCheckFormPlugin_34", "data-rsa-formplugin"));
            }

            return new HashSet<>(riskIdRetainList);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * F7选择前按组织、期间类型和权限过滤可选数据
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataModel model = this.getModel();
        String key = ((BasedataEdit) event.getSource()).getKey();
        switch (key) {
            case RISKCHECKITEM:
                // The item F7 needs organizations, and is limited to the items available to them;
                // with none the F7 is cancelled, after checkAvailableRiskItem has already shown
                // its tip.
                Object org = model.getValue(ORG);
                if (org == null || ((MulBasedataDynamicObjectCollection) org).isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“组织”。", "RSARiskCheckFormPlugin_1", "data-rsa-formplugin"));
                    model.setValue(ORG, null);
                    event.setCancel(Boolean.TRUE);
                    return;
                }
                Set<Object> riskItemIds = this.checkAvailableRiskItem();
                if (CollectionUtils.isEmpty(riskItemIds)) {
                    event.setCancel(true);
                    return;
                }
                QFilter riskQFilter = new QFilter("id", "in", riskItemIds);
                event.addCustomQFilter(riskQFilter);
                break;
            case PERIOD:
                // The period filter applies only when accounting period is among the chosen time
                // types. It then needs a period type and filters periods by that type's id.
                if (model.getValue(TIMETYPE) != null && model.getValue(TIMETYPE).toString().contains(BD_PERIOD)) {
                    Object value = model.getValue(PERIODTYPE);
                    if (value == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“会计期间类型”。", "RSARiskCheckFormPlugin_5", "data-rsa-formplugin"));
                        model.setValue(PERIODTYPE, null);
                        event.setCancel(true);
                        return;
                    }
                    QFilter qFilter = new QFilter(PERIODTYPE, "=", ((DynamicObject) value).getLong("id"));
                    event.addCustomQFilter(qFilter);
                }
                break;
            case ORG:
                // The org F7 lists only the organizations that OrgHelper returns for the
                // rsa_riskcheck entity and the given permission item.
                List<Long> permOrgSet = OrgHelper.getPermOrgList("rsa_riskcheck", "2P7PKT+JSJPW");
                event.addCustomQFilter(new QFilter("id", "in", permOrgSet));
                break;
            default:
                break;
        }
    }

    /**
     * 进度条执行时事件
     * 从应用缓存中读取异步任务的执行进度、错误信息和统计结果
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        //获取该页面的任务标识
        String taskKey = this.getPageCache().get(CACHE_TASKKEY);
        //获取进度条组件
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        // 获取数据源
        IDataModel model = this.getModel();

        // Each counter is read from the shared app cache under a prefix plus this page's task key;
        // until the task writes a counter it reads null and counts as 0.
        String errorMessage = cache.get("prefix_rsa_cache_error" + taskKey, String.class);
        Integer riskCount = cache.get("prefix_rsa_cache" + taskKey, Integer.class);
        Integer failRiskCount = cache.get("prefix_rsa_cache_fail" + taskKey, Integer.class);

        if (riskCount == null) {
            riskCount = 0;
        }
        if (failRiskCount == null) {
            failRiskCount = 0;
        }

        // An error message from the task ends polling: the bar stops, the static image comes back,
        // the success count so far is shown, and the back button and error text appear.
        if (StringUtils.isNotEmpty(errorMessage)) {
            this.getView().showTipNotification(errorMessage);
            changeImage("imageap", staticUrl);
            progressBar.stop();
            model.setValue("successcount", riskCount);
            this.getView().setVisible(Boolean.TRUE, BUTTON_BACK1, ERRORMESSAGE);
            model.setValue(ERRORMESSAGE, ResManager.loadKDString("风险检查项执行异常。", "RSARiskCheckFormPlugin_11", "data-rsa-formplugin"));
            this.getView().updateView("progresstext");
            return;
        }
        // The total comes from the task, not from the DTO count set at start. Before the task
        // caches it the total is 0, 0 / 0.0 is NaN, and casting NaN to int gives 0.
        int totalRiskCount = 0;
        if (cache.get("prefix_rsa_riskitem_count" + taskKey, Integer.class) != null) {
            totalRiskCount = (int) cache.get("prefix_rsa_riskitem_count" + taskKey, Integer.class);
        }
        model.setValue("riskitemcount", totalRiskCount);
        model.setValue("totalriskitemtext", totalRiskCount);
        model.setValue("successcount", riskCount);
        // Finished units, successful or failed, over the total, truncated. Example: total 8, 5
        // succeeded and 1 failed gives 6 / 8.0 * 100 = 75.
        int percent = (int) ((riskCount + failRiskCount) / (double) totalRiskCount * 100);
        // All units can be done before the task caches its statistics. Until it does, the bar is
        // held one unit short, so polling goes on: with 8 of 8 done it shows 7 / 8 * 100 = 87.
        if (percent == 100) {
            String statisticDtoString = cache.get("prefix_rsa_statistics_cache" + taskKey, String.class);
            // Once the statistics string is present the bar stops and the summary is built, which
            // switches to the detail panel and shows 100.
            if (StringUtils.isEmpty(statisticDtoString)) {
                percent = (int) ((double) (riskCount + failRiskCount - 1) / totalRiskCount * 100);
                progressEvent.setProgress(percent);
                return;
            }
            changeImage("imageap", staticUrl);
            progressBar.stop();
            this.showEndView(riskCount, statisticDtoString);
            // 依布局显示界面
            this.getView().setVisible(true, "detailinfo");
            this.getView().setVisible(false, "corecontentap");
        }
        // 更新进度
        progressEvent.setProgress(percent);
    }


    /**
     * 统计界面描述
     * 按照组织-时间类型为key，保存风险数、风险检查项、风险单数
     */
    public void showEndView(Integer riskItemCount, String statisticDtoString) {
        RiskCheckStatisticsDTO dto = null;
        if (StringUtils.isNotEmpty(statisticDtoString)) {
            try {
                // A null or empty statistics string leaves dto null: the summary counts are then
                // set to null and no per-organization rows are built.
                dto = JSONUtils.cast(statisticDtoString, RiskCheckStatisticsDTO.class);
            } catch (IOException e) {
                this.getView().showTipNotification(ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_2", "data-rsa-formplugin"));
                return;
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream()
                .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

        Object periodId = model.getValue(PERIOD) == null ? null : ((DynamicObject) model.getValue(PERIOD)).getPkValue();
        Object analysisPeriod = model.getValue(ANALYSISPERIOD) == null ? null : ((DynamicObject) model.getValue
                (ANALYSISPERIOD)).getPkValue();
        String timeType = model.getValue(TIMETYPE).toString();
        // The time type is split into its codes, such as the accounting and analysis period codes;
        // each code forms the second half of the "orgId-type" keys used in the DTO maps.
        String[] timeTypeSplit = timeType.substring(1, timeType.length() - 1).split(",");
        // 初始化期间暂停字段变更事件
        model.beginInit();
        // The period text joins the analysis period name, "、" and the accounting period name, for
        // example "A、P"; with only the analysis period it ends with "、".
        StringBuilder periodTextSb = new StringBuilder();
        if (model.getValue(ANALYSISPERIOD) != null) {
            periodTextSb.append(((DynamicObject) model.getValue(ANALYSISPERIOD)).getString("name")).append("、");
        }
        if (model.getValue(PERIOD) != null) {
            periodTextSb.append(((DynamicObject) model.getValue(PERIOD)).getString("name"));
        }

        // Risk total written by checkOrgFasPermission in risk mode; in item mode it was removed
        // there and reads as 0.
        int riskCountTotal = StringUtils.isEmpty(this.getPageCache().get("riskcount")) ? 0 : Integer.parseInt(this.getPageCache().get("riskcount"));
        Map<Long, Long> noItemRiskMap = null;
        try {
            // The no-item risk map is read once and removed, so it cannot add rows to a later
            // summary.
            noItemRiskMap = this.getPageCache().get("noItemRiskMap") == null ? null : SerializationUtils.deSerializeFromBase64(this.getPageCache().get("noItemRiskMap"));
            this.getPageCache().remove("noItemRiskMap");
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_6", "data-rsa-formplugin"));
            return;
        }
        model.setValue("periodtext", periodTextSb.toString());
        // 风险设置总数、风险检查项数、风险单数、执行异常数
        model.setValue("riskitemtext", riskItemCount);
        model.setValue("failriskitemtext", dto == null ? null : dto.getFailRiskItemCount());
        model.setValue("totalriskcount", dto == null ? null : riskCountTotal);
        // Successful risks are the total minus those that errored. Example: 5 risks with 1 in
        // error gives 4.
        model.setValue("risksuccess", dto == null ? null : riskCountTotal - dto.getErrorRiskCount());
        model.setValue("riskerror", dto == null ? null : dto.getErrorRiskCount());
        model.deleteEntryData("entryentity");
        // Columns in addRow order: organization, accounting period, analysis period, status, risk
        // count, item count, event count, time type.
        TableValueSetter vs = new TableValueSetter();
        vs.addField(ORGENTRY);
        vs.addField(PERIODENTRY);
        vs.addField(ANALPERIODENTRY);
        vs.addField("status");
        vs.addField("riskentry");
        vs.addField("riskitementry");
        vs.addField("riskevent");
        vs.addField("timetypeentry");
        // Each organization and chosen time type can yield up to two rows: status "0" when the
        // statistics hold items or risks for the "orgId-type" key, and status "1" when they hold
        // errored items or risks. A period column gets 0 when its type does not match the row.
        for (Long orgId : orgSet) {
            if (dto != null) {
                for (String type : timeTypeSplit) {
                    // Events are counted for success rows only; error rows get 0 events.
                    int riskEventCount = dto.getRiskEventCountMap().get(orgId + "-" + type) == null ? 0 : dto.getRiskEventCountMap().get(orgId + "-" + type).size();
                    if (dto.getRiskItemCountMap().get(orgId + "-" + type) != null || dto.getRiskCountMap().get(orgId + "-" + type) != null) {
                        int riskItemEntryCount = dto.getRiskItemCountMap().get(orgId + "-" + type) == null ? 0 : dto.getRiskItemCountMap().get(orgId + "-" + type).size();
                        int riskCount = dto.getRiskCountMap().get(orgId + "-" + type) == null ? 0 : dto.getRiskCountMap().get(orgId + "-" + type).size();
                        vs.addRow(orgId, type.equals(TimeTypeEnum.BD_PERIOD.getCode()) ? periodId : 0L,
                                type.equals(TimeTypeEnum.PA_ANALYSISPERIOD.getCode()) ? analysisPeriod : 0L,
                                "0", riskCount, riskItemEntryCount, riskEventCount, type);
                    }
                    if (dto.getErrorRiskItemMap().get(orgId + "-" + type) != null || dto.getErrorRiskMap().get(orgId + "-" + type) != null) {
                        int riskItemEntryCount = dto.getErrorRiskItemMap().get(orgId + "-" + type) == null ? 0 : dto.getErrorRiskItemMap().get(orgId + "-" + type).size();
                        int riskCount = dto.getErrorRiskMap().get(orgId + "-" + type) == null ? 0 : dto.getErrorRiskMap().get(orgId + "-" + type).size();

                        vs.addRow(orgId, type.equals(TimeTypeEnum.BD_PERIOD.getCode()) ? periodId : 0L,
                                type.equals(TimeTypeEnum.PA_ANALYSISPERIOD.getCode()) ? analysisPeriod : 0L,
                                "1", riskCount, riskItemEntryCount, 0, type);
                    }
                }
            }
        }
        Map<String, Set<Long>> riskCountMap = dto == null ? new HashMap<>(10) : dto.getRiskCountMap();
        //补充未关联风险检查项的风险单
        if (noItemRiskMap != null && !noItemRiskMap.isEmpty()) {
            // Each risk without items adds a status "0" row for its duty org with one risk, no
            // items and an empty time type. Its id is put under the key "orgId-", which is what
            // cellClick builds from that empty time type.
            for (Map.Entry<Long, Long> entry : noItemRiskMap.entrySet()) {
                vs.addRow(entry.getValue(), 0L, 0L, "0", 1, 0, 0, "");
                riskCountMap.put(entry.getValue() + "-", new HashSet<>(Collections.singletonList(entry.getKey())));
            }
        }
        if (dto != null) {
            try {
                //将每个节点的关联到风险检查项合并后缓存，当点击对应分录行数量时，将取出该缓存获取id
                this.getPageCache().put("riskItem", JSONUtils.toString(dto.getRiskItemCountMap()));
                this.getPageCache().put("riskEvent", JSONUtils.toString(dto.getRiskEventCountMap()));
                this.getPageCache().put("riskExeLog", JSONUtils.toString(dto.getExeLogIds()));
                this.getPageCache().put("riskEntryId", JSONUtils.toString(riskCountMap));
                this.getPageCache().put("errorRiskItem", JSONUtils.toString(dto.getErrorRiskItemMap()));
                this.getPageCache().put("errorRisk", JSONUtils.toString(dto.getErrorRiskMap()));
            } catch (IOException e) {
                this.getView().showTipNotification(ResManager.loadKDString("序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_6", "data-rsa-formplugin"));
                return;
            }
        }

        // The rows are created while init mode is on, so field-change events such as
        // propertyChanged do not fire for them; endInit ends that mode before the detail panel is
        // refreshed.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("detailinfo");
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Negative rows are not data rows, and rows without a time type carry no key, so both are
        // ignored.
        int row = cellClickEvent.getRow();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (row < 0 || model.getValue("timetypeentry", row) == null) {
            return;
        }
        String timeType = model.getValue("timetypeentry", row).toString();
        String status = model.getValue("status", row).toString();
        String fieldKey = cellClickEvent.getFieldKey();
        String idMapJson;
        switch (fieldKey) {
            case "riskitementry":
                // Status "0" rows open the ids from the success map and "1" rows those from the
                // error map. Both maps are keyed "orgId-type", for example "100-bd_period".
                idMapJson = "0".equals(status) ? this.getPageCache().get("riskItem") : this.getPageCache().get("errorRiskItem");
                if (StringUtils.isNotEmpty(idMapJson)) {
                    ListShowParameter lsp = new ListShowParameter();
                    String orgId = ((DynamicObject) model.getValue(ORGENTRY, row)).getString("id");
                    try {
                        Map<String, Set<Long>> riskItemMap = JSON.parseObject(idMapJson, new TypeReference<Map<String, Set<Long>>>() {
                        });
                        // The key is built from the row's organization id and time type. A missing
                        // or empty id set shows "no linked data" and opens nothing.
                        Set<Long> riskItemIds = riskItemMap.get(orgId + "-" + timeType);
                        if (riskItemIds == null || riskItemIds.isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_33", "data-rsa-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        riskItemIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception exception) {
                        view.showTipNotification(ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_2", "data-rsa-formplugin"));
                        return;
                    }
                    lsp.setCustomParam("orgId", orgId);
                    lsp.setBillFormId("rsa_riskitem");
                    lsp.setFormId("bos_templatetreelist");
                    lsp.setFilterSchemeId("0");
                    lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    view.showForm(lsp);
                }
                break;
            case "riskevent":
                // Event counts are built for success rows only, so the success event map is used
                // whatever the row's status.
                idMapJson = this.getPageCache().get("riskEvent");
                if (StringUtils.isNotEmpty(idMapJson)) {
                    ListShowParameter lsp = new ListShowParameter();
                    String orgId = ((DynamicObject) model.getValue(ORGENTRY, row)).getString("id");
                    try {
                        Map<String, Set<Long>> riskEventMap = JSON.parseObject(idMapJson, new TypeReference<Map<String, Set<Long>>>() {
                        });
                        Set<Long> riskEventIds = riskEventMap.get(orgId + "-" + timeType);
                        if (riskEventIds == null || riskEventIds.isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_33", "data-rsa-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        riskEventIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception exception) {
                        view.showTipNotification(ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_2", "data-rsa-formplugin"));
                        return;
                    }


                    lsp.setCustomParam("orgId", orgId);
                    lsp.setBillFormId("rsa_riskevent");
                    lsp.setCustomParam(TIMETYPE, timeType);
                    lsp.setFilterSchemeId("0");
                    lsp.setFormId("bos_list");
                    lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    view.showForm(lsp);
                }
                break;
            case "riskentry":
                // Risk ids for success rows come from riskEntryId, which also holds the no-item
                // risks under "orgId-". Clicking such a row, whose time type is empty, gives the
                // key "100-" for organization 100.
                idMapJson = "0".equals(status) ? this.getPageCache().get("riskEntryId") : this.getPageCache().get("errorRisk");
                if (StringUtils.isNotEmpty(idMapJson)) {
                    ListShowParameter lsp = new ListShowParameter();
                    Long orgId = ((DynamicObject) model.getValue(ORGENTRY, row)).getLong("id");
                    try {
                        Map<String, List<Long>> riskMap = JSON.parseObject(idMapJson, new TypeReference<Map<String, List<Long>>>() {
                        });
                        // Parsed as lists here, because the risk map was serialized from sets of
                        // Long into JSON arrays, which parse as either type.
                        List<Long> riskIds = riskMap.get(orgId + "-" + timeType);
                        if (riskIds == null || riskIds.isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_33", "data-rsa-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        riskIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception exception) {
                        view.showTipNotification(ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_2", "data-rsa-formplugin"));
                        return;
                    }
                    lsp.setBillFormId("rsa_risk");
                    lsp.setFilterSchemeId("0");
                    lsp.setFormId("bos_templatetreelist");
                    lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                    lsp.setCustomParam("orgid", orgId.toString());
                    lsp.setShowFilter(false);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    lsp.setCaption(ResManager.loadKDString("风险列表", "RSARiskCheckFormPlugin_25", "data-rsa-formplugin"));
                    view.showForm(lsp);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 功能参数校验
     */
    private boolean paramValidate() {
        // Collects every failing field into one message, separated by "\n\r", and clears the
        // failing fields. Example: no organization and no period gives two lines in a single tip.
        boolean result = true;
        IDataModel model = this.getModel();
        Object org = model.getValue(ORG);
        StringBuilder tipSb = new StringBuilder();
        if (org == null || ((MulBasedataDynamicObjectCollection) org).isEmpty()) {
            tipSb.append(ResManager.loadKDString("所选组织不可用，请重新选择。", "RSARiskCheckFormPlugin_8", "data-rsa-formplugin"));
            result = false;
            model.setValue(ORG, null);
        }
        // A null time type becomes " ", which contains neither token, so neither period check runs
        // and only the organization is validated.
        String timeType = model.getValue(TIMETYPE) == null ? " " : model.getValue(TIMETYPE).toString();
        if (timeType.contains(BD_PERIOD)) {
            Object periodType = model.getValue(PERIODTYPE);
            if (periodType == null) {
                if (tipSb.length() > 0) {
                    tipSb.append("\n\r");
                }
                tipSb.append(ResManager.loadKDString("所选期间类型不可用，请重新选择。", "RSARiskCheckFormPlugin_9", "data-rsa-formplugin"));
                result = false;
                model.setValue(PERIODTYPE, null);
            }

            Object period = model.getValue(PERIOD);
            if (period == null) {
                if (tipSb.length() > 0) {
                    tipSb.append("\n\r");
                }
                tipSb.append(ResManager.loadKDString("所选会计期间不可用，请重新选择。", "RSARiskCheckFormPlugin_23", "data-rsa-formplugin"));
                result = false;
                model.setValue(PERIOD, null);
            }
        }

        if (timeType.contains(PA_ANALYSISPERIOD)) {
            Object period = model.getValue(ANALYSISPERIOD);
            if (period == null) {
                if (tipSb.length() > 0) {
                    tipSb.append("\n\r");
                }
                tipSb.append(ResManager.loadKDString("所选期间不可用，请重新选择。", "RSARiskCheckFormPlugin_10", "data-rsa-formplugin"));
                result = false;
                model.setValue(ANALYSISPERIOD, null);
            }
        }

        if (!result) {
            this.getView().showTipNotification(tipSb.toString());
        }
        return result;

    }

    /**
     * 校验选择的风险检查项是否都有对应的时间维度
     *
     * @return 返回true则代表都符合预期
     */
    private boolean checkPeriodMatch() {
        IDataModel model = this.getModel();
        // Clears the previous run's unmatched items first; it is rewritten below only when this
        // run allows skipping them.
        this.getPageCache().remove("nomatchitem");
        Object scanObject = model.getValue(SCANOBJECT);
        String timeTypeString = model.getValue(TIMETYPE).toString();
        // With both time types chosen every item matches, so the check returns true. Otherwise the
        // one chosen code decides which dimensions count.
        String[] timeTypes = timeTypeString.substring(1, timeTypeString.length() - 1).split(",");
        //两个都有则不需要检查了
        if (timeTypes.length == 2) {
            return true;
        }
        boolean noChoseCheckTag = false;
        String timeType = timeTypes[0];
        Map<Long, List<Long>> riskItemMap = null;
        // Builds a map from item id to its default dimension ids. Items not chosen come from the
        // org's available items; chosen items read the dimensions through the selected rows'
        // basedata.
        if ("1".equals(scanObject)) {
            Object riskCheckItem = model.getValue(RISKCHECKITEM);
            if (riskCheckItem == null || ((MulBasedataDynamicObjectCollection) riskCheckItem).isEmpty()) {
                noChoseCheckTag = true;
                Set<Object> availableRiskItemIds = this.checkAvailableRiskItem();
                if (!availableRiskItemIds.isEmpty()) {
                    Map<Object, DynamicObject> riskItemMaps = BusinessDataServiceHelper.loadFromCache(availableRiskItemIds.toArray(), "rsa_riskitem");
                    riskItemMap = riskItemMaps.values().stream().collect(Collectors.toMap(x -> x.getLong("id"),
                            x -> x.get("defaultdimension") == null ?
                                    null :
                                    ((MulBasedataDynamicObjectCollection) x.get("defaultdimension")).stream().map(y -> y.getLong(FBASEDATAID_ID)).collect(Collectors.toList())));
                }
            } else {
                riskItemMap = ((MulBasedataDynamicObjectCollection) riskCheckItem).stream().collect(Collectors.toMap(x -> x.getLong(FBASEDATAID_ID),
                        x -> x.get("fbasedataid.defaultdimension") == null ?
                                null :
                                ((MulBasedataDynamicObjectCollection) x.get("fbasedataid.defaultdimension")).stream().map(y -> y.getLong(FBASEDATAID_ID)).collect(Collectors.toList())));
            }
        } else if ("0".equals(scanObject)) {
            String riskIds = (String) model.getValue(RISKID_TAG);
            Set<Object> riskIdSet;
            if (StringUtils.isNotEmpty(riskIds)) {
                riskIdSet = parseRiskIds(riskIds);
            } else {
                noChoseCheckTag = true;
                riskIdSet = this.checkAvailableRisk();
            }
            if (!riskIdSet.isEmpty()) {
                Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "riskitem", new QFilter[]{new QFilter("id", "in", riskIdSet)});
                Set<DynamicObject> riskItems = riskDynMap.values().stream().flatMap(x -> {
                    MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) x.get("riskitem");
                    return collection.stream();
                }).collect(Collectors.toSet());
                if (!riskItems.isEmpty()) {
                    // In risk mode items come from several risks, so an item can appear twice; the
                    // merge keeps the first entry instead of throwing on the duplicate key.
                    riskItemMap = riskItems.stream().collect(Collectors.toMap(x -> x.getLong(FBASEDATAID_ID),
                            x -> x.get("fbasedataid.defaultdimension") == null ?
                                    null :
                                    ((MulBasedataDynamicObjectCollection) x.get("fbasedataid.defaultdimension")).stream().map(y -> y.getLong(FBASEDATAID_ID)).collect(Collectors.toList()),
                            (o1, o2) -> o1));
                }
            }
        }
        Set<Long> dimensionIds = new HashSet<>();
        // A null map means no item was found in any branch (no available items, no risks, or risks
        // without items), so the check stops.
        if (riskItemMap == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_7", "data-rsa-formplugin"));
            return false;
        } else {
            for (List<Long> value : riskItemMap.values()) {
                dimensionIds.addAll(value);
            }
        }
        //查询出时间相关的维度id
        List<Object> timeTypeIds = QueryServiceHelper.queryPrimaryKeys("pa_dimension", new QFilter[]{new QFilter("id", "in", dimensionIds), new QFilter("dimensionsource", "=", timeType).or("dimensiontype", "=", "5")}, null, -1);

        // timeTypeIds holds the dimensions, among all the items' dimensions, whose source equals
        // the chosen time type or whose type is "5". An item with none of them in its own list
        // cannot be calculated for the chosen time type.
        Set<Long> notMatchItemIds = new HashSet<>(10);
        for (Map.Entry<Long, List<Long>> entry : riskItemMap.entrySet()) {
            List<Long> value = entry.getValue();
            if (timeTypeIds.stream().noneMatch(value::contains)) {
                notMatchItemIds.add(entry.getKey());
            }
        }
        if (!notMatchItemIds.isEmpty()) {
            //当风险检查项为空且存在可执行的风险检查项时，则风险检查项后续会筛选出可执行的进行计算
            if (noChoseCheckTag && riskItemMap.size() > notMatchItemIds.size()) {
                // When items were not user-chosen and at least one still matches, the unmatched
                // ids are cached for checkOrgFasPermission to drop and the check passes. Example:
                // 4 available items, 1 unmatched gives 4 > 1, so it continues with 3.
                this.getPageCache().put("nomatchitem", SerializationUtils.toJsonString(notMatchItemIds));
                return true;
            }
            // Otherwise the check fails, naming the unmatched items and asking for the other time
            // type: with only the accounting period chosen the message asks for the analysis
            // period, and the other way round.
            List<String> riskItemNames = QueryServiceHelper.query("rsa_riskitem", "name", new QFilter[]{new QFilter("id", "in", notMatchItemIds)}).stream()
                    .map(x -> x.getString("name"))
                    .collect(Collectors.toList());
            this.getView().showMessage(String.format(ResManager.loadKDString("风险检查项：%1$s 需要选择 %2$s 进行扫描，请重新选择执行的期间类型。",
                            "RSARiskCheckFormPlugin_24", "data-rsa-formplugin"),
                    String.join("、", riskItemNames), timeType.equals(TimeTypeEnum.BD_PERIOD.getCode()) ?
                            ResManager.loadKDString("分析期间", "RSARiskCheckFormPlugin_26", "data-rsa-formplugin") :
                            ResManager.loadKDString("会计期间", "RSARiskCheckFormPlugin_27", "data-rsa-formplugin")));

            return false;
        } else {
            return true;
        }
    }
}
