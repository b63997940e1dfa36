/*
 * Drives a scan-parameter form with three selectors. The scan-organization selector is limited to
 * organizations the user holds a permission for. The risk-item selector is limited to enabled risk
 * items of the chosen organizations. Risk bills are picked in a modal list opened by clicking
 * risktext. The list's result comes back through closedCallBack under action "riskF7" and fills
 * risktext, riskids and riskids_tag; openRiskF7 later reads riskids_tag to preselect rows.
 * Changing the organization or scan object clears every risk-related field, so a selection never
 * outlives the organizations it was filtered by.
 */
package kd.data.rsa.formplugin.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.data.rsa.helper.OrgHelper;

public class ScanParamEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ScanParamEdit.class);


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        // Both the risk list and the risk-item selector are filtered by the selected
        // organizations, so a new organization choice wipes the earlier risk picks and risk item.
        if (StringUtils.equals("scanorg", name)) {
            model.setValue("risktext", null);
            model.setValue("riskids", null);
            model.setValue("riskids_tag", null);
            model.setValue("riskitem", null);
        } else if (StringUtils.equals("scanobject", name)) {
            model.setValue("risktext", null);
            model.setValue("riskids", null);
            model.setValue("riskids_tag", null);
            model.setValue("riskitem", null);
        } else if (StringUtils.equals("risktext", name)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                model.setValue("riskids", null);
                model.setValue("riskids_tag", null);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // risktext works as a clickable field: a click routes through click() to openRiskF7 rather
        // than plain text entry.
        this.addClickListeners("risktext");
        BasedataEdit scanOrgBaseData = this.getControl("scanorg");
        scanOrgBaseData.addBeforeF7SelectListener(this);
        BasedataEdit riskItemBaseData = this.getControl("riskitem");
        riskItemBaseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if (StringUtils.equals("scanorg", key)) {
            // The organization selector only offers ids returned by OrgHelper for the
            // "rsa_riskcheck" entity and the given permission item argument.
            List<Long> permOrgList = OrgHelper.getPermOrgList("rsa_riskcheck", "2P7PKT+JSJPW");
            QFilter idFilter = new QFilter("id", "in", permOrgList);
            evt.addCustomQFilter(idFilter);
        } else if (StringUtils.equals("riskitem", key)) {
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) this.getModel().getValue("scanorg");
            // Without at least one scan organization there is nothing to scope risk items by, so
            // the selector is cancelled with a notification.
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“扫描组织”。", "ScanParamEdit_0", "data-rsa-formplugin"));
                evt.setCancel(true);
                return;
            }
            // scanorg is a multi-select base data collection; each entry's "fbasedataid_id" holds
            // the organization id.
            List<Long> orgIdList = orgDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Combines the base data filter for "rsa_riskitem" over the selected organizations
            // with an "enable" = "1" condition, both applied to the selector.
            QFilter riskItemFilter = BaseDataServiceHelper.getBaseDataFilter("rsa_riskitem", orgIdList, true);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            evt.addCustomQFilter(riskItemFilter);
            evt.addCustomQFilter(enableFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals("riskF7", actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            // A cancelled or empty selection leaves the existing risk fields untouched.
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            Set<Long> riskIdSet = returnData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            // limit(5) on a HashSet keeps five ids in the set's iteration order, not the order the
            // user picked. With 8 rows picked, riskids and risktext cover those 5, while
            // riskids_tag keeps all 8.
            Set<Long> limitRiskIdSet = riskIdSet.stream().limit(5).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", limitRiskIdSet);
            DynamicObjectCollection riskDyCol = QueryServiceHelper.query("rsa_risk", "name", new QFilter[]{idFilter});
            List<String> riskNameList = riskDyCol.stream().map(dy -> dy.getString("name")).collect(Collectors.toList());
            // Names are joined in the order the query returns them, separated by commas.
            this.getModel().setValue("risktext", String.join(",", riskNameList));
            this.getModel().setValue("riskids", JSON.toJSONString(limitRiskIdSet));
            // The full id set is what openRiskF7 parses to preselect rows when the list is
            // reopened.
            this.getModel().setValue("riskids_tag", JSON.toJSONString(riskIdSet));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("risktext", key)) {
            this.openRiskF7();
        }
    }

    private void openRiskF7() {
        DynamicObjectCollection orgDyCol = (DynamicObjectCollection) this.getModel().getValue("scanorg");
        // The risk list is filtered by these organizations, so it is not opened when none is
        // selected.
        if (orgDyCol == null || orgDyCol.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“扫描组织”。", "ScanParamEdit_0", "data-rsa-formplugin"));
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("rsa_risk");
        lsp.setFormId("bos_treelistf7");
        lsp.setCaption(ResManager.loadKDString("风险单列表", "ScanParamEdit_1", "data-rsa-formplugin"));
        lsp.setShowTitle(false);
        lsp.setLookUp(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        // riskids_tag holds a JSON array of ids such as "[1,2]". A parse failure is logged and
        // turned into a business exception, which stops the list from opening.
        String riskIds = (String) this.getModel().getValue("riskids_tag");
        if (StringUtils.isNotEmpty(riskIds)) {
            try {
                List<Long> riskIdList = JSON.parseObject(riskIds, new TypeReference<List<Long>>() { });
                lsp.setSelectedRows(riskIdList.toArray(new Long[0]));
            } catch (Exception e) {
                logger.error("[DATA-RSA] ScanParamEdit json parse error!", e);
                throw new KDBizException(ResManager.loadKDString("数据解析异常！", "ScanParamEdit_2", "data-rsa-formplugin"));
            }
        }
        List<Long> orgIdList = orgDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Only risk bills whose "dutyorg" is one of the selected organizations and whose
        // "billstatus" equals "C" are listed.
        QFilter orgFilter = new QFilter("dutyorg", "in", orgIdList);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        lsp.getListFilterParameter().setFilter(orgFilter.and(statusFilter));
        // The "riskF7" action id is what closedCallBack matches to handle the returned rows.
        lsp.setCloseCallBack(new CloseCallBack(this, "riskF7"));
        this.getView().showForm(lsp);
    }
}
