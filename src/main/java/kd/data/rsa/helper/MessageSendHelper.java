/*
 * Notifies evaluators about their evaluation bills. It loads the bills in one query and sends each
 * bill's evaluator a single message. The message has a title, a text naming the bill number and
 * evaluation number, and a link that opens the bill.
 */
package kd.data.rsa.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.url.UrlService;

/**
 * 协同评估的消息通知
 */
public final class MessageSendHelper {

    private static final Log logger = LogFactory.getLog(MessageSendHelper.class);

    private MessageSendHelper() {
    }

    /**
     * 给每张新生成的风险评估单的评估人发送消息, 附单据链接。发送失败只记日志, 不影响已保存的单据
     *
     * @param evalWithIds 风险评估单id
     */
    public static void sendEvalWithMessage(List<Object> evalWithIds) {
        // One try covers the whole loop. An error on one bill stops the messages for every later
        // bill, and the error is only logged.
        try {
            QFilter idFilter = new QFilter("id", "in", evalWithIds);
            for (DynamicObject evalWithDy : BusinessDataServiceHelper.load("rsa_evalwith", "billno, evalno, evaluser", new QFilter[] {idFilter})) {
                Object pkId = evalWithDy.getPkValue();
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setTitle(ResManager.loadKDString("风险评估通知", "MessageSendHelper_0", "data-rsa-formplugin"));
                // The positional specifiers %1$s and %2$s let a translated text place the bill
                // number and evaluation number in either order.
                messageInfo.setContent(String.format(ResManager.loadKDString("请完成风险评估单%1$s的评估（评估号：%2$s）。", "MessageSendHelper_1", "data-rsa-formplugin"),
                        evalWithDy.getString("billno"), evalWithDy.getString("evalno")));
                // The link is built from the platform domain context URL, with the form id and
                // primary key as query parameters.
                messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=rsa_evalwith&pkId=" + pkId);
                messageInfo.setEntityNumber("rsa_evalwith");
                messageInfo.setBizDataId(pkId);
                messageInfo.setUserIds(Collections.singletonList(evalWithDy.getLong("evaluser_id")));
                MessageServiceHelper.sendMessage(messageInfo);
            }
        } catch (Exception e) {
            logger.error("[DATA-RSA] SendEvalWithMessage error!", e);
        }
    }
}
