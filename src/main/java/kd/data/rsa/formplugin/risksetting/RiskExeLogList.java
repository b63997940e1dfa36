/*
 * Changes the default values of the common filter only when the list was opened with a non-empty
 * riskCheckForm custom parameter. The org.id filter gets an empty default, and the timetype filter
 * takes the caller's timetype parameter.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

/**
 * @Description 运行记录列表
 */
public class RiskExeLogList extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String riskCheckForm = fsp.getCustomParam("riskCheckForm");
        if (StringUtils.isNotEmpty(riskCheckForm)) {
            List<FilterColumn> columns = args.getCommonFilterColumns();
            Object timeType = fsp.getCustomParam("timetype");
            for (FilterColumn column : columns) {
                if ("org.id".equals(column.getFieldName())) {
                    // An empty list means no organization is preselected, instead of whatever
                    // default the org filter would otherwise carry.
                    column.setDefaultValues(new ArrayList(0));
                } else if ("timetype".equals(column.getFieldName())) {
                    // If there is no timetype parameter, the default becomes an empty string
                    // rather than null.
                    column.setDefaultValues(new Object[] {timeType == null ? "" : timeType});
                }
            }
        }
    }

}
