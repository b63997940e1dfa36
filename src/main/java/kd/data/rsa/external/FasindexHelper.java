/*
 * Reads analysis-platform index data for the risk check: the dimensions an index declares, its
 * stored values for an org and period, and a filter that limits an index to what an org may see.
 * Both dimension getters share one loader that applies this visibility filter. An index hidden
 * from the org therefore yields an empty list, not an error.
 */
package kd.data.rsa.external;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分析平台指标 (pa_fasindex) 的读取
 */
public final class FasindexHelper {

    private static final String ENTITY_FASINDEX = "pa_fasindex";

    private FasindexHelper() {
    }

    /**
     * 取指标的必备维度
     *
     * @param fasindexId 指标id
     * @param orgId      使用组织id
     * @return 必备维度 pa_dimension 的id, 指标不存在或该组织不可用时为空列表
     */
    public static List<Long> getNecessityDimensionFromFsaindex(Long fasindexId, Long orgId) {
        return getDimensions(fasindexId, orgId, true);
    }

    /**
     * 取指标的全部维度
     *
     * @param fasindexId 指标id
     * @param orgId      使用组织id
     * @return 维度 pa_dimension 的id, 指标不存在或该组织不可用时为空列表
     */
    public static List<Long> getDimensionFromFsaindex(Long fasindexId, Long orgId) {
        return getDimensions(fasindexId, orgId, false);
    }

    /**
     * 指标在组织、期间下的取值 (分析平台的指标值 pa_fasindexvalue), 每行一组维度值
     *
     * @param fasindexId 指标id
     * @param orgId      组织id
     * @param timeType   时间类型编码, 即期间所属实体
     * @param periodId   期间id
     * @return 行含 value(指标值) 与 dimensionvalue(维度值 JSON, [{dimensionId, value}]), 没有取到值时为空
     */
    public static DynamicObjectCollection getFasindexValues(long fasindexId, Long orgId, String timeType, Long periodId) {
        // The four conditions are ANDed. timeType has to be the same period entity code the value
        // was stored under, otherwise no row matches.
        QFilter filter = new QFilter("fasindex", QCP.equals, fasindexId).and(new QFilter("org", QCP.equals, orgId))
                .and(new QFilter("timetype", QCP.equals, timeType)).and(new QFilter("period", QCP.equals, periodId));
        return QueryServiceHelper.query("pa_fasindexvalue", "value, dimensionvalue", new QFilter[]{filter});
    }

    /**
     * 该组织可用(可见)的指标
     */
    public static QFilter getAvailableFilter(Long fasindexId, Long orgId) {
        // Combines the id match with the platform base-data visibility filter for the index entity
        // and org. A query using it finds the index only when that org may use it.
        return new QFilter("id", QCP.equals, fasindexId).and(BaseDataServiceHelper.getBaseDataFilter(ENTITY_FASINDEX, orgId));
    }

    /**
     * 按维度分录顺序取该组织可用指标的维度
     */
    private static List<Long> getDimensions(Long fasindexId, Long orgId, boolean necessityOnly) {
        List<Long> dimensionIds = new ArrayList<>();
        // Read through the cache, loading only the id and the two entry fields needed below.
        DynamicObject fasindex = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_FASINDEX,
                "id,entryentity.dimension,entryentity.isnecessity", new QFilter[]{getAvailableFilter(fasindexId, orgId)});
        if (fasindex == null) {
            return dimensionIds;
        }
        for (DynamicObject row : fasindex.getDynamicObjectCollection("entryentity")) {
            long dimensionId = row.getLong("dimension_id");
            // Rows with no dimension (id 0) are dropped. When necessityOnly is set, rows whose
            // isnecessity flag is false are skipped too, and entry order is kept.
            if (dimensionId != 0L && (!necessityOnly || row.getBoolean("isnecessity"))) {
                dimensionIds.add(dimensionId);
            }
        }
        return dimensionIds;
    }
}
