/*
 * Marks risk events as processed or in progress, with a remark, through a modal form. A list
 * plugin calls openHandle, which checks the user's permission for the organisation. It then joins
 * the selected event ids into a comma-separated custom parameter and opens rsa_eventhandle with a
 * close callback bound to the list plugin and action id. Clicking OK in that form validates the
 * status choice and the remark, splits the ids back into distinct Longs and hands them to
 * RiskEventHelper.processEvent. It then returns the OK key to the parent and closes.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.EventObject;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskEventStatusEnum;
import kd.data.rsa.helper.RiskEventHelper;

/**
 * 事件处理插件类,用于处理风险事件状态标识及备注说明。
 * 
 */
public class EventHandleFormPlugin extends AbstractFormPlugin {

    /** 传给本表单,需要编辑的风险事件对象主键id */
    private static final String CUSTOM_EVENTID = "eventid";
    /** 本表单的按钮标识: 确定按钮 */
    private static final String CONTROL_OK = "btnok";
    /** 本表单的字段标识: 备注说明 */
    private static final String FIELD_REMARK = "remark";
    /** 本表单的字段标识: 状态标识, 值为true表示已处理 */
    private static final String FIELD_STATUS = "status";
    /** 本表单的字段标识: 处理状态, 值为true表示处理中 */
    private static final String FIELD_PROCESS = "process";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button gets a listener, and click still checks the key before acting.
        this.addClickListeners(new String[] { CONTROL_OK });
    }

    @SuppressWarnings("squid:S3516")
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (CONTROL_OK.equals(control.getKey())) {
            // Both values are unboxed to boolean, so the model must hold a non-null value for each
            // checkbox. If both are ticked, status wins below and the events become PROCESSED.
            boolean status = (boolean) this.getModel().getValue(FIELD_STATUS);
            boolean process = (boolean) this.getModel().getValue(FIELD_PROCESS);
            if (!status && !process) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求选择处理状态。", "EventHandleFormPlugin_1", "data-rsa-formplugin", new Object[0]));
                return;
            }
            String remark = (String) this.getModel().getValue(FIELD_REMARK);
            if (StringUtils.isEmpty(remark)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写备注说明。", "EventHandleFormPlugin_0", "data-rsa-formplugin", new Object[0]));
                return;
            }

            // This is the comma-separated string that openHandle built with arraysToString.
            String eventIdStr = this.getView().getFormShowParameter().getCustomParam(CUSTOM_EVENTID);
            RiskEventStatusEnum statusEnum = null;
            if (status) {
                statusEnum = RiskEventStatusEnum.PROCESSED;
            } else {
                statusEnum = RiskEventStatusEnum.PROCESSIND;
            }
            Object[] ids = stringToArrays(eventIdStr);
            RiskEventHelper.processEvent(ids, statusEnum, remark);
            // The returned key is delivered through the CloseCallBack set in openHandle, so the
            // list plugin can react under its action id.
            this.getView().returnDataToParent(CONTROL_OK);
            this.getView().close();
        }
    }

    /**
     * 打开"状态标识"按钮的界面
     * 
     * @param eventIds
     *            需要标识的风险事件主键ID，必需
     * @param listPlugin
     *            生成按钮的列表插件，回调用，必需
     * @param actionId
     *            生成按钮操作的标识，回调用，必需
     * @param orgId
     *            组织机构ID, 必需
     */
    public static void openHandle(Object[] eventIds, AbstractFormPlugin listPlugin, String actionId, Long orgId) {
        // The permission check runs before the argument checks, so a user without rights sees the
        // notice even when nothing is selected.
        if (!hasPermission(orgId)) {
            listPlugin.getView().showTipNotification(ResManager.loadKDString("无状态标注权限", "EventHandleFormPlugin_2", "data-rsa-formplugin", new Object[0]));
            return;
        }
        // Returning on an empty selection also means arraysToString always gets at least one id,
        // which its trailing-comma trim relies on.
        if (eventIds == null || eventIds.length == 0 || listPlugin == null) {
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("rsa_eventhandle");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(CUSTOM_EVENTID, arraysToString(eventIds));
        fsp.setCloseCallBack(new CloseCallBack(listPlugin, actionId));
        listPlugin.getView().showForm(fsp);
    }

    /**
     * 将对象数组转换为以","分隔的字符串.
     */
    private static String arraysToString(Object[] pks) {
        // Each id is followed by a comma and the last comma is cut off: ids 101 and 102 give
        // "101,102," and then "101,102". An empty array would make the substring end -1 and throw.
        StringBuilder idStr = new StringBuilder();
        for (Object id : pks) {
            idStr.append(id).append(',');
        }
        return idStr.substring(0, idStr.length() - 1);
    }

    /**
     * 将以","分隔的字符串转换为长整型Long类型的数组
     */
    private static Object[] stringToArrays(String idStr) {
        // 逐个解析为Long并去重
        return Stream.of(idStr.split(",")).map(Long::parseLong).distinct().toArray();
    }

    /**
     * 检查标识风险事件的权限.
     * 
     * @param orgId
     *            组织机构的id
     * @return 返回的是是否拥有权限，true -> 有权限；false -> 无权限
     */
    protected static boolean hasPermission(Long orgId) {
        // The check covers the current user's id, the organisation, app "rsa", entity
        // rsa_riskevent and a fixed permission item. A result above zero counts as granted.
        RequestContext context = RequestContext.get();
        return PermissionServiceHelper.checkPermission(context.getCurrUserId(), orgId, "rsa", "rsa_riskevent", "2POLOK68KK/R") > 0;
    }
}
