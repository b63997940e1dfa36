/*
 * Runs the batch import plugin through the host with JSON rows and checks what lands in the
 * rsa_risk store. Each row names a risk, gives its duty org by number, and carries analysis rows
 * built from (occurrence, result) score pairs. The tests check the score, level and description
 * fields filled on import, the placeholder row that an empty entry gets, and that one invalid row
 * rejects the whole batch.
 */
package kd.data.rsa.formplugin.imexport;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.rsa.formplugin.RiskScales;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskBatchImportPluginTest extends RsaTestBase {

    /**
     * A fresh set of risk scales is created for each test. Its level ids, such as high, are
     * compared against the stored level references.
     */
    private RiskScales s;

    @BeforeEach
    void scales() {
        s = new RiskScales();
    }

    /** An import row of a risk; each score pair becomes an analysis row. */
    private static JSONObject risk(String name, int[]... scores) {
        JSONObject row = new JSONObject();
        row.put("name", name);
        // The duty org is referenced by number, the way an import row gives it.
        row.put("dutyorg", Collections.singletonMap("number", "root"));
        JSONArray entry = new JSONArray();
        for (int[] pair : scores) {
            JSONObject ana = new JSONObject();
            // pair[0] is the occurrence score and pair[1] is the result score.
            ana.put("a_occscore", pair[0]);
            ana.put("a_resultscore", pair[1]);
            entry.add(ana);
        }
        row.put("anaentryentity", entry);
        return row;
    }

    private static DynamicObject[] stored() {
        return BusinessDataServiceHelper.load("rsa_risk", "id,name,riskscore,risklevel,anaentryentity", null);
    }

    @Test
    void importedRiskGetsDescriptionsScoreAndLevel() {
        ApiResult result = Host.runImport(RiskBatchImportPlugin.class, Collections.singletonList(risk("资金风险", new int[] {4, 5})));

        assertTrue(result.getSuccess(), result.getMessage());
        DynamicObject risk = stored()[0];
        // The risk score is the product of the two scores: 4 × 5 = 20.
        assertEquals(20, risk.getBigDecimal("riskscore").intValueExact());
        assertEquals(s.high, risk.get("risklevel_id"));
        DynamicObject row = risk.getDynamicObjectCollection("anaentryentity").get(0);
        // The single analysis row is stored under the name "0".
        assertEquals("0", row.getString("a_name"));
        // The descriptions come from the score scales: occurrence 4 reads 很可能 and result 5 reads
        // 严重. Score 20 maps to the high level and its description 高.
        assertEquals("很可能", row.getString("a_occdesc"));
        assertEquals("严重", row.getString("a_resultdesc"));
        assertEquals(20, row.getBigDecimal("a_score").intValueExact());
        assertEquals(s.high, row.get("a_level_id"));
        assertEquals("高", row.getString("a_leveldesc"));
    }

    @Test
    void pairWithoutMatrixRowAndEmptyEntryImportWithoutLevel() {
        ApiResult result = Host.runImport(RiskBatchImportPlugin.class, Arrays.asList(risk("无矩阵", new int[] {4, 2}), risk("无评估")));

        assertTrue(result.getSuccess(), result.getMessage());
        DynamicObject[] risks = stored();
        // 4 × 2 = 8 still gives a score, but this pair yields no level.
        assertEquals(8, risks[0].getBigDecimal("riskscore").intValueExact());
        assertNull(risks[0].get("risklevel"));
        assertEquals("轻微", risks[0].getDynamicObjectCollection("anaentryentity").get(0).getString("a_resultdesc"));
        // A risk imported with no analysis rows still gets one placeholder row named "0".
        DynamicObjectCollection placeholder = risks[1].getDynamicObjectCollection("anaentryentity");
        assertEquals(1, placeholder.size());
        assertEquals("0", placeholder.get(0).getString("a_name"));
    }

    @Test
    void refusesTheWholeBatchForTwoAnalysisRowsOrAScoreOutOfRange() {
        // These are three separate imports. The first mixes a valid risk with one that has two
        // analysis rows; the other two each put a score just outside one range.
        List<String> messages = Arrays.asList(
                Host.runImport(RiskBatchImportPlugin.class, Arrays.asList(risk("好", new int[] {1, 1}), risk("两行", new int[] {1, 1}, new int[] {2, 2}))).getMessage(),
                Host.runImport(RiskBatchImportPlugin.class, Collections.singletonList(risk("超范围", new int[] {6, 1}))).getMessage(),
                Host.runImport(RiskBatchImportPlugin.class, Collections.singletonList(risk("超范围", new int[] {1, 0}))).getMessage());

        // Occurrence must lie in (0,5] and result in (0,6], so 6 and 0 are each rejected with the
        // message for their own scale.
        assertEquals(Arrays.asList("风险评估单据体分录不能超过一行。",
                "输入的数值不在发生可能性的评估分数范围(0,5]内，请重新输入。",
                "输入的数值不在后果影响程度的评估分数范围(0,6]内，请重新输入。"), messages);
        // Nothing is stored, not even the valid 好 row from the first batch.
        assertEquals(0, stored().length);
    }
}
