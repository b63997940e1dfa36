/*
 * Drives the risk heat map report page: it limits the responsible-organization filter to
 * organizations the user may see, draws the heat map in a custom control, and opens a risk bill
 * when its bill number is clicked in the list. The model field "queryparam" works as a mode flag
 * shared by customEvent, beforeQuery and afterQuery. A cell click caches the control's payload
 * under "riskHeatMapParam", sets the mode to "heatmapclick" and refreshes, so beforeQuery hands
 * that payload to the list query as its custom parameter. afterQuery then sends the control a
 * "clear_loading" event and sets the mode back to "query", where a later refresh drops the cached
 * payload and redraws the map.
 */
package kd.data.rsa.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.rsa.formplugin.helper.ComboItemHelper;
import kd.data.rsa.helper.OrgHelper;
import kd.data.rsa.helper.RiskGroupHelper;
import kd.data.rsa.helper.RiskHelper;
import kd.data.rsa.model.RiskHeatMapModel;

/**
 * @Description: 风险热力图报表表单插件
 */
public class RiskHeatMapReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(RiskHeatMapReportFormPlugin.class);

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // The organization map is loaded once before the loop, and only the "dutyorg" column is
        // changed.
        List<FilterColumn> commonFilterColumnList = contInitEvent.getCommonFilterColumns();
        List<Long> permOrgList = OrgHelper.getPermOrgList("rsa_riskheatmap", "47150e89000000ac");
        QFilter idFilter = new QFilter("id", "in", permOrgList);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter[]{idFilter});
        for (FilterColumn filterColumn : commonFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            // 责任组织下拉只展示有权限的组织，默认选中第一个
            if (StringUtils.equals("dutyorg", fieldName)) {
                List<ComboItem> comboItemList = ComboItemHelper.createComboItemList(orgMap.values());
                // When the user has no permitted organization, the column keeps its default value
                // and items as the framework built them.
                if (!comboItemList.isEmpty()) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    // The first item of the helper's list becomes the preselected organization.
                    commonFilterColumn.setDefaultValue(comboItemList.get(0).getValue());
                    commonFilterColumn.setComboItems(comboItemList);
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The F7 picker reports this field as "dutyorg.id", not the "dutyorg" name used in
        // filterContainerInit, but it is limited by the same permission list.
        if (StringUtils.equals("dutyorg.id", fieldName)) {
            // 控制组织权限
            List<Long> permOrgList = OrgHelper.getPermOrgList("rsa_riskheatmap", "47150e89000000ac");
            QFilter idFilter = new QFilter("id", "in", permOrgList);
            // 根据筛选弹窗的组织字段，设置其F7数据权限
            args.addCustomQFilter(idFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes hyperLinkClick receive the link clicks of the report list control
        // "reportlistap".
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        IReportView view = this.getView();
        String fieldName = event.getFieldName();
        // Only the bill number column acts as a link; clicks on other fields are ignored.
        if (StringUtils.equals("billno", fieldName)) {
            DynamicObject rowDataDy = event.getRowData();
            if (rowDataDy == null) {
                logger.error("[DATA-RSA] Event getRowData is null!");
                return;
            }
            String billNo = rowDataDy.getString("billno");
            // A report row can still show a bill that no longer exists, so the bill is looked up
            // by its number and only its id is read before opening.
            QFilter billNoFilter = new QFilter("billno", "=", billNo);
            // 查询出原单据，检查是否被删除
            DynamicObject riskDy = QueryServiceHelper.queryOne("rsa_risk", "id", new QFilter[]{billNoFilter});
            if (riskDy == null) {
                view.showErrorNotification(String.format(ResManager.loadKDString("该风险单[%s]已被删除或不存在!", "RiskHeatMapReportFormPlugin_0", "data-rsa-formplugin"), billNo));
                return;
            }
            // 风险单已存在，打开详情页
            BillShowParameter billShowParameter = new BillShowParameter();
            // The bill opens by primary key, read-only, in a new main tab, checked against the
            // same permission item that the organization filters use.
            billShowParameter.setPkId(riskDy.getLong("id"));
            billShowParameter.setFormId("rsa_risk");
            billShowParameter.setPermissionEntityId("rsa_risk");
            billShowParameter.setPermissionItemId("47150e89000000ac");
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(billShowParameter);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam reportQueryParam) {
        super.beforeQuery(reportQueryParam);
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getView().getPageCache();
        String queryParamStr = (String) model.getValue("queryparam");
        // "init" clears both the custom parameter and the cached click, but unlike "query" it does
        // not redraw the map.
        if (StringUtils.equals("init", queryParamStr)) {
            // 初始化热力图时, 清除自定义参数和缓存的点击参数
            reportQueryParam.setCustomParam(null);
            pageCache.put("riskHeatMapParam", null);
            return;
        }
        if (StringUtils.equals("heatmapclick", queryParamStr)) {
            // 点击热力图单元格时, 将缓存的点击参数作为自定义参数
            String riskHeatMapParamStr = pageCache.get("riskHeatMapParam");
            // With an empty or missing cached payload, the custom parameter stays as the framework
            // supplied it.
            if (StringUtils.isNotEmpty(riskHeatMapParamStr)) {
                Map<String, Object> customParamMap;
                try {
                    customParamMap = JSON.parseObject(riskHeatMapParamStr, new TypeReference<Map<String, Object>>() {
                    }, new Feature[0]);
                } catch (Exception e) {
                    logger.error("[DATA-RSA] Heatmapclick Json parse error!", e);
                    // If parsing fails, the error is logged and the custom parameter stays
                    // untouched, so the list is not limited to a cell.
                    return;
                }
                if (customParamMap != null) {
                    reportQueryParam.setCustomParam(customParamMap);
                }
            }
            return;
        }
        // Any other mode, null included, leaves the custom parameter and the map untouched.
        if (StringUtils.equals("query", queryParamStr)) {
            // 清除缓存的点击参数
            pageCache.put("riskHeatMapParam", null);
            reportQueryParam.setCustomParam(null);
            // 初始化热力图
            this.createHeatMap();
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        IDataModel model = this.getModel();
        String queryParamStr = (String) model.getValue("queryparam");
        if (StringUtils.equals("heatmapclick", queryParamStr)) {
            // 点击查询完成后解锁热力图
            this.unLockHeatMap();
        }
        // 查询后恢复为 "query"
        model.setValue("queryparam", "query");
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            // Every column gets a header filter and no sorting; the header filter values reach the
            // list data plugin as head filters.
            event.setFilter(true);
            event.setSort(false);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        IReportView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = view.getPageCache();
        // Events from the custom control arrive with the key "heatmapcontrol"; "mounted" draws the
        // map once the control has loaded on the page.
        if (StringUtils.equals("heatmapcontrol", key) && StringUtils.equals("mounted", eventName)) {
            // 风险热力图页面加载完成事件
            this.createHeatMap();
            return;
        }
        if (StringUtils.equals("heatmapcontrol", key) && StringUtils.equals("cell_click", eventName)) {
            // 点击事件
            String eventData = e.getEventArgs();
            // The event args string is cached unparsed and only parsed in beforeQuery; the mode is
            // set before refresh so that the query refresh starts uses the payload.
            pageCache.put("riskHeatMapParam", eventData);
            model.setValue("queryparam", "heatmapclick");
            view.refresh();
            return;
        }
        if (StringUtils.equals("heatmapcontrol", key) && StringUtils.equals("cell_clear_click", eventName)) {
            // 清除点击事件
            view.refresh();
        }
    }

    /**
     * @Description: 创建风险热力图
     */
    private void createHeatMap() {
        IReportView view = this.getView();
        IPageCache pageCache = view.getPageCache();

        // 获取风险热力图配置模板: 含X轴模型和Y轴模型
        RiskHeatMapModel riskHeatMapModel = RiskHeatMapModel.create();
        // 将模型信息缓存到页面缓存中
        pageCache.put("riskHeatMapModel", SerializationUtils.toJsonString(riskHeatMapModel));

        // 获取风险热力图坐标轴
        List<RiskHeatMapModel.XAxisModel> xAxisModelList = riskHeatMapModel.getxAxisModelList();
        List<RiskHeatMapModel.YAxisModel> yAxisModelList = riskHeatMapModel.getyAxisModelList();

        // 从报表过滤方案当中获取筛选参数
        List<QFilter> qFilters = this.getQFilter(this.getQueryParam());
        // Cells are computed from the same expanded filters as the list plus the axis model, so
        // each cell lines up with one x and y pair.
        List<RiskHeatMapModel.CellModel> cellModelDataList = RiskHelper.getHeatMapData(qFilters, riskHeatMapModel);

        CustomControl customControl = this.getControl("heatmapcontrol");
        Map<String, Object> dataMap = new HashMap<>();
        // "create" makes the control draw the full map from the axes, cells and localized axis
        // labels in this payload.
        dataMap.put("event", "create");

        // 传入X轴和Y轴标签
        dataMap.put("xAxisLabel", ResManager.loadKDString("后果影响程度", "RiskHeatMapReportFormPlugin_1", "data-rsa-formplugin"));
        dataMap.put("yAxisLabel", ResManager.loadKDString("发生可能性", "RiskHeatMapReportFormPlugin_2", "data-rsa-formplugin"));

        dataMap.put("xAxis", xAxisModelList);
        dataMap.put("yAxis", yAxisModelList);
        dataMap.put("cells", cellModelDataList);
        // A fresh timestamp makes each payload differ from the one before, even when axes and
        // cells are the same.
        dataMap.put("date", new Date().getTime());
        customControl.setData(dataMap);
    }

    /**
     * @Description: 解锁风险热力图
     */
    private void unLockHeatMap() {
        CustomControl customControl = this.getControl("heatmapcontrol");
        Map<String, Object> dataMap = new HashMap<>();
        // "clear_loading" ends the loading state the control shows during a click-driven query,
        // and it sends no cell data.
        dataMap.put("event", "clear_loading");
        dataMap.put("date", new Date().getTime());
        customControl.setData(dataMap);
    }

    /**
     * @Description: 过滤查询参数
     * 责任组织和风险分组条件扩展为包含下级组织和下级分组
     */
    private List<QFilter> getQFilter(ReportQueryParam reportQueryParam) {
        // The status filter always comes first. Then each panel filter on organization or group
        // with a nonzero id is widened. For example, "dutyorg.id = 100" becomes "dutyorg.id in"
        // the list OrgHelper returns for 100. An id of 0 means nothing was chosen, and the
        // original filter passes through unchanged. Long.parseLong throws when the value's text is
        // not an integer.
        List<QFilter> resultQFilterList = new ArrayList<>();
        // 只统计单据状态为 C、D 的风险单
        QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"C", "D"});
        resultQFilterList.add(billStatusFilter);

        List<QFilter> qFilterList = reportQueryParam.getFilter().getQFilters();
        for (QFilter qFilter : qFilterList) {
            String property = qFilter.getProperty();
            // 责任组织：包含下级组织
            if (StringUtils.equals("dutyorg.id", property)) {
                long orgId = Long.parseLong(qFilter.getValue().toString());
                if (orgId != 0L) {
                    List<Long> subOrgList = OrgHelper.getSubOrgList(Collections.singletonList(orgId));
                    QFilter dutyOrgFilter = new QFilter("dutyorg.id", "in", subOrgList);
                    resultQFilterList.add(dutyOrgFilter);
                    continue;
                }
            }
            // 风险分组：包含下级分组
            if (StringUtils.equals("group.id", property)) {
                long groupId = Long.parseLong(qFilter.getValue().toString());
                if (groupId != 0L) {
                    List<Long> subGroupList = RiskGroupHelper.getSubGroupListById(groupId);
                    QFilter groupFilter = new QFilter("group.id", "in", subGroupList);
                    resultQFilterList.add(groupFilter);
                    continue;
                }
            }
            resultQFilterList.add(qFilter);
        }
        return resultQFilterList;
    }
}
