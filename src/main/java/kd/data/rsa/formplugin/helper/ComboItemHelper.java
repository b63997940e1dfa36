/*
 * Turns a collection of data objects into dropdown items, using each object's name as the caption
 * and its id, as a string, as the value.
 */
package kd.data.rsa.formplugin.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class ComboItemHelper {

    private ComboItemHelper() {
    }

    /**
     * 根据单据集合构造下拉项列表
     *
     * @param dataList 单据集合
     * @return ComboItem List
     */
    public static List<ComboItem> createComboItemList(Collection<DynamicObject> dataList) {
        // Null or empty input gives a new empty list rather than null, so callers can iterate the
        // result directly.
        if (dataList == null || dataList.isEmpty()) {
            return new ArrayList<>();
        }
        List<ComboItem> comboItemList = new ArrayList<>(dataList.size());
        for (DynamicObject dataDy : dataList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(dataDy.getString("name")));
            comboItem.setValue(dataDy.getString("id"));
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }
}
