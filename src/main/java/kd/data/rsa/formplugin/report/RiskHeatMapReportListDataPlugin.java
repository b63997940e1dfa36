/*
 * Supplies the rows of the risk heat map report list. query builds its filters from the filter
 * panel and from the column header filters, reads the clicked cell's axis ranges from the custom
 * parameter, and passes both to RiskHelper.getHeatMapListDataSet. The panel filters are widened
 * the same way as in the form plugin's getQFilter. Header filters on base data columns compare by
 * name, and those on numeric columns compare as BigDecimal.
 */
package kd.data.rsa.formplugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.data.rsa.helper.OrgHelper;
import kd.data.rsa.helper.RiskGroupHelper;
import kd.data.rsa.helper.RiskHelper;

/**
 * @Description: 风险热力图报表数据插件
 */
public class RiskHeatMapReportListDataPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(RiskHeatMapReportListDataPlugin.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        try {
            List<QFilter> qFilterList = this.getQFilters(reportQueryParam);
            Map<String, Object> extraParamMap = this.getExtraParam(reportQueryParam);
            return RiskHelper.getHeatMapListDataSet(qFilterList, extraParamMap);
        }  catch (Exception e) {
            logger.error("[DATA-RSA] RiskHeatMapReportListDataPlugin query error!", e);
            throw new KDBizException(e.getMessage());
        }
    }

    private List<QFilter> getQFilters(ReportQueryParam reportQueryParam) {
        List<QFilter> resultQFilterList = new ArrayList<>();
        // 只统计单据状态为 C、D 的风险单
        QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"C", "D"});
        resultQFilterList.add(billStatusFilter);

        // 责任组织和风险分组扩展为包含下级, 其它筛选条件直接使用
        List<QFilter> qFilterList = reportQueryParam.getFilter().getQFilters();
        for (QFilter qFilter : qFilterList) {
            String property = qFilter.getProperty();
            // 责任组织：包含下级组织
            if (StringUtils.equals("dutyorg.id", property)) {
                long orgId = Long.parseLong(qFilter.getValue().toString());
                // An id of 0 means no organization was chosen, and the filter falls through
                // unchanged to the end of the loop.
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
                // Same rule as the organization: a nonzero group id becomes "group.id in" the
                // group's sub-group list, and 0 passes through.
                if (groupId != 0L) {
                    List<Long> subGroupList = RiskGroupHelper.getSubGroupListById(groupId);
                    QFilter groupFilter = new QFilter("group.id", "in", subGroupList);
                    resultQFilterList.add(groupFilter);
                    continue;
                }
            }
            resultQFilterList.add(qFilter);
        }

        // 表头筛选：
        // 1.风险分组、风险等级、责任组织按名称过滤
        // 2.风险评分、风险损失、风险事件数、工单数转为数值比较
        // 3.其余条件直接使用
        List<QFilter> headFilterList = reportQueryParam.getFilter().getHeadFilters();
        for (QFilter qFilter : headFilterList) {
            String property = qFilter.getProperty();
            if (StringUtils.equals("group", property) || StringUtils.equals("risklevel", property) || StringUtils.equals("dutyorg", property)) {
                String cp = qFilter.getCP();
                Object value = qFilter.getValue();
                // For example, a header filter "group like Ops" becomes "group.name like Ops" with
                // the same operator and value.
                QFilter baseDataFilter = new QFilter(property + ".name", cp, value);
                resultQFilterList.add(baseDataFilter);
                continue;
            }
            if (StringUtils.equals("riskscore", property) || StringUtils.equals("lossamount", property)
                || StringUtils.equals("riskeventnum", property) || StringUtils.equals("riskworknum", property)) {
                String cp = qFilter.getCP();
                // The header filter delivers these numbers as strings, decimals included (for
                // example "12.5"). The cast fails on values that are not strings.
                String value = (String) qFilter.getValue();
                // For example "riskscore >= 12.5" compares against BigDecimal 12.5; a non-numeric
                // string throws NumberFormatException, which query turns into a KDBizException.
                QFilter numericFilter = new QFilter(property, cp, new BigDecimal(value));
                resultQFilterList.add(numericFilter);
                continue;
            }
            resultQFilterList.add(qFilter);
        }
        return resultQFilterList;
    }

    // 处理额外的参数, 即热力图 x轴区段和y轴区段
    private Map<String, Object> getExtraParam(ReportQueryParam reportQueryParam) {
        Map<String, Object> extraParamMap = reportQueryParam.getCustomParam();
        // With no custom parameter, as after a plain query or init, the list is not limited by
        // range.
        if (extraParamMap == null || extraParamMap.isEmpty()) {
            return new HashMap<>();
        }
        // Only a map that holds both keys is passed on whole, as the cell-click payload does; a
        // map missing either key yields an empty map, so the list is not limited to a cell.
        if (extraParamMap.containsKey("xRange") && extraParamMap.containsKey("yRange")) {
            // 点击查询, 包含点击位置的 x 和 y轴区段范围
            return extraParamMap;
        }
        // 其余情况不按区段过滤
        return new HashMap<>();
    }
}
