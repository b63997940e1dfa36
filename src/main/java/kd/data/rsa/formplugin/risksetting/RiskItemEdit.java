/*
 * Edit-form logic built around the chosen fasindex. Choosing one fills model and defaultdimension,
 * resets numericalunit and valuetype, and rebuilds the numericalunit combo through unitControl
 * according to the index's unitcategory. Changes to valuetype and numericalunit reshape that combo
 * and copy the header unit into every entryentity row's unit. The dimension and index pickers are
 * narrowed by filters built from the chosen index and createorg. On load, records referenced by
 * rsa_riskevent have key fields disabled and greyed. New entry rows take the previous row's end as
 * their start.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.rsa.enums.RiskNumericalUnitEnum;
import kd.data.rsa.external.FasindexHelper;

/**
 * @Description 风险项基础表单插件
 */
public class RiskItemEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * These keys double as property names in propertyChanged and beforeF7Select, so they must
     * match the form's field keys.
     */
    private final static String FIELD_FASINDEX = "fasindex";
    private final static String FIELD_DEFAULTDIMENSION = "defaultdimension";
    private final static String FIELD_OTHERDIMENSION = "otherdimension";
    private final static String FIELD_MODEL = "model";
    private final static String FIELD_CREATEORG = "createorg";

    private final static String CONTROL_PREVIEW = "preview";

    private final static String FIELD_END = "end";
    private final static String FIELD_START = "start";
    private final static String FIELD_NUMERICALUNIT = "numericalunit"; //设置栏的风险基础指标采用的单位
    private final static String FIELD_FASINDEXUNIT = "fasindexunit";   //栏目的指标基础单位
    private final static String FIELD_VALUETYPE = "valuetype";   //指标单位或取值方式

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three pickers share this plugin as listener, and beforeF7Select tells them apart by
        // property name.
        BasedataEdit defaultDimension = this.getControl(FIELD_DEFAULTDIMENSION);
        defaultDimension.addBeforeF7SelectListener(this);
        BasedataEdit otherDimension = this.getControl(FIELD_OTHERDIMENSION);
        otherDimension.addBeforeF7SelectListener(this);
        BasedataEdit fasindex = this.getControl(FIELD_FASINDEX);
        fasindex.addBeforeF7SelectListener(this);


    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy starts with both unit fields hidden, and unitControl then re-shows them according
        // to the copied index's unitcategory. The copied record must carry a fasindex for the cast
        // to work.
        this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT, FIELD_FASINDEXUNIT);
        unitControl(((DynamicObject) this.getModel().getValue(FIELD_FASINDEX)).getString("unitcategory"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object fasindex = this.getModel().getValue(FIELD_FASINDEX);
        // valuetype stays disabled until an index is chosen, and changFasindex enables it at that
        // point.
        if (fasindex == null) {
            this.getView().setEnable(Boolean.FALSE, FIELD_VALUETYPE);
        }
        // The new-record list leaves number, fasindex and valuetype in their normal colour.
        String[] fields = getNonEditField(true);
        nonEditable(fields);
        this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT, FIELD_FASINDEXUNIT);
    }

    private String[] getNonEditField(boolean isNew) {
        // isNew true gives six keys; false adds number, fasindex and valuetype for nine. Callers
        // only use these keys for greying through nonEditable.
        return isNew ? (new String[]{"group", FIELD_CREATEORG, FIELD_DEFAULTDIMENSION, FIELD_MODEL, "ctrlstrategy", FIELD_FASINDEXUNIT}) : (new String[]{"number", FIELD_FASINDEX, "group", FIELD_CREATEORG, FIELD_DEFAULTDIMENSION, FIELD_MODEL, "ctrlstrategy", FIELD_VALUETYPE, FIELD_FASINDEXUNIT});
    }

    @Override
    public void afterLoadData(EventObject e) {
        Long id = (Long) this.getModel().getValue("id");
        // An id of 0 or less is an unsaved record, so the reference query is skipped.
        if (id > 0) {
            // A single exists query decides the lock. setEnable does the disabling, while
            // nonEditable only greys the longer saved-record list.
            if (QueryServiceHelper.exists("rsa_riskevent", new QFilter[]{
                    new QFilter("riskitem", QCP.equals, id)})) {
                //只要该条风险项目有关联的风险事件，无论当前状态是否为“启用”，只禁止编辑风险编号、风险指标和取值方式
                String[] numberFields = new String[]{"number", FIELD_FASINDEX, FIELD_VALUETYPE};
                this.getView().setEnable(Boolean.FALSE, numberFields);
                String[] fields = getNonEditField(false);
                //以下通用字段直接在元数据层面不可编辑
                nonEditable(fields);
            }
        }
        // Runs on every load, referenced or not, so the unit combo and visibility match the stored
        // index. fasindex must be set.
        unitControl(((DynamicObject) this.getModel().getValue(FIELD_FASINDEX)).getString("unitcategory"));
    }

    private void nonEditable(String[] fields) {
        // For each key, sends the patch {id: key, item: {fc: #b2b2b2}}. The patch carries only the
        // font colour, and disabling comes from the setEnable calls.
        for (String field : fields) {
            Map<String, Object> cssMap = new HashMap<>(3);
            cssMap.put("id", field);
            Map<String, Object> itemMap = new HashMap<>();
            // 修改字体颜色，修改为置灰，然后不能编辑
            itemMap.put("fc", "#b2b2b2");
            cssMap.put("item", itemMap);
            this.getView().updateControlMetadata(field, cssMap);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the preview item is handled; any other item key does nothing here.
        if (CONTROL_PREVIEW.equals(evt.getItemKey())) {
            showFasIndexPreviewForm();
        }
    }

    /**
     * 显示报表分析
     */
    private void showFasIndexPreviewForm() {
        // Both an index and a creating org are required, each failing with its own tip. The report
        // opens in a new main tab and receives the index primary key and the org id as a string.
        DynamicObject fasindex = (DynamicObject) this.getModel().getValue(FIELD_FASINDEX);
        if (fasindex == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择指标", "RiskItemEdit_11", "data-rsa-formplugin", new Object[0]));
            return;
        }
        DynamicObject createorg = (DynamicObject) this.getModel().getValue(FIELD_CREATEORG);
        if (createorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织", "RiskItemEdit_2", "data-rsa-formplugin", new Object[0]));
            return;
        }
        ReportShowParameter fsp = new ReportShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("pa_fasindex_testcalculate");
        fsp.setCustomParam("fasindex", fasindex.getPkValue());
        fsp.setCustomParam("useOrgId", String.valueOf(createorg.getPkValue()));
        this.getView().showForm(fsp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first ChangeData entry is read, so a change set with several rows is reduced to
        // one new value.
        Object newValue = changeData[0].getNewValue();
        if (FIELD_FASINDEX.equals(property)) {
            changFasindex((DynamicObject) newValue);
        } else if (FIELD_NUMERICALUNIT.equals(property)) {
            // Copies the header unit into every entryentity row; with zero rows nothing is
            // written.
            int i = this.getModel().getEntryRowCount("entryentity");
            for (int j = 0; j < i; j++) {
                this.getModel().setValue("unit", this.getModel().getValue(FIELD_NUMERICALUNIT), j);
            }
        } else if (FIELD_VALUETYPE.equals(property)) {
            // fasindex must be set here, since unitcategory is read from it.
            String unitCategory = ((DynamicObject) getModel().getValue(FIELD_FASINDEX)).getString("unitcategory");
            // For value type 01 or 03 the unit ends up as percentage in every category. Category 1
            // gets a five-item combo ending in percentage. Category 2 only needs its field shown,
            // because its combo already holds percentage.
            if ("01".equals(newValue) || "03".equals(newValue)) {
                if ("1".equals(unitCategory)) {
                    ComboEdit comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                    List<ComboItem> data = new ArrayList<>(5);
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无",
                            "RiskItemEdit_3", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.NULL.getCode()));
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千",
                            "RiskItemEdit_4", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.THOUSAND.getCode()));
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万",
                            "RiskItemEdit_5", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿",
                            "RiskItemEdit_6", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_7", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                    comboEdit.setComboItems(data);
                } else if ("2".equals(unitCategory)) {
                    this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT);
                }
                // Runs after any combo rebuild so the percentage code is among the items. Category
                // 0 and any other code keep their current combo.
                getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.PERCENTAGE.getCode());
            } else {
                // Any other value type resets the unit to none. Category 1 drops the percentage
                // option, and category 2 hides the field. Category 0 and other codes are left
                // untouched.
                if ("1".equals(unitCategory)) {
                    ComboEdit comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                    List<ComboItem> data = new ArrayList<>(5);
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无",
                            "RiskItemEdit_3", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.NULL.getCode()));
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千",
                            "RiskItemEdit_4", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.THOUSAND.getCode()));
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万",
                            "RiskItemEdit_5", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                    data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿",
                            "RiskItemEdit_6", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));
                    comboEdit.setComboItems(data);
                    getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.NULL.getCode());
                } else if ("2".equals(unitCategory)) {
                    getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.NULL.getCode());
                    this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT);
                }
            }
        }
    }

    private void changFasindex(DynamicObject newFasindex) {
        // otherdimension is always cleared first, since its choices depend on the index.
        this.getModel().setValue(FIELD_OTHERDIMENSION, null);
        if (newFasindex != null) {
            this.getView().setEnable(Boolean.TRUE, FIELD_VALUETYPE);
            // The index's system_id becomes the model value.
            Object pk = newFasindex.get("system_id");
            this.getModel().setValue(FIELD_MODEL, pk);
            //将必备维度添加到默认维度字段中
            DynamicObject org = (DynamicObject) this.getModel().getValue(FIELD_CREATEORG);
            // createorg must be set when an index is chosen. An empty dimension list leaves
            // defaultdimension empty.
            List<Long> dimensionIdList = FasindexHelper.getNecessityDimensionFromFsaindex((Long) newFasindex.getPkValue(), org.getLong("id"));
            Object[] ids = dimensionIdList.toArray(new Object[0]);
            this.getModel().setValue(FIELD_DEFAULTDIMENSION, ids);
            //默认单位和取值方式
            String unitcategory = newFasindex.getString("unitcategory");  //指标基础单位 0“积分/比例”, "1":"金额","2":"数量"
            this.getModel().setValue(FIELD_NUMERICALUNIT, RiskNumericalUnitEnum.NULL.getCode());
            // valuetype is reset before unitControl runs, because unitControl reads it to decide
            // whether percentage is offered. With 00, category 1 gets no percentage item.
            this.getModel().setValue(FIELD_VALUETYPE, "00");
            unitControl(unitcategory);
        } else {
            // Clearing the index also clears the fields derived from it and disables valuetype
            // again.
            this.getView().setEnable(Boolean.FALSE, FIELD_VALUETYPE);
            this.getModel().setValue(FIELD_DEFAULTDIMENSION, null);
            this.getModel().setValue(FIELD_MODEL, null);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String propertyName = property.getName();
        switch (propertyName) {
            case FIELD_FASINDEX:
                // Index choices are limited to systems whose modulerange is the fixed app id or
                // any app whose masterid is that id. The fixed id is appended by hand because the
                // first query returns only the child apps.
                List<Object> appIdList = QueryServiceHelper.queryPrimaryKeys("bos_devportal_bizapp",
                        new QFilter[]{new QFilter("masterid", QCP.equals, "0N9BMKTGBIA0")}, null, -1);//查询子应用
                appIdList.add("0N9BMKTGBIA0");
                List<Object> modelIdList = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",//查询子系统设置
                        new QFilter[]{new QFilter("modulerange", QCP.in, appIdList.toArray(new Object[0]))}, null, -1);
                QFilter filter = new QFilter("system", QCP.in, modelIdList);
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            case FIELD_DEFAULTDIMENSION:
            case FIELD_OTHERDIMENSION:
                // Both dimension pickers need an index first; without one the picker is cancelled
                // with a tip.
                DynamicObject fasindex = (DynamicObject) this.getModel().getValue(FIELD_FASINDEX);
                if (fasindex == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择指标", "RiskItemEdit_11", "data-rsa-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                QFilter qFilter = getFasindexFilter(fasindex, propertyName);
                // A null filter means the helper found no dimensions, so the picker is cancelled
                // instead of opening unfiltered.
                if (qFilter != null) {
                    beforeF7SelectEvent.addCustomQFilter(qFilter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没找到符合条件的维度", "RiskItemEdit_1", "data-rsa-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 返回维度过滤
     */
    private QFilter getFasindexFilter(DynamicObject fasindex, String propertyName) {
        // defaultdimension is limited to the index's necessity dimensions, and any other property
        // to all of its dimensions, both for the creating org. For example, ids [7, 9] give id in
        // (7, 9). A null or empty list returns null. createorg must be set, and the index primary
        // key must be a Long for the cast.
        if (fasindex == null) {
            return null;
        }
        long fasindexId = (long) fasindex.getPkValue();
        DynamicObject org = (DynamicObject) this.getModel().getValue(FIELD_CREATEORG);
        long orgId = org.getLong("id");
        List<Long> idList = null;
        if (FIELD_DEFAULTDIMENSION.equals(propertyName)) {
            idList = FasindexHelper.getNecessityDimensionFromFsaindex(fasindexId, orgId);
        } else {
            idList = FasindexHelper.getDimensionFromFsaindex(fasindexId, orgId);
        }
        if (idList != null && !idList.isEmpty()) {
            return new QFilter("id", QCP.in, idList);
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("newentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Chains ranges: when newentry makes row 2 current, its start becomes row 1's end. Row
            // 0 has no predecessor and keeps its own start.
            int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            if (currentRowIndex > 0) {
                Object endValue = getModel().getValue(FIELD_END, currentRowIndex - 1);
                getModel().setValue(FIELD_START, endValue, currentRowIndex);
            }
        }
        //新建行时，新行的“指标单位”默认为设置栏的值
        if (afterDoOperationEventArgs.getSource() instanceof NewEntry) {
            getModel().setValue("unit", this.getModel().getValue(FIELD_NUMERICALUNIT));
        }
    }

    private void changeItemCaption(String caption) {
        // Relabels fasindexunit by patching its caption metadata. unitControl uses it to switch
        // between the currency and unit captions.
        Map<String, Object> map = new HashMap<>(1);
        map.put("caption", new LocaleString(caption));
        getView().updateControlMetadata(FIELD_FASINDEXUNIT, map);
    }

    /**
     * 处理单位类型的隐藏或者显示
     * <p>
     * "1":"金额","2":"数量"
     * "0":"积分/比例",
     *
     * @param unitcategory
     */
    public void unitControl(String unitcategory) {
        // Rows are synced with the current header unit before anything else, so a null
        // unitcategory still syncs the rows and then returns.
        int i = this.getModel().getEntryRowCount("entryentity");
        for (int j = 0; j < i; j++) {
            this.getModel().setValue("unit", this.getModel().getValue(FIELD_NUMERICALUNIT), j);
        }
        if (unitcategory == null) return;
        // valuetype must be non-null here; 01 and 03 are the codes this method lets add
        // percentage.
        String valuetype = getModel().getValue(FIELD_VALUETYPE).toString();
        switch (unitcategory) {
            case "0":
                // Category 0 shows the unit and hides fasindexunit. Its combo has six choices,
                // from none through permillage, whatever the value type.
                this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT);
                this.getView().setVisible(Boolean.FALSE, FIELD_FASINDEXUNIT);
                ComboEdit comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                List<ComboItem> data = new ArrayList<>();
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无",
                        "RiskItemEdit_3", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.NULL.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千",
                        "RiskItemEdit_4", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.THOUSAND.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万",
                        "RiskItemEdit_5", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿",
                        "RiskItemEdit_6", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_7", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千分比", "RiskItemEdit_8", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.PERMILLAGE.getCode()));
                comboEdit.setComboItems(data);
                break;
            case "1":
                // Category 1 shows both fields. Percentage is added only for value type 01 or 03;
                // for example, 00 yields none, thousand, ten-thousand and hundred-million.
                this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT, FIELD_FASINDEXUNIT);
                ComboEdit comboEdit1 = this.getControl(FIELD_NUMERICALUNIT);
                List<ComboItem> data1 = new ArrayList<>();
                data1.add(new ComboItem(new LocaleString(ResManager.loadKDString("无",
                        "RiskItemEdit_3", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.NULL.getCode()));
                data1.add(new ComboItem(new LocaleString(ResManager.loadKDString("千",
                        "RiskItemEdit_4", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.THOUSAND.getCode()));
                data1.add(new ComboItem(new LocaleString(ResManager.loadKDString("万",
                        "RiskItemEdit_5", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.TENTHOUSAND.getCode()));
                data1.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿",
                        "RiskItemEdit_6", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.HUNDREDMILLION.getCode()));
                if ("01".equals(valuetype) || "03".equals(valuetype)) {
                    data1.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_7", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                }
                comboEdit1.setComboItems(data1);
                this.changeItemCaption(ResManager.loadKDString("指标币别", "RiskItemEdit_9", "data-rsa-formplugin", new Object[0]));
                break;
            case "2":
                // Category 2 shows the unit only for 01 or 03 and offers just none and percentage.
                // fasindexunit is always shown here, captioned as a unit rather than a currency.
                if ("01".equals(valuetype) || "03".equals(valuetype)) {
                    this.getView().setVisible(Boolean.TRUE, FIELD_NUMERICALUNIT);
                } else {
                    this.getView().setVisible(Boolean.FALSE, FIELD_NUMERICALUNIT);
                }
                this.getView().setVisible(Boolean.TRUE, FIELD_FASINDEXUNIT);
                ComboEdit comboEdit2 = this.getControl(FIELD_NUMERICALUNIT);
                List<ComboItem> data2 = new ArrayList<>();
                data2.add(new ComboItem(new LocaleString(ResManager.loadKDString("无",
                        "RiskItemEdit_3", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.NULL.getCode()));
                data2.add(new ComboItem(new LocaleString(ResManager.loadKDString("百分比", "RiskItemEdit_7", "data-rsa-formplugin", new Object[0])), RiskNumericalUnitEnum.PERCENTAGE.getCode()));
                comboEdit2.setComboItems(data2);
                this.changeItemCaption(ResManager.loadKDString("指标单位", "RiskItemEdit_10", "data-rsa-formplugin", new Object[0]));
                break;
            // Any other category leaves visibility and combo items as they were; only the row sync
            // above has taken effect.
            default:
        }
    }
}
