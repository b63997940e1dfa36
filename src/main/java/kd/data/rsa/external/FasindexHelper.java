package kd.data.rsa.external;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分析平台(pa)指标的读取
 */
public final class FasindexHelper {

    private FasindexHelper() {
    }

    /**
     * 指标在组织、期间下的取值, 每行一组维度值
     *
     * @param fasindexId 指标
     * @param orgId      组织
     * @param timeType   时间类型编码, 即期间所属实体
     * @param periodId   期间
     * @return 行含 value(指标值) 与 dimensionvalue(维度值 JSON, [{dimensionId, value}]), 没有取到值时为空
     */
    public static DynamicObjectCollection getFasindexValues(long fasindexId, Long orgId, String timeType, Long periodId) {
        QFilter filter = new QFilter("fasindex", "=", fasindexId).and(new QFilter("org", "=", orgId))
                .and(new QFilter("timetype", "=", timeType)).and(new QFilter("period", "=", periodId));
        return QueryServiceHelper.query("pa_fasindexvalue", "value, dimensionvalue", new QFilter[]{filter});
    }
}
