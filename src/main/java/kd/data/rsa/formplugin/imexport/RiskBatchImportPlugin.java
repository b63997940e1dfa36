/*
 * Imports risk records into the rsa_risk bill: each imported bill's data is checked in beforeSave,
 * then enriched in save before the framework's own save runs. Validation allows at most one
 * analysis-entry row and requires its occurrence and result-effect scores to match preset
 * evaluation criteria, otherwise a KDBizException stops the import. Enrichment then writes into
 * the same JSON the criterion names, the risk level found for the pair of criteria, and the
 * product of the two scores. Both steps read the scores through the same helper lookups, so an
 * entry that passed validation is enriched from the same criteria.
 */
package kd.data.rsa.formplugin.imexport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.data.rsa.helper.OccurPossibilityHelper;
import kd.data.rsa.helper.ResultEffectHelper;
import kd.data.rsa.helper.RiskLevelEvalCriteriaHelper;

/**
 * 单编辑页面风险清单，单行导入，数据处理
 */
public class RiskBatchImportPlugin extends BatchImportPlugin {
    private static final Log logger = LogFactory.getLog(RiskBatchImportPlugin.class);

    /**
     * Binds this import plugin to the rsa_risk form.
     */
    public String getBillFormId() {
        return "rsa_risk";
    }

    /**
     * 数据转换前预处理
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger importLogger) {
        // Validates every bill before handing the list to the framework; the first invalid bill
        // throws and the rest are not processed.
        for (ImportBillData importBillData : billdatas) {
            JSONObject data = importBillData.getData();
            this.validateData(data);
        }

        super.beforeSave(billdatas, importLogger);
    }

    /**
     * 数据转换，在实体类型转换类转换之前
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger importLogger) {
        // Mutates each row's JSON in place, so the framework's save sees the filled-in names,
        // descriptions, level and score.
        for (ImportBillData importBillData : rowdatas) {
            JSONObject data = importBillData.getData();
            this.processData(data);
        }

        return super.save(rowdatas, importLogger);
    }

    /**
     * 批量导入数据合法性校验
     * <p>
     * - 只支持1行风险记录数据
     * - 预置的发生可能性评估分数、后果影响分数，做一次合法性校验
     * - 合法性校验：分数是否在预置评估标准的范围内
     */
    private void validateData(JSONObject data) {
        if (data == null) {
            logger.error("[DATA-RSA] RiskBatchImportPlugin validateData data empty!");
            throw new KDBizException(ResManager.loadKDString("数据为空。", "RiskBatchImportPlugin_0", "data-rsa-formplugin", new Object[0]));
        }
        // A missing or empty analysis entry skips all score checks; processData later adds a
        // placeholder row for the empty case.
        JSONArray anaEntry = data.getJSONArray("anaentryentity");
        if (anaEntry == null || anaEntry.isEmpty()) {
            return;
        }
        if (anaEntry.size() > 1) {
            logger.error("[DATA-RSA] RiskBatchImportPlugin validateData anaEntry oversize!");
            throw new KDBizException(ResManager.loadKDString("风险评估单据体分录不能超过一行。", "RiskBatchImportPlugin_1", "data-rsa-formplugin", new Object[0]));
        }

        // The single row is validated; getSingle returning null means the score lies outside every
        // preset criterion, and the error shows the overall range as a half-open interval (low,
        // high].
        JSONObject anaEntryData = (JSONObject) anaEntry.get(0);
        BigDecimal occScore = anaEntryData.getBigDecimal("a_occscore");
        DynamicObject occDy = OccurPossibilityHelper.getSingle(occScore);
        if (occDy == null) {
            int[] peakRange = OccurPossibilityHelper.getPeakRange();
            logger.error("[DATA-RSA] RiskBatchImportPlugin validateData occDy is null!");
            throw new KDBizException(String.format(ResManager.loadKDString("输入的数值不在发生可能性的评估分数范围(%1$s,%2$s]内，请重新输入。", "RiskBatchImportPlugin_2", "data-rsa-formplugin", new Object[0]), peakRange[0], peakRange[1]));
        }

        // The result-effect score is checked the same way, and only after the occurrence score has
        // passed.
        BigDecimal resultScore = anaEntryData.getBigDecimal("a_resultscore");
        DynamicObject resDy = ResultEffectHelper.getSingle(resultScore);
        if (resDy == null) {
            int[] peakRange = ResultEffectHelper.getPeakRange();
            logger.error("[DATA-RSA] RiskBatchImportPlugin validateData resDy is null!");
            throw new KDBizException(String.format(ResManager.loadKDString("输入的数值不在后果影响程度的评估分数范围(%1$s,%2$s]内，请重新输入。", "RiskBatchImportPlugin_3", "data-rsa-formplugin", new Object[0]), peakRange[0], peakRange[1]));

        }
    }

    /**
     * 数据预处理
     * <p>
     * - 评估单据体分录名称
     * - 匹配可能性程度，结果影响程度，填充额外数据
     */
    private void processData(JSONObject data) {
        if (data == null) {
            return;
        }
        JSONArray anaEntry = data.getJSONArray("anaentryentity");
        // With no entry array at all, nothing is added or derived.
        if (anaEntry == null) {
            return;
        }
        // An empty entry gets one row carrying only the fixed name "0", so the entry's
        // required-name check passes; no descriptions, level or score are set.
        if (anaEntry.isEmpty()) {
            JSONObject anaEntryData = new JSONObject();
            anaEntryData.put("a_name", "0");
            anaEntry.add(anaEntryData);

        } else {
            JSONObject anaEntryData = (JSONObject) anaEntry.get(0);
            //分录名称写死，否则无法执行保存前检查，只会提示“请输入名称”
            anaEntryData.put("a_name", "0");

            BigDecimal occScore = anaEntryData.getBigDecimal("a_occscore");
            DynamicObject occDy = OccurPossibilityHelper.getSingle(occScore);
            if (occDy != null) {
                // The description is the matched criterion's name.
                anaEntryData.put("a_occdesc", occDy.getString("name"));
            }
            BigDecimal resultScore = anaEntryData.getBigDecimal("a_resultscore");
            DynamicObject resDy = ResultEffectHelper.getSingle(resultScore);
            if (resDy != null) {
                anaEntryData.put("a_resultdesc", resDy.getString("name"));
            }
            // The risk level is looked up by the ids of both criteria, so it is set only when both
            // scores matched; it is written to the entry row and to the header's risklevel.
            if (occDy != null && resDy != null) {
                DynamicObject riskLevelEvaDy = RiskLevelEvalCriteriaHelper.getSingle(occDy.getLong("id"), resDy.getLong("id"));
                if (riskLevelEvaDy != null && riskLevelEvaDy.get("risklevelid") != null) {
                    DynamicObject riskLevelDy = riskLevelEvaDy.getDynamicObject("risklevelid");
                    String riskLevelName = riskLevelEvaDy.getString("risklevelid.name");
                    anaEntryData.put("a_level", riskLevelDy);
                    anaEntryData.put("a_leveldesc", riskLevelName);
                    data.put("risklevel", riskLevelDy);
                }
            }
            // Example: occurrence score 3 and result score 4 give 12, stored both as the entry's
            // a_score and the bill's riskscore.
            BigDecimal aScore = occScore.multiply(resultScore);
            anaEntryData.put("a_score", aScore);
            data.put("riskscore", aScore);
        }
    }
}
