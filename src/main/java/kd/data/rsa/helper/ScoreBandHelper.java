/*
 * Reads the score bands of one entity, occurrence likelihood or consequence, and tests scores
 * against them. getBands is the base query, and getSingle and getPeakRange each call it again, so
 * every call queries afresh. inBand is the shared (from, to] test, also used by RiskHelper for the
 * heat map.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 评分区间基础资料(发生可能性、后果影响程度)的公共查询, 区间为左开右闭 (scorefrom, scoreto]
 */
public final class ScoreBandHelper {

    private static final String FIELDS = "id,number,name,scorefrom,scoreto";

    private ScoreBandHelper() {
    }

    /**
     * 已审核且可用、上下限都有值的区间, 按下限升序 (也是风险热力图的坐标轴)
     */
    public static List<DynamicObject> getBands(String entityNumber) {
        // Only audited ("C") and enabled ("1") bands are returned.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, FIELDS, new QFilter[] {statusFilter, enableFilter});
        List<DynamicObject> bands = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (row.get("scorefrom") != null && row.get("scoreto") != null) {
                bands.add(row);
            }
        }
        // Sorting by lower bound in ascending order is what lets getSingle return the band with
        // the smallest lower bound when bands overlap.
        bands.sort(Comparator.comparingInt(row -> row.getInt("scorefrom")));
        return bands;
    }

    /**
     * 分数所在的区间 scorefrom < score <= scoreto, 区间重叠时取下限最小的; 无匹配或分数为空返回null
     */
    static DynamicObject getSingle(String entityNumber, BigDecimal score) {
        if (score == null) {
            return null;
        }
        for (DynamicObject band : getBands(entityNumber)) {
            // Bands are tried in getBands order, and the first one that contains the score wins.
            if (inBand(score, BigDecimal.valueOf(band.getInt("scorefrom")), BigDecimal.valueOf(band.getInt("scoreto")))) {
                return band;
            }
        }
        return null;
    }

    /**
     * 分值是否落在区间 (下限, 上限] 内
     */
    static boolean inBand(BigDecimal score, BigDecimal scoreFrom, BigDecimal scoreTo) {
        // Excludes the lower bound and includes the upper; e.g. for the band (2, 4], scores 2 and
        // 4.1 are outside while 2.5 and 4 are inside.
        return score.compareTo(scoreFrom) > 0 && score.compareTo(scoreTo) <= 0;
    }

    /**
     * 全部区间的范围 [最小下限, 最大上限]; 没有区间时返回空数组
     */
    static int[] getPeakRange(String entityNumber) {
        List<DynamicObject> bands = getBands(entityNumber);
        if (bands.isEmpty()) {
            // Callers must check the length before reading the two elements.
            return new int[0];
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (DynamicObject band : bands) {
            // The smallest lower bound and the largest upper bound, e.g. bands (0,5] and (5,10]
            // give {0, 10}; gaps between bands do not show in the result.
            min = Math.min(min, band.getInt("scorefrom"));
            max = Math.max(max, band.getInt("scoreto"));
        }
        return new int[] {min, max};
    }
}
