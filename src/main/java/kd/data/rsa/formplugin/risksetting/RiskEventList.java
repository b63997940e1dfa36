/*
 * Drives a list of risk warning events. On open it presets filter defaults when reached from a
 * risk checklist and fills the risk-level filter with enabled levels. It turns the filter panel's
 * cached values, plus the list's own filters, into one QFilter for the analysis view. It guards
 * and follows up the close, status-marking, risk-work and trace-up operations, and widens the
 * main-org filter to subordinate orgs. Closing runs in order: beforeDoOperation rejects events not
 * in processed status, afterDoOperation opens a modal close dialog, and closedCallBack closes,
 * remarks and saves the events.
 */
package kd.data.rsa.formplugin.risksetting;

import com.alibaba.fastjson.JSONArray;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskEventStatusEnum;
import kd.data.rsa.formplugin.helper.ComboItemHelper;
import kd.data.rsa.formplugin.qing.RiskEventQingFormPlugin;

/**
 * 风险预警列表
 *
 */
public class RiskEventList extends AbstractListPlugin {

    /**
     * Action id handed to the handle form when marking status; closedCallBack matches it to show
     * the success tip and refresh the list.
     */
    private static final String ACTION_PROCESS = "process";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the emptiness of riskCheckForm is checked, so any non-empty value switches on the
        // drill-through defaults below.
        String riskCheckForm = this.getView().getFormShowParameter().getCustomParam("riskCheckForm");
        //从风险清单列表穿透
        if (StringUtils.isNotEmpty(riskCheckForm)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String orgId = fsp.getCustomParam("orgId");
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Object timeType = fsp.getCustomParam("timetype");
            for (FilterColumn column : commonFilterColumns) {
                if ("org.id".equals(column.getFieldName())) {
                    // The org default is replaced only when the passed org id is not already among
                    // the defaults; if it is, the existing defaults, including any other orgs,
                    // stay as they are.
                    if (!column.getDefaultValues().contains(orgId)){
                        column.setDefaultValues(new Object[]{orgId});
                    }
                } else if ("timetype".equals(column.getFieldName()) && timeType != null) {
                    column.setDefaultValues(new Object[]{timeType});
                }
            }
        }

        // This pass runs on every open, not only on drill-through, and reads the columns through
        // the init event rather than the args.
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Only enabled levels whose apprange contains ",1," are loaded, read through the cache.
        // Because the pattern has commas on both sides, a value such as ",11," does not match.
        Map<Object,DynamicObject> riskLevelMap = BusinessDataServiceHelper.loadFromCache("rsa_risklevel", "id, name",
                new QFilter[]{new QFilter("apprange", "like", "%,1,%").and("enable", "=", "1")});
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName=filterColumn.getFieldName();
            if("risklevel.name".equals(fieldName)){
                // The column's options are replaced by items built from the loaded levels, so the
                // risk-level filter only offers enabled levels of that range.
                List<ComboItem> comboItems=ComboItemHelper.createComboItemList(riskLevelMap.values());
                CommonFilterColumn commonFilterColumn=(CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(comboItems);
            }
        }
    }

    /**
     * Only the btn_qing key is handled; clicks on any other item do nothing here.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btn_qing".equals(key)){
            RequestContext context = RequestContext.get();
            // Permission is checked for the current user and org on rsa_riskevent in app rsa with
            // the literal permission item; a result of zero or less counts as denied and stops
            // before any filter is built.
            int permission = PermissionServiceHelper.checkPermission(Long.valueOf(context.getUserId()),
                    Long.valueOf(context.getOrgId()), "rsa", "rsa_riskevent", "16G+83U7CY=/");
            if(permission <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("没有轻分析权限，请联系管理员",
                                                                           "RiskEventList_2",
                                                                           "data-rsa-formplugin",
                                                                           new Object[0]));
                return;
            }
            // A date that fails to parse in assembleFilter is rethrown as a business exception
            // carrying the parse message. A null filter is passed as an empty string, so the
            // analysis opens unfiltered.
            QFilter filter = null;
            try {
                filter = this.assembleFilter();
            } catch (ParseException e) {
                throw new KDBizException(e, new ErrorCode("", ""),e.getMessage());
            }
            RiskEventQingFormPlugin.openQing(this,filter == null ? "" : filter.toSerializedString());
        }
    }

    /**
     * 组装过滤器
     */
    private QFilter assembleFilter() throws ParseException {
        // Each cached "other" filter group is turned into a QFilter. Scheme rows and compare-only
        // rows go through FilterBuilder on rsa_riskevent, while plain values become direct
        // QFilters. All parts are ANDed, and null comes back when nothing applies.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        FilterContainerFilterValues cachedFilterValues = filterContainer.getCachedFilterValues();
        FilterKeyValueCollections otherFilterValues = cachedFilterValues.getOtherFilterValues();
        List<FilterKeyValueCollection> otherFilterList = otherFilterValues.getFilterValueCollection();
        // 单据界面ID
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        // This entity type is used only to look up the property type of plain value fields; rows
        // built by FilterBuilder use the rsa_riskevent metadata instead.
        String entityNumber = lsp.getBillFormId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 默认日期格式
        DateFormat dateFormat = KDDateFormatUtils.getDateTimeFormat();
        // Stays null until the first group yields a filter; every later filter is ANDed onto it.
        QFilter result = null;
        for (FilterKeyValueCollection fkvc : otherFilterList) {
            //过滤方案
            if ("schemefilter".equals(otherFilterValues.getFilterKey())) {
                FilterCondition fc = new FilterCondition();
                SimpleFilterRow row = new SimpleFilterRow();
                List<FilterKeyValue> keyValues = fkvc.getFilterKeyValues();
                for (FilterKeyValue fv : keyValues) {
                    // Each value is a JSON array. Value and id take all of its elements; every
                    // other key takes only the first.
                    JSONArray array = (JSONArray) fv.getValue();
                    switch (fv.getKey()) {
                        case "FieldName":
                            row.setFieldName(array.getString(0));
                            break;
                        case "Compare":
                            row.setCompareType(array.getString(0));
                            break;
                        case "Value": {
                            List<FilterValue> valueList = new ArrayList(array.size());
                            for (Object o : array) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(o);
                                valueList.add(filterValue);
                            }
                            row.setValue(valueList);
                            break;
                        }
                        case "Left":
                            row.setLeftBracket(array.getString(0));
                            break;
                        case "Right":
                            row.setRightBracket(array.getString(0));
                            break;
                        case "Logic":
                            row.setLogic(array.getString(0));
                            break;
                        case "id": {
                            List<FilterValue> idValueList = new ArrayList(array.size());
                            for (Object o : array) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(o);
                                idValueList.add(filterValue);
                            }
                            row.setBaseDataIds(idValueList);
                            break;
                        }
                    }
                }
                // The group becomes a one-row condition. If building it throws, the filter is set
                // to null instead of failing the whole assembly.
                fc.addFilterRow(row);
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("rsa_riskevent"), fc);
                try {
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    filterBuilder.setQFilter(null);
                }
                // After a failed build qFilter is null; when that happens on the first group,
                // result stays null.
                QFilter qFilter = filterBuilder.getQFilter();
                if (result == null) {
                    result = qFilter;
                } else {
                    result = result.and(qFilter);
                }
                continue;
            }
            // For a quick-filter group, FieldName gives the field, Value gives the raw value, and
            // any other array key gives the compare id from its first element. An empty array
            // yields null, and when several such keys appear the last one wins.
            List<FilterKeyValue> keyValues = fkvc.getFilterKeyValues();
            String field = null, compareId = null;
            Object values = null;
            for (FilterKeyValue fv : keyValues) {
                if ("FieldName".equals(fv.getKey())) {
                    if (fv.getValue() instanceof JSONArray) {
                        field = (String) ((JSONArray) fv.getValue()).get(0);
                    }
                } else if ("Value".equals(fv.getKey())) {
                    values = fv.getValue();
                } else if (fv.getValue() instanceof JSONArray) {
                    JSONArray ja = (JSONArray) fv.getValue();
                    compareId = ja.isEmpty() ? null : String.valueOf(ja.get(0));
                }
            }
            // Groups without both a field and a value are skipped entirely.
            if (field != null && values != null) {
                JSONArray valueArray = null;
                // 多选
                if (values instanceof JSONArray) {
                    valueArray = (JSONArray) values;
                }
                // A non-empty compare id takes priority over the values: the row is built with an
                // empty value list, so the compare id alone decides the condition.
                if (StringUtils.isNotEmpty(compareId)) {
                    FilterCondition fc = new FilterCondition();
                    SimpleFilterRow row = new SimpleFilterRow("", compareId, field, "", "", new ArrayList<>());
                    fc.addFilterRow(row);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("rsa_riskevent"), fc);
                    try {
                        filterBuilder.buildFilter(false);
                    } catch (Exception ex) {
                        filterBuilder.setQFilter(null);
                    }
                    QFilter qFilter = filterBuilder.getQFilter();
                    if (result == null) {
                        result = qFilter;
                    } else {
                        result = result.and(qFilter);
                    }
                } else if (valueArray != null && !valueArray.isEmpty()) {
                    List<Object> valueList = new ArrayList<>(valueArray.size());
                    // The property is looked up on the list's own entity to decide how each value
                    // string is converted.
                    IDataEntityProperty property = mainEntityType.findProperty(field);
                    boolean isDate = property instanceof DateTimeProp;
                    boolean isMulDataBase = property instanceof ItemClassTypeProp;
                    // Empty strings are skipped. Dates are parsed with the default datetime
                    // format, other values become Long (e.g. "123" becomes 123L), and
                    // ItemClassTypeProp values add nothing, which leaves such a field without a
                    // filter.
                    for (int i = 0; i < valueArray.size(); i++) {
                        String val = valueArray.getString(i);
                        if (StringUtils.isNotEmpty(val)) {
                            if (isDate) {
                                valueList.add(dateFormat.parse(val));
                            } else if (!isMulDataBase) {
                                //多基础资料类型过滤器条件选中值,json格式存在junkException。
                                valueList.add(Long.valueOf(val));
                            }
                        }
                    }
                    // If no value survived conversion, this group adds nothing to the result.
                    if (!valueList.isEmpty()) {
                        QFilter filter;
                        if (isDate) {
                            // A date field yields a closed range from its first two parsed values,
                            // start then end; with only one non-empty date the range is open on
                            // the side left empty.
                            filter = valueList.size() > 1 ? QFilter.of(field + " >= ? and " + field + " <= ?", valueList.get(0), valueList.get(1))
                                    : new QFilter(field, StringUtils.isNotEmpty(valueArray.getString(0)) ? ">=" : "<=", valueList.get(0));
                        } else {
                            // The choice between in and = follows the raw array size. For example,
                            // ["5","7"] gives field in [5, 7], and ["5"] gives field = 5.
                            filter = new QFilter(field, valueArray.size() > 1 ? "in" : "=",
                                    valueArray.size() > 1 ? valueList.toArray(new Object[0]) : valueList.get(0));
                        }
                        if (result == null) {
                            result = filter;
                        } else {
                            result = result.and(filter);
                        }
                    }
                }
            }
        }
        // The list's own preset filters are ANDed in last, so the analysis sees the same base
        // restriction as the list.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        if (qFilterList != null && !qFilterList.isEmpty()) {
            for (QFilter filter : qFilterList) {
                if (result == null) {
                    result = filter;
                } else {
                    result = result.and(filter);
                }
            }
        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Results from the handle form and the close dialog both arrive here, told apart by the
        // action id set when each form was opened.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The marking flow counts only when the handle form returns "btnok"; any other return,
        // like any unknown action, falls through to the base handler.
        if (ACTION_PROCESS.equals(actionId) && "btnok".equals(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("标注成功。", "RiskEventList_10", "data-rsa-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else if ("closewarn".equals(actionId)) {
            returnData = closedCallBackEvent.getReturnData();
            // A close dialog dismissed without data leaves every event untouched.
            if (returnData != null) {
                Map<String, Object> returnDataMap = (Map) closedCallBackEvent.getReturnData();
                // pkid holds a JSON set of id strings; they are parsed to long and deduplicated
                // before loading, e.g. ["12","12","15"] loads events 12 and 15.
                Set<String> pkIds = SerializationUtils.fromJsonString(returnDataMap.get("pkid").toString(), Set.class);
                String closeExplain = returnDataMap.get("closeexplain").toString();
                DynamicObject[] load = BusinessDataServiceHelper.load(
                        pkIds.stream().map(Long::parseLong).distinct().toArray(), MetadataServiceHelper.getDataEntityType("rsa_riskevent"));
                // Each loaded event is set to CLOSE and gets a new remark entry holding the
                // explanation, the current time and the current user. All events are saved in one
                // call before the list refreshes.
                for (DynamicObject dyn : load) {
                    dyn.set("status", RiskEventStatusEnum.CLOSE.getCode());
                    DynamicObjectCollection remarkEntryEntity = dyn.getDynamicObjectCollection("remarkentryentity");
                    DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());
                    entry.set("remarkstatus", RiskEventStatusEnum.CLOSE.getCode());
                    entry.set("processremark", closeExplain);
                    entry.set("remarkdate", new Date());
                    entry.set("remarkuser", RequestContext.get().getCurrUserId());
                    remarkEntryEntity.add(entry);
                }
                SaveServiceHelper.save(load);
                this.getView().invokeOperation("refresh");
            }
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only closewarn and createriskwork are checked here; every other operation proceeds
        // unchanged.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("closewarn".equals(operateKey)) {
            // 只允许关闭已处理状态的预警
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // A set merges rows that share a primary key.
            Set<Object> eventIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            List<String> tipBillNos = new ArrayList<>(10);
            // The query reads the bill numbers of selected events whose status is not PROCESSED;
            // try-with-resources closes the DataSet.
            try (DataSet rows = QueryServiceHelper.queryDataSet("kd.data.rsa.formplugin.risksetting.RiskEventList", "rsa_riskevent", "billno",
                    new QFilter[]{new QFilter("id", "in", eventIds).and("status", "!=", RiskEventStatusEnum.PROCESSED.getCode())}, null);) {
                while (rows.hasNext()) {
                    tipBillNos.add(rows.next().getString(0));
                }
            }
            // One offender gives a short tip naming its bill number, and several give a message
            // listing them. In both cases the list is refreshed and the operation cancelled; with
            // no offenders closing goes ahead.
            if (tipBillNos.size() == 1) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("所选的风险预警：%s 的状态不是已处理状态，不允许关闭。", "RiskEventList_3", "data-rsa-formplugin", new Object[0]),
                        tipBillNos.get(0)));
                this.getView().invokeOperation("refresh");
                args.setCancel(true);
            } else if (tipBillNos.size() > 1) {
                // The list prints as "[A, B]", and the substring strips the brackets, leaving "A,
                // B".
                String tips = tipBillNos.toString();
                this.getView().showMessage(
                        ResManager.loadKDString("所选的风险预警中，存在以下的预警不是已处理状态，不允许关闭。", "RiskEventList_4",
                                "data-rsa-formplugin", new Object[0]), tips.substring(1,
                                tips.length() - 1), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
                args.setCancel(true);
            }
        } else if ("createriskwork".equals(operateKey)) {
            // Only one distinct event may be selected; selecting two rows of the same event still
            // passes.
            Set<Object> selectDataSet = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (selectDataSet.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("每次只允许选择一个风险预警生成风险事件。", "RiskEventList_5", "data-rsa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            ListSelectedRow selectedRow = args.getListSelectedData().get(0);
            // The event is read through the cache to check its current status before the work is
            // created.
            DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(), "rsa_riskevent");

            // Any status other than CLOSE or PROCESSED gets a tip and is cancelled, CLOSE gets an
            // error and is cancelled, and PROCESSED goes ahead. If no event is found, nothing is
            // cancelled.
            if (riskEvent != null && !RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.get("status")) && !RiskEventStatusEnum.PROCESSED.getCode().equals(riskEvent.get("status"))) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("所选的风险预警：%s的状态不是已处理状态，不允许生成风险事件。", "RiskEventList_6", "data-rsa-formplugin", new Object[0]),
                        riskEvent.get("billno")));
                args.setCancel(true);
            } else if (riskEvent != null && RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.get("status"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该风险预警已关闭。", "RiskEventList_7", "data-rsa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Every follow-up below runs only when the operation reports success.
        super.afterDoOperation(args);
        IFormView view = this.getView();

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("donothing".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.size() >= 1) {
                // The main org of the first selected row is passed for all selected events.
                long orgId = selectedRows.get(0).getMainOrgId();
                Object[] pks = new Object[selectedRows.size()];
                int index = 0;
                for (ListSelectedRow row : selectedRows) {
                    pks[index++] = row.getPrimaryKeyValue();
                }
                // 检测数据中是否有已处理或已关闭的数据
                List<Object> noProcessIds = QueryServiceHelper.queryPrimaryKeys("rsa_riskevent", new QFilter[]{new QFilter("id", "in", pks),
                        new QFilter("status", "in", Arrays.asList(RiskEventStatusEnum.PROCESSED.getCode(), RiskEventStatusEnum.CLOSE.getCode()))}, null,
                        -1);
                // The query returns the selected ids that are already processed or closed. If any
                // is found, the handle form is not opened for any of them.
                if (!noProcessIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅允许对未处理和处理中事件做状态标注。", "RiskEventList_8", "data-rsa-formplugin", new Object[0]));
                    return;
                }
                // The handle form is opened with ACTION_PROCESS, so its close result reaches the
                // marking branch of closedCallBack.
                EventHandleFormPlugin.openHandle(pks, this, ACTION_PROCESS, orgId);
            }
        } else if ("closewarn".equals(operateKey) && (operationResult != null) && operationResult.isSuccess()) {
            // The ids come from the keys of the operation's bill number map and are sent to the
            // dialog as JSON under pkid. closedCallBack reads pkid and closeexplain from the map
            // the dialog returns.
            Map<Object, String> billNos = operationResult.getBillNos();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("rsa_closeevent");
            fsp.setCaption(ResManager.loadKDString("关闭预警", "RiskEventList_9", "data-rsa-formplugin", new Object[0]));
            fsp.setCustomParam("pkid", SerializationUtils.toJsonString(billNos.keySet()));
            // 设置回调
            fsp.setCloseCallBack(new CloseCallBack(this, operateKey));
            // 设置加载的打开方式为模态
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The callback's action id is the operate key "closewarn", which is what
            // closedCallBack matches on.
            this.getView().showForm(fsp);
        } else if ("trackuprisk".equals(operateKey) && (operationResult != null) && operationResult.isSuccess()) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            // The event ids are gathered as Long into a set for the in filter.
            Set<Long> riskEventIdSet = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            QFilter riskFilter = new QFilter("id", "in", riskEventIdSet);
            // At most 10000 event rows are read to collect the linked risk ids. Duplicate risk ids
            // are merged by the set; an event without a risk reads id 0, which is left out.
            DynamicObjectCollection query = QueryServiceHelper.query("rsa_riskevent", "risk.id", new QFilter[]{riskFilter}, null, 10000);
            Set<Object> riskIds = query.stream().map(v -> v.get("risk.id")).filter(id -> !"0".equals(String.valueOf(id))).collect(Collectors.toSet());
            if (riskIds.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RiskEventList_11", "data-rsa-formplugin", new Object[0]));
                return;
            }
            // The linked risks open in a new main tab on the rsa_risk list, limited to exactly
            // these ids through the link-query collection.
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            riskIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
            ListShowParameter lsp = new ListShowParameter();
            lsp.setCaption(ResManager.loadKDString("上查-风险单", "RiskEventList_12", "data-rsa-formplugin", new Object[0]));
            lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            lsp.setBillFormId("rsa_risk");
            // 设置加载的打开方式为MainNewTabPage
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置只能看到当前组织
            lsp.setIsolationOrg(true);
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When the base handler leaves no main org filter, nothing is widened.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter == null) {
            return;
        }
        Object value = mainOrgQFilter.getValue();
        // Only a list value is expanded; a single org value is left as the base handler set it.
        if (value instanceof java.util.List) {
            java.util.List<java.lang.Long> orgIdList = (java.util.List) value;
            if (!orgIdList.isEmpty()) {
                // The selected orgs are expanded to all of their subordinate orgs in the org view
                // passed as "15", and the result replaces the main org filter as org.id in that
                // list.
                List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIdList, true);
                QFilter orgFilter = new QFilter("org.id", "in", subOrgList);
                e.setMainOrgQFilter(orgFilter);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // The hyperlink click is passed straight to the base handler with no extra handling.
        super.billListHyperLinkClick(e);
    }
}
