/*
 * Early-warning message handler for risk events. For each warned record it marks the matching
 * rsa_riskevent as sent and returns a message whose content link opens that event. No merged
 * message is built, so messages exist only one record at a time.
 */
package kd.data.rsa.formplugin.earlywarming;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/***
 * 预警消息处理插件
 *
 */
public class RSAMessageHandlingPlugin implements IEarlyWarnMessageHandler {

    private static final Log logger = LogFactory.getLog(RSAMessageHandlingPlugin.class);

    /**
     * 构建单个消息：将风险事件的发送状态置为已发送，并生成指向该风险事件的消息链接
     *
     * @param earlyWarnContext 预警运行时上下文
     * @param dynamicObject 用于构建消息的目标数据
     * @return kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo
     */
    @Override
    public EarlyWarnMessageInfo singleMessageBuilder(DynamicObject dynamicObject, EarlyWarnContext earlyWarnContext) {
        // The receiver list is read before the null checks. Without any receiver types, no message
        // is built and the event is not updated.
        WarnSchedule warnSchedule = earlyWarnContext.getWarnSchedule();
        List<WarnMessageReceiverType> receiverTypeList = warnSchedule.getMessageConfig().getReceiverTypes();//获取接收人类型信息
        //断言-判空
        if (dynamicObject == null) {
            return null;
        }
        if (receiverTypeList == null || receiverTypeList.isEmpty()) {
            return null;
        }

        // The warned record's id is used as the risk event's primary key. If no event loads for
        // it, null is returned and nothing is saved.
        long pkId = dynamicObject.getLong("id");
        //更新数据内容
        DynamicObject riskEventDy = BusinessDataServiceHelper.loadSingle(pkId, "rsa_riskevent");
        if (riskEventDy != null) {
            riskEventDy.set("sendstatus", "1");
            // The status is saved immediately, before the message object is created.
            SaveServiceHelper.update(riskEventDy);
            logger.info("[DATA-RSA] EarlyWarn updateRiskEvent sendstatus success!");
            //构造消息
            EarlyWarnMessageInfo messageInfo = new EarlyWarnMessageInfo();
            // For example, pkId 1001 gives the domain context URL followed by
            // /index.html?formId=rsa_riskevent&pkId=1001.
            String contentUrl = UrlService.getDomainContextUrl() + "/index.html?formId=rsa_riskevent&pkId=" + pkId;
            messageInfo.setContentUrl(contentUrl);
            return messageInfo;
        }
        return null;
    }

    /**
     * 不构建合并消息
     * @param earlyWarnContext 预警运行时上下文
     * @return kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo
     */
    @Override
    public EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext earlyWarnContext) {
        return null;
    }
}
