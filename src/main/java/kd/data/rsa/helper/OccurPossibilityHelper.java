package kd.data.rsa.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发生可能性评分标准 (rsa_occurpossibility)
 */
public final class OccurPossibilityHelper {

    private static final String ENTITY = "rsa_occurpossibility";

    private OccurPossibilityHelper() {
    }

    /**
     * 取分数所在的发生可能性区间(已审核、可用), 区间左开右闭
     *
     * @param score 评估分数
     * @return 区间数据(id,number,name,scorefrom,scoreto), 不在任何区间内或分数为空时返回null
     */
    public static DynamicObject getSingle(BigDecimal score) {
        // For example, with bands (0,5] and (5,10], a score of 5 gives the first band, 5.01 gives
        // the second, and 0 gives null.
        return ScoreBandHelper.getSingle(ENTITY, score);
    }

    /**
     * 取发生可能性评估分数的整体范围
     *
     * @return {最小下限, 最大上限}, 未设置区间时返回空数组
     */
    public static int[] getPeakRange() {
        // For bands (0,5] and (5,10] this gives {0, 10}.
        return ScoreBandHelper.getPeakRange(ENTITY);
    }
}
