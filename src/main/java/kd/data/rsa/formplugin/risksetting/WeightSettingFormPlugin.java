/*
 * A popup for editing evaluation weights, either per evaluator user or per organization type,
 * which hands the result back to the parent form as JSON. When the page's data is created, init
 * reads the parent's "scoresumway" and "weightJson" parameters and stores the incoming JSON in
 * "weightjson_tag". It then parses that JSON and fills one entryentity row per map. OK rebuilds
 * the same map shape from the rows, but only once the weights total exactly 100. Cancel, or
 * closing without a button, returns the stored original JSON, with the page-cache key "rollback"
 * keeping beforeClosed from sending a second payload.
 */
package kd.data.rsa.formplugin.risksetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.data.rsa.enums.ScoreSumWayEnum;

/**
 * 权重设置
 *
 */
public class WeightSettingFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(WeightSettingFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only when a new data model is built, so the parent's parameters are read once per
        // opening.
        init();
    }

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two controls are routed to click, which tells them apart by control key.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("btnok", key)) {
            // validate shows its own message when the total is wrong, but an empty grid fails
            // silently and the form stays open.
            if (!validate()) {
                return;
            }
            String scoreSumWay = (String) model.getValue("scoresumway");
            DynamicObjectCollection entryEntityDyCol = model.getEntryEntity("entryentity");
            // If the stored sum way matches neither code, this stays null and the null list is
            // what gets serialized and returned.
            List<Map<String, Object>> weightMapList = null;
            if (StringUtils.equals(ScoreSumWayEnum.PERSON_WEIGHT.getCode(), scoreSumWay)) {
                // The output keys evalUserId and evalWeight are the same keys createEntryEntity
                // reads, so weights survive a round trip through this form.
                weightMapList = entryEntityDyCol.stream().map(dy -> {
                    Map<String, Object> weightMap = new HashMap<>();
                    weightMap.put("evalUserId", dy.getLong("user_id"));
                    weightMap.put("evalWeight", dy.getInt("weight"));
                    return weightMap;
                }).collect(Collectors.toList());
            }
            if (StringUtils.equals(ScoreSumWayEnum.ORG_WEIGHT.getCode(), scoreSumWay)) {
                weightMapList = entryEntityDyCol.stream().map(dy -> {
                    Map<String, Object> weightMap = new HashMap<>();
                    weightMap.put("orgType", dy.getString("org"));
                    weightMap.put("evalWeight", dy.getInt("weight"));
                    return weightMap;
                }).collect(Collectors.toList());
            }
            String weightJson = JSON.toJSONString(weightMapList);
            // 确定时，增加开关来标识是否要返回
            pageCache.put("rollback", "0");
            view.returnDataToParent(weightJson);
            view.close();
            return;
        }

        // 点击取消按钮时，把开关关掉
        if (StringUtils.equals("btncancel", key)) {
            // This is the unedited JSON saved in init, so the parent gets back exactly what it
            // passed in.
            String weightJson = (String) model.getValue("weightjson_tag");
            pageCache.put("rollback", "1");
            view.returnDataToParent(weightJson);
            view.close();
            return;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        // Null means neither button ran, for example when the window is closed directly. Both "0"
        // and "1" skip this fallback.
        String rollback = pageCache.get("rollback");
        if (rollback == null) {
            String weightJson = (String) model.getValue("weightjson_tag");
            view.returnDataToParent(weightJson);
        }
    }

    /**
     * 初始化
     */
    private void init() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String scoreSumWay = view.getFormShowParameter().getCustomParam("scoresumway");
        String weightJson = view.getFormShowParameter().getCustomParam("weightJson");
        // The JSON is saved before any checks, so even after a failed init, cancel or close still
        // return the parent's original value.
        model.setValue("weightjson_tag", weightJson);
        if (StringUtils.isEmpty(scoreSumWay)) {
            view.showErrorNotification(ResManager.loadKDString("初始化失败。", "WeightSettingFormPlugin_0", "data-rsa-formplugin"));
            logger.error("[DATA-RSA] WeightSetting init error!");
            return;
        }
        if (StringUtils.isEmpty(weightJson)) {
            view.showErrorNotification(ResManager.loadKDString("初始化失败。", "WeightSettingFormPlugin_0", "data-rsa-formplugin"));
            logger.error("[DATA-RSA] WeightSetting init error!");
            return;
        }

        List<Map<String, Object>> weightMapList;
        try {
            // Any exception thrown while parsing, or by the emptiness check, is caught below and
            // ends init with the same notice.
            weightMapList = JSON.parseObject(weightJson, new TypeReference<List<Map<String, Object>>>() {
            });
            if (weightMapList.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("初始化失败。", "WeightSettingFormPlugin_0", "data-rsa-formplugin"));
                logger.error("[DATA-RSA] WeightSetting weightMapList isEmpty!");
                return;
            }
        } catch (Exception e) {
            view.showErrorNotification(ResManager.loadKDString("初始化失败。", "WeightSettingFormPlugin_0", "data-rsa-formplugin"));
            logger.error("[DATA-RSA] WeightSetting Json parse error!", e);
            return;
        }

        // The sum way is set only after a successful parse. After any failure the grid stays
        // empty, and OK then does nothing because validate rejects empty rows.
        model.setValue("scoresumway", scoreSumWay);
        createEntryEntity(scoreSumWay, weightMapList);
    }

    private boolean validate() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntityDyCol = model.getEntryEntity("entryentity");
        if (entryEntityDyCol == null || entryEntityDyCol.isEmpty()) {
            return false;
        }
        // Each row's weight is cast to Integer and summed. Rows of 30, 30 and 40 total 100 and
        // pass, while 30, 30 and 30 give 90 and trigger the under-100 notice.
        Integer totalWeight = entryEntityDyCol.stream()
            .map(dy -> (Integer) dy.get("weight"))
            .reduce(0, Integer::sum);
        // Only a total of exactly 100 passes; the two branches differ only in the message shown.
        if (totalWeight < 100) {
            logger.error("[DATA-RSA] WeightSetting validate totalWeight under 100%!");
            view.showErrorNotification(ResManager.loadKDString("评估权重的总值未达到100%，请重新填写。", "WeightSettingFormPlugin_1", "data-rsa-formplugin"));
            return false;
        }
        if (totalWeight > 100) {
            logger.error("[DATA-RSA] WeightSetting validate totalWeight over 100%!");
            view.showErrorNotification(ResManager.loadKDString("评估权重的总值已超过100%，请重新填写。", "WeightSettingFormPlugin_2", "data-rsa-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 创建表格
     *
     * @param scoreSumWay   评估值汇总方式
     * @param weightMapList 权重列表
     */
    private void createEntryEntity(String scoreSumWay, List<Map<String, Object>> weightMapList) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (StringUtils.isEmpty(scoreSumWay)) {
            return;
        }
        if (StringUtils.equals(ScoreSumWayEnum.PERSON_WEIGHT.getCode(), scoreSumWay)) {
            int size = weightMapList.size();
            model.beginInit();
            // All rows are created in one batch and filled by index, so row i takes the i-th map
            // in list order.
            model.batchCreateNewEntryRow("entryentity", size);
            for (int i = 0; i < size; i++) {
                Map<String, Object> weightMap = weightMapList.get(i);
                // The user field takes the raw evalUserId value from the parsed JSON; click later
                // reads it back through the "user_id" property.
                model.setValue("user", weightMap.get("evalUserId"), i);
                model.setValue("weight", weightMap.get("evalWeight"), i);
                // Key "1" tags person-weight rows and "2" tags org-weight rows.
                model.setValue("key", "1", i);
            }
            model.endInit();
            // Refreshes only the entry grid so the rows filled during init mode become visible.
            view.updateView("entryentity");
            return;
        }

        // A sum way matching neither branch leaves the grid without rows.
        if (StringUtils.equals(ScoreSumWayEnum.ORG_WEIGHT.getCode(), scoreSumWay)) {
            int size = weightMapList.size();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", size);
            for (int i = 0; i < size; i++) {
                Map<String, Object> weightMap = weightMapList.get(i);
                model.setValue("org", weightMap.get("orgType"), i);
                model.setValue("weight", weightMap.get("evalWeight"), i);
                model.setValue("key", "2", i);
            }
            model.endInit();
            view.updateView("entryentity");
            return;
        }

    }

}
