/*
 * Edit-form plugin for a risk level whose apprange multi-select offers three scope codes. The
 * constructor fills two maps keyed by the same codes: one maps each code to a caption, the other
 * to the entity whose references to this level lock that code. After data binding,
 * createComboitemList combines the two maps with the level's current references and rebuilds the
 * combo items. A scope that is both selected and referenced is shown disabled.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @描述 风险等级表单插件
 */
public class RiskLevelEdit extends AbstractFormPlugin {

    /**
     * 应用范围对应的显示名称及实体key
     */
    private final HashMap<String, String> appRangeMap = new HashMap<>(8);
    /**
     * Keyed like appRangeMap: code "0" to rsa_risk, "1" to rsa_riskevent, "2" to rsa_riskwork.
     */
    private final HashMap<String, String> appRangEntityMap = new HashMap<>(8);

    public RiskLevelEdit() {
        //初始化应用范围的数据
        this.appRangeMap.put("0", ResManager.loadKDString("风险", "RiskLevelEdit_0", "data-rsa-formplugin" , new Object[0]));
        this.appRangeMap.put("1", ResManager.loadKDString("风险预警", "RiskLevelEdit_1", "data-rsa-formplugin" , new Object[0]));
        this.appRangeMap.put("2", ResManager.loadKDString("风险事件", "RiskLevelEdit_2", "data-rsa-formplugin" , new Object[0]));
        this.appRangEntityMap.put("0", "rsa_risk");
        this.appRangEntityMap.put("1", "rsa_riskevent");
        this.appRangEntityMap.put("2", "rsa_riskwork");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs only when apprange has a non-empty value; otherwise the combo keeps its existing
        // items.
        if (this.getModel().getValue("apprange") != null && StringUtils.isNotEmpty(this.getModel().getValue("apprange").toString())){
            MulComboEdit mulComboEdit = this.getControl("apprange");
            List<ComboItem> appRanges = createComboitemList(this.getModel().getValue("apprange").toString());
            mulComboEdit.setComboItems(appRanges);
        }
    }

    private List<ComboItem> createComboitemList(String appRange){
        BasedataEntityType rsaRisklevel = (BasedataEntityType) EntityMetadataCache.getDataEntityType("rsa_risklevel");
        //获取引用关系
        List<BaseDataRefenceKey> refemceList = BaseDataRefrenceHelper.getAllRefs(rsaRisklevel, this.getModel().getValue("id"));
        Set<String> refenceSet = refemceList.stream().filter(v->(
                        v.getRefEntityKey().equals("rsa_risk") ||
                                v.getRefEntityKey().equals("rsa_riskevent") ||
                                v.getRefEntityKey().equals("rsa_riskwork") ||
                                v.getRefEntityKey().equals("rsa_risklevelevacriteria")))
                .map(BaseDataRefenceKey::getRefEntityKey)
                .collect(Collectors.toSet());

        // apprange is read as comma-separated codes, e.g. "0,2" gives the list ["0","2"].
        List<String> rangeList = Arrays.asList(appRange.split(","));
        List<ComboItem> comboItemList = new ArrayList<>(8);
        for (Map.Entry<String, String> entry: this.appRangeMap.entrySet()){
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(entry.getValue()));
            comboItem.setValue(entry.getKey());
            // Worked case: apprange is "0,2" and the only reference comes from
            // rsa_risklevelevacriteria. Code 0 is selected and matches through the extra
            // rsa_risklevelevacriteria rule, so it is disabled. Code 2 is selected, but
            // rsa_riskwork has no reference, so it stays enabled. Code 1 is not selected and is
            // never disabled.
            if (rangeList.contains(entry.getKey()) && (refenceSet.contains(this.appRangEntityMap.get(entry.getKey()))
                    || (entry.getKey().equals("0") && refenceSet.contains("rsa_risklevelevacriteria")))){
                comboItem.setDisable(true);
            }
            comboItemList.add(comboItem);
        }

        return comboItemList;
    }
}
