/*
 * Saves the test scoring standard: four audited, enabled bands, two risk levels, and three matrix
 * rows that each link an occurrence band and an effect band to a level. Fields initialise in
 * declaration order, so every band and level id exists before the criterion() calls that reference
 * them.
 */
package kd.data.rsa.formplugin;

/**
 * 测试用评分标准：发生可能性 (0,2] 不太可能、(2,5] 很可能；后果影响 (0,3] 轻微、(3,6] 严重；
 * 风险等级 低、高；风险矩阵 不太可能×轻微=低、不太可能×严重=低、很可能×严重=高（很可能×轻微 无矩阵行）
 */
public final class RiskScales {
    public final long occLow = band("rsa_occurpossibility", "O1", "不太可能", 0, 2);
    public final long occHigh = band("rsa_occurpossibility", "O2", "很可能", 2, 5);
    public final long resLow = band("rsa_resulteffect", "R1", "轻微", 0, 3);
    public final long resHigh = band("rsa_resulteffect", "R2", "严重", 3, 6);
    public final long low = RsaTestBase.save("rsa_risklevel", "number", "L1", "name", "低", "status", "C");
    public final long high = RsaTestBase.save("rsa_risklevel", "number", "L2", "name", "高", "status", "C");
    public final long lowLow = criterion(occLow, resLow, low, "00");
    public final long lowHigh = criterion(occLow, resHigh, low, "03");
    public final long highHigh = criterion(occHigh, resHigh, high, "23");

    /** An audited, enabled band (scorefrom, scoreto]. */
    public static long band(String entity, String number, String name, int from, int to) {
        return RsaTestBase.save(entity, "number", number, "name", name, "scorefrom", from, "scoreto", to, "status", "C", "enable", "1");
    }

    /**
     * Saved with status C and enable 1, the same as the bands.
     */
    public static long criterion(long occ, long res, long level, String number) {
        return RsaTestBase.save("rsa_risklevelevacriteria", "number", number, "occurpossibilityid", occ,
                "resulteffectid", res, "risklevelid", level, "status", "C", "enable", "1");
    }
}
