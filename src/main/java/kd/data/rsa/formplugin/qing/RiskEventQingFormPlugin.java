/*
 * Feeds risk-event data to the light-analysis (Qing) engine. getMeta and getData both build the
 * same fixed column list from createQingMeta, and createDataIndexMap turns that order into column
 * positions, so rows and metadata stay aligned. getData rebuilds a QFilter from the "qingfilter"
 * custom parameter that openQing sets. It pages risk-event ids, loads only the needed properties,
 * and flattens each event into an Object[] in column order. Finally the other-dimension column is
 * replaced with text produced by DimensionValueHelper.
 */
package kd.data.rsa.formplugin.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.formplugin.helper.DimensionValueHelper;

public class RiskEventQingFormPlugin extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Custom parameter key written by openQing and read back by getListQFilter.
     */
    private static final String CUSTOM_QINGFILTER = "qingfilter";

    @Override
    public QingMeta getMeta(String metaName) {
        // metaName is not consulted; every request gets the same column set.
        return this.createQingMeta();
    }

    private QingMeta createQingMeta() {
        QingMeta qingMeta = new QingMeta();
        // 组织	期间	风险等级	预警编号	预警名称	风险类别	风险检查项 其他维度	指标值	预警状态	处理备注	通知用户列表	影响说明	检查时间
        qingMeta.addColumn(this.createFieldObj("org.name", ResManager.loadKDString("组织", "RiskEventQingFormPlugin_0", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("period.name", ResManager.loadKDString("期间", "RiskEventQingFormPlugin_1", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("risklevel.name", ResManager.loadKDString("风险等级", "RiskEventQingFormPlugin_2", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("billno", ResManager.loadKDString("预警编号", "RiskEventQingFormPlugin_3", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("name", ResManager.loadKDString("预警名称", "RiskEventQingFormPlugin_4", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("riskitem.group.name", ResManager.loadKDString("风险类别", "RiskEventQingFormPlugin_5", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("riskitem.name", ResManager.loadKDString("风险检查项", "RiskEventQingFormPlugin_6", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        // Filled from the raw property in getData, then overwritten with the formatted dimension
        // text after all rows are built.
        qingMeta.addColumn(this.createFieldObj("otherdimensionvalue", ResManager.loadKDString("其他维度和值", "RiskEventQingFormPlugin_7", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        // Only this column is numeric, so getData passes its value through unconverted.
        qingMeta.addColumn(this.createFieldObj("value", ResManager.loadKDString("指标值", "RiskEventQingFormPlugin_8", "data-rsa-formplugin"), QingFieldType.Number.toNumber()));
        qingMeta.addColumn(this.createFieldObj("status", ResManager.loadKDString("预警状态", "RiskEventQingFormPlugin_9", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("remark", ResManager.loadKDString("处理备注", "RiskEventQingFormPlugin_10", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("user.name", ResManager.loadKDString("通知用户列表", "RiskEventQingFormPlugin_11", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        qingMeta.addColumn(this.createFieldObj("influence", ResManager.loadKDString("影响说明", "RiskEventQingFormPlugin_12", "data-rsa-formplugin"), QingFieldType.String.toNumber()));
        // Declared as a date column; getData supplies it as epoch milliseconds from getTime().
        qingMeta.addColumn(this.createFieldObj("checktime", ResManager.loadKDString("检查时间", "RiskEventQingFormPlugin_13", "data-rsa-formplugin"), QingFieldType.Date.toNumber()));
        return qingMeta;
    }

    @Override
    public QingData getData(String dataName, int start, int limit) {
        // 从页面参数中读取过滤条件
        QFilter filter = this.getListQFilter();
        // 创建元数据
        QingMeta qingMeta = this.createQingMeta();
        // Column keys double as property paths for loading, and list positions become the row
        // array indexes.
        List<Field> fieldList = qingMeta.getColumns(); // 获取元数据字段列表
        // 获取字段的下标标识
        Map<String, Integer> dataIndexMap = this.createDataIndexMap(fieldList);
        // 缓存数据行结果
        List<Object[]> rows = new ArrayList<>(10);
        // 查询业务库的数据
        ORM orm = ORM.create();
        // Keyed by row position (0, 1, 2, ...) rather than entity id, so the formatted result can
        // be written back by row index.
        Map<Object, String> dimensionMap = new HashMap<>(limit);
        // 分页查询ID
        List<Long> idList = new ArrayList<>(1000);
        // The Qing start value is shifted down by one before being used as the query offset, so
        // start 1 with limit 100 reads the first 100 ids. try-with-resources closes the DataSet
        // after the ids are copied out.
        try (DataSet dataSet = orm.queryDataSet("getData", "rsa_riskevent", "id", new QFilter[]{filter}, null, start - 1, limit)) {
            for (Row row : dataSet) {
                idList.add(row.getLong("id"));
            }
        }
        if (!idList.isEmpty()) {
            // The sub-type is built from every column key plus "otherdimensionvalue_tag" and
            // "timetype", so the load fetches only these properties; paths such as
            // "riskitem.group.name" pull in the referenced objects.
            Set<String> select = new HashSet<>(fieldList.size());
            select.add("otherdimensionvalue_tag");
            select.add("timetype");
            for (Field field : fieldList) {
                select.add(field.getKey());
            }
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType("rsa_riskevent", select);
            ComboProp statusProp = (ComboProp) type.getProperty("status");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(new Object[0]), type);
            int rowIndex = 0;
            // 遍历查询的数据
            for (DynamicObject dynamicObject : dynamicObjects) {
                Object[] datas = new Object[fieldList.size()];
                int i = 0;
                for (Field qingField : fieldList) {
                    String fieldName = qingField.getKey();
                    if ("status".equals(fieldName)) {
                        // Converts the stored combo value of "status" into the combo item looked
                        // up by that name.
                        datas[i++] = statusProp.getItemByName(dynamicObject.getString(fieldName));
                    } else if ("user.name".equals(fieldName)) {
                        // "user" is a multi-select base data collection whose entries reference
                        // the user through "fbasedataid". For users A and B the builder holds
                        // "A,B," and the trailing comma is cut to give "A,B".
                        DynamicObjectCollection userList = dynamicObject.getDynamicObjectCollection("user");
                        StringBuilder sb = new StringBuilder();
                        if (userList != null) {
                            for (DynamicObject userDy : userList) {
                                sb.append(userDy.getDynamicObject("fbasedataid").getString("name")).append(',');
                            }
                        }
                        datas[i++] = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                    } else if ("checktime".equals(fieldName)) {
                        // Dates are handed to Qing as milliseconds since the epoch.
                        datas[i++] = dynamicObject.getDate(fieldName).getTime();
                    } else if (dynamicObject.containsProperty(fieldName)) {
                        // String-typed columns go through String.valueOf; other columns keep the
                        // raw property value.
                        datas[i++] = qingField.getFieldType() == QingFieldType.String.toNumber() ? String.valueOf(dynamicObject.get(fieldName)) : dynamicObject.get(fieldName);
                    } else {
                        // 部分字段可能是没有的，所以可能出现无法填充的情况, 该列留空
                        i++;
                    }
                }
                // 其他维度 格式化展示
                String dimensionStr = dynamicObject.getString("otherdimensionvalue_tag");
                // rowIndex advances once per loaded object, as does rows, so the key matches the
                // row's position in rows.
                dimensionMap.put(rowIndex++, dimensionStr);
                rows.add(datas);
            }
        }
        // Turns each row's dimension tag into display text keyed by the same row index; a null map
        // leaves the column as loaded.
        Map<Object, String> dimensionNameMap = DimensionValueHelper.processInList(dimensionMap, false);
        // Position of the other-dimension column taken from the shared index map.
        int fieldIndex = dataIndexMap.get("otherdimensionvalue");
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Object[] row = rows.get(rowIndex);
            row[fieldIndex] = dimensionNameMap == null ? row[fieldIndex] : dimensionNameMap.get(rowIndex);
        }
        // 创建轻分析的数据类
        QingData qingData = new QingData();
        // Qing locates each column in the row arrays by key through this map.
        qingData.setDataindex(dataIndexMap);
        qingData.setRows(rows);
        return qingData;
    }

    /**
     * Opens the "rsa_eventqing" form in a new main tab and passes the serialized filter only when
     * one is given. It reuses the caller's parent page id, so the tab hangs under the same parent
     * as the calling form.
     */
    public static void openQing(AbstractFormPlugin plugin, String filterStr) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.getOpenStyle().setTargetKey("_submaintab_");
        fsp.setFormId("rsa_eventqing");
        if (StringUtils.isNotEmpty(filterStr)) {
            fsp.setCustomParam(CUSTOM_QINGFILTER, filterStr);
        }
        FormShowParameter parent = plugin.getView().getFormShowParameter();
        fsp.setParentPageId(parent.getParentPageId());
        plugin.getView().showForm(fsp);
    }

    private Field createFieldObj(String key, String name, int fieldType) {
        Field field = new Field();
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        return field;
    }

    /**
     * Maps each column key to its list position, for example "org.name" to 0 and "checktime" to
     * 13.
     */
    private Map<String, Integer> createDataIndexMap(List<Field> fieldList) {
        int size = fieldList.size();
        Map<String, Integer> dataIndexMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            dataIndexMap.put(fieldList.get(i).getKey(), i);
        }
        return dataIndexMap;
    }

    private QFilter getListQFilter() {
        String filterStr = this.getView().getFormShowParameter().getCustomParam(CUSTOM_QINGFILTER);
        // Returns null when no filter was passed; otherwise the serialized string from openQing is
        // turned back into a QFilter.
        return StringUtils.isEmpty(filterStr) ? null : QFilter.fromSerializedString(filterStr);
    }
}
