package kd.data.rsa.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险单(rsa_risk)相关处理
 */
public final class RiskHelper {

    private static final Log logger = LogFactory.getLog(RiskHelper.class);

    /** 应对计划分录及其字段: 预计完成日期、是否完成、是否超期 */
    private static final String CAL_ENTRY = "calentryentity";
    private static final String ESTCOMPLETETIME = "c_estcompletetime";
    private static final String FINISH = "c_finish";
    private static final String OVERTIME = "c_overtime";

    private RiskHelper() {
    }

    /**
     * 更新风险单应对计划的超期标志: 未完成且预计完成日期早于今天零点的为超期("1"), 否则"0"; 有变化才保存
     *
     * @param riskId 风险id
     */
    public static void updateOverDue(Long riskId) {
        try {
            DynamicObject riskDy = BusinessDataServiceHelper.loadSingle(riskId, "rsa_risk");
            if (riskDy == null) {
                return;
            }
            Date todayStart = getTodayStart();
            boolean changed = false;
            DynamicObjectCollection calEntryEntity = riskDy.getDynamicObjectCollection(CAL_ENTRY);
            for (DynamicObject entryDy : calEntryEntity) {
                // 已完成的计划不再判断超期
                if ("1".equals(entryDy.getString(FINISH))) {
                    continue;
                }
                Date estCompleteTime = entryDy.getDate(ESTCOMPLETETIME);
                if (estCompleteTime == null) {
                    continue;
                }
                String overTime = estCompleteTime.before(todayStart) ? "1" : "0";
                if (!overTime.equals(entryDy.getString(OVERTIME))) {
                    entryDy.set(OVERTIME, overTime);
                    changed = true;
                }
            }
            if (changed) {
                SaveServiceHelper.update(riskDy);
            }
        } catch (Exception e) {
            logger.error("[DATA-RSA] RiskHelper updateOverDue error!", e);
        }
    }

    private static Date getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
