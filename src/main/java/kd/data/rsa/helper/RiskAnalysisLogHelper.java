/*
 * Writes a history record for one risk analysis row. It copies the row's scores, descriptions,
 * total score, level, level description and evaluation bill number into a new record. The record
 * is also tagged with the risk, the current user and the current time.
 */
package kd.data.rsa.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险分析记录(rsa_riskanalysislog): 保存风险分析分录的历史
 */
public final class RiskAnalysisLogHelper {

    private static final Log logger = LogFactory.getLog(RiskAnalysisLogHelper.class);

    private static final String ENTITY = "rsa_riskanalysislog";

    private RiskAnalysisLogHelper() {
    }

    /**
     * 记录一次风险分析: 复制分析分录的评分、描述、等级、评估号, 以及风险、时间和操作人。失败只记日志, 不影响单据保存
     *
     * @param riskId 风险id
     * @param anaEntryRow 风险分析分录行 (anaentryentity)
     */
    public static void save(Long riskId, DynamicObject anaEntryRow) {
        try {
            DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            logDy.set("risk", riskId);
            logDy.set("ananame", anaEntryRow.getString("a_name"));
            logDy.set("occscore", anaEntryRow.getBigDecimal("a_occscore"));
            logDy.set("occdesc", anaEntryRow.getString("a_occdesc"));
            logDy.set("resultscore", anaEntryRow.getBigDecimal("a_resultscore"));
            logDy.set("resultdesc", anaEntryRow.getString("a_resultdesc"));
            logDy.set("score", anaEntryRow.getBigDecimal("a_score"));
            // The level is stored by primary key. An empty level is stored as null instead of
            // throwing.
            DynamicObject levelDy = anaEntryRow.getDynamicObject("a_level");
            logDy.set("level", levelDy == null ? null : levelDy.getPkValue());
            logDy.set("leveldesc", anaEntryRow.getString("a_leveldesc"));
            logDy.set("evalbillno", anaEntryRow.getString("a_evalbillno"));
            logDy.set("creator", RequestContext.get().getCurrUserId());
            logDy.set("createtime", new Date());
            // The record is saved on its own. Any exception is caught and logged, so the caller
            // carries on without the record.
            SaveServiceHelper.save(new DynamicObject[] {logDy});
        } catch (Exception e) {
            logger.error("[DATA-RSA] RiskAnalysisLogHelper save error!", e);
        }
    }
}
