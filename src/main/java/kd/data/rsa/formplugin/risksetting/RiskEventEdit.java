/*
 * Shows and edits a risk warning bill whose entry grid gets extra text columns at runtime, one per
 * statistic dimension parsed from the bill's dimension tag. getEntityType clones the entity type
 * and adds a text property per dimension. afterLoadData then draws matching grid columns and
 * editors and fills each row with display values. The dimension list is kept as JSON in the page
 * cache so both steps use the same keys. The rest of the plugin handles the close-warning,
 * status-marking and risk-work actions, re-checking the stored status before acting and refreshing
 * the view afterwards.
 */
package kd.data.rsa.formplugin.risksetting;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskEventStatusEnum;
import kd.data.rsa.enums.RiskNumericalUnitEnum;
import kd.data.rsa.formplugin.helper.DimensionValueHelper;
import kd.data.rsa.formplugin.model.DimensionColumn;

/**
 * Also listens for row clicks on the entry grid, registered in registerListener.
 */
public class RiskEventEdit extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Key of the entry grid that receives both the fixed display columns and the generated
     * dimension columns.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    //模型字段
    private static final String FIELD_ORG = "org";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_FASINDEX = "fasindex";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_RANG = "rang";
    /**
     * Header field holding the raw dimension definition that processDimension turns into
     * DimensionColumn entries.
     */
    private static final String FIELD_OTHERDIMENSIONVALUE = "otherdimensionvalue_tag";
    //分录字段
    private static final String FIELD_DISPLAYORG = "displayorg";
    private static final String FIELD_DISPLAYPERIOD = "displayperiod";
    private static final String FIELD_DISPLAYFASINDEX = "displayfasindex";
    private static final String FIELD_DISPLAYFASINDEXTEXT = "displayfasindextext";
    private static final String FIELD_DISPLAYVALUE = "displayvalue";
    private static final String FIELD_DISPLAYRANG = "displayrang";
    /**
     * Not used for the unit column: the unit is written to FIELD_UNIT.
     */
    private static final String FIELD_DISPLAYUNIT = "displayunit";
    //指标单位
    private static final String FIELD_UNIT = "unit";
    /**
     * Toolbar item key, also used as the close-callback action id for the status-marking dialog.
     */
    private static final String ACTION_PROCESS = "process";
    //其他统计维度
    private static final String OTHERDIMENSION = "otherdimension";

    @Override
    public void initialize() {
        super.initialize();
        // Registering the key as a custom control makes the view call onGetControl for it, where
        // the LargeTextEdit subclass is supplied.
        getView().addCustomControls(new String[]{OTHERDIMENSION});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (OTHERDIMENSION.equals(key)) {
            // An anonymous subclass is needed so the detail button's click runs
            // jumpToOtherDimensionForm instead of the default behaviour.
            final LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    jumpToOtherDimensionForm();
                }
            };
            control.setKey(OTHERDIMENSION);
            // The hand-built control must be given the model and view, or it cannot read or show
            // values.
            control.setModel(getModel());
            control.setView(getView());
            e.setControl(control);
        }
    }

    /**
     * @Description 打开其他统计维度页面
     **/
    private void jumpToOtherDimensionForm() {
        // The dimension text is read from the entry row that is current when the detail button is
        // clicked.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

        FormShowParameter fsp = new FormShowParameter();
        // 模态弹窗
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 填写表单编码
        fsp.setFormId("rsa_otherdimension");
        // 窗口名称
        fsp.setCaption(ResManager.loadKDString("其他统计维度", "RiskEventEdit_7", "data-rsa-formplugin", new Object[0]));
        // The raw text is passed under the otherdimension key so the popup can show it.
        fsp.setCustomParam(OTHERDIMENSION, (String) getModel().getValue("otherdimension_tag", rowIndex));
        // 设置回调事件
        fsp.setCloseCallBack(new CloseCallBack(this, "openOtherDimension"));
        // 显示页面
        getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryEntity = this.getView().getControl(ENTRY_ENTITY);
        // Without this registration, row clicks on the entry grid are not delivered to this
        // plugin.
        entryEntity.addRowClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source of the event is the form operation, whose key selects the branch below.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Before a risk work item is created, the bill is reloaded so a close done elsewhere is
        // seen, not the possibly stale value on screen.
        if ("createriskwork".equals(operateKey)) {
            // 重新加载事件，如果已经是关闭状态则提示
            DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache(getModel().getValue("id"), "rsa_riskevent");
            if (riskEvent != null && RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.get("status"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该风险预警已关闭。", "RiskEventEdit_11", "data-rsa-formplugin", new Object[0]));
                // Refresh shows the closed status, and cancelling stops the create operation from
                // running.
                this.getView().invokeOperation("refresh");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Runs only after a successful closewarn operation; a failed or missing result does
        // nothing.
        if ("closewarn".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            Map<Object, String> billNos = operationResult.getBillNos();
            // Only the first key in billNos is checked for status, though every key is passed on
            // to the dialog below.
            Object pkid = billNos.keySet().iterator().next();
            DynamicObject riskEvent = QueryServiceHelper.queryOne("rsa_riskevent", "status, billno", new QFilter[]{
                    new QFilter("id", "=", pkid)
            });
            if (riskEvent == null) {
                return;
            }
            // If the bill is already closed, the explanation dialog is skipped and the view is
            // only refreshed.
            if (RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.getString("status"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该风险预警已关闭。", "RiskEventEdit_11",
                        "data-rsa-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                return;
            }
            // 打开填写关闭说明的页面
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("rsa_closeevent");
            fsp.setCaption(ResManager.loadKDString("关闭预警", "RiskEventEdit_8", "data-rsa-formplugin", new Object[0]));
            // All primary keys are passed as JSON; closedCallBack's closewarn branch reads them
            // back from the dialog's return map under "pkid".
            fsp.setCustomParam("pkid", SerializationUtils.toJsonString(billNos.keySet()));
            // The action id is the operation key, so the dialog's return is handled by the
            // closewarn branch of closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(this, operateKey));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The page was opened as a bill, so its show parameter gives the primary key of the bill
        // being loaded.
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object billId = billShowParameter.getPkId();
        MainEntityType type = e.getOriginalEntityType();
        //克隆一个新的实体类型，在其上添加维度字段
        try {
            // The type is cloned so dimension properties are added to a copy used only by this
            // page, not to the original type.
            MainEntityType newType = (MainEntityType) type.clone();
            // The clone is set before the new-bill check, so a bill without an id still gets its
            // own copy, just without dimension properties.
            e.setNewEntityType(newType);

            if (billId == null) {
                return;
            }
            // Only the dimension tag is queried, since that is all that is needed to decide which
            // properties to add.
            DynamicObject currentBill = QueryServiceHelper.queryOne("rsa_riskevent", FIELD_OTHERDIMENSIONVALUE,
                    new QFilter[]{
                            new QFilter("id", "=", Long.valueOf(billId.toString()))
                    });
            String otherDimensionValue = currentBill.getString(FIELD_OTHERDIMENSIONVALUE);

            // This call also stores the column list in the page cache, so afterLoadData later
            // draws columns with the same keys as the properties added here.
            List<DimensionColumn> customerColumn = processDimension(otherDimensionValue);
            buildColumnProp(customerColumn, newType);
        } catch (Exception ex) {
            // Any failure, including a failed clone, is rethrown as a business exception with the
            // same message.
            throw new KDBizException(ex.getMessage());
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = getModel();
        // A null upper flag counts as "1", so bills without the flag are still given dimension
        // columns and display values.
        String upper = model.getValue("upper") == null ? "1" : model.getValue("upper").toString();
        //如果是上游过来的才会进入
        if ("1".equals(upper)) {
            String otherDimensionValue = (String) model.getValue(FIELD_OTHERDIMENSIONVALUE);
            // Usually returns the list cached during getEntityType, keeping grid column keys in
            // line with the entity properties.
            List<DimensionColumn> columnList = processDimension(otherDimensionValue);
            //绘制界面，创建列
            this.drawColumn(columnList);
            //动态生成编辑器
            buildEdit(columnList);
            // The indicator is a header value, read once and reused for every row.
            DynamicObject fasIndex = (DynamicObject) model.getValue(FIELD_FASINDEX);


            int entryRowCount = model.getEntryRowCount(ENTRY_ENTITY);
            //对分录进行赋值
            for (int i = 0; i < entryRowCount; i++) {

                // The organization is a header field, so the same organization name is copied into
                // every row's display column.
                DynamicObject org = (DynamicObject) model.getValue(FIELD_ORG);
                //组织显示列
                model.setValue(FIELD_DISPLAYORG, org.get("name"), i);
                //指标
                model.setValue(FIELD_DISPLAYFASINDEXTEXT,
                        fasIndex == null ? " " : fasIndex.getString("name"), i);
                //处理单位
                String numeriCalunit = model.getValue("numericalunit").toString();
                // The unit name is filled only when numericalunit is non-empty, is not the NULL
                // enum code and maps to a known enum value; getFixColumn uses the same first two
                // checks to decide whether to show the unit column.
                if (StringUtils.isNotEmpty(numeriCalunit) && !RiskNumericalUnitEnum.NULL.getCode().equals(numeriCalunit)) {
                    if(RiskNumericalUnitEnum.getEnum(numeriCalunit) != null){
                        model.setValue(FIELD_UNIT, RiskNumericalUnitEnum.getEnum(numeriCalunit).getName(), i);
                    }
                }
                //指标金额
                BigDecimal value = new BigDecimal(
                        ((model.getValue(FIELD_DISPLAYVALUE, i) != null && !StringUtils.isEmpty(model.getValue(FIELD_DISPLAYVALUE, i).toString())) ?
                                model.getValue(FIELD_DISPLAYVALUE, i).toString():"0"));
                model.setValue(FIELD_DISPLAYVALUE, value, i);

                //添加按维度拆分的字段
                setColumnValue(columnList, i);

            }
            // Values filled in for display are not user edits, so the model is marked unchanged
            // after filling.
            getModel().setDataChanged(false);
        }
        // Remark rows are sorted newest first for every bill, whatever the upper flag.
        DynamicObjectCollection entry = model.getEntryEntity("remarkentryentity");
        // Bubble sort through the model: when a row's date is earlier than the next row's, the row
        // is moved down one place. Example: dates 1st, 3rd, 2nd become 3rd, 2nd, 1st after the
        // passes.
        for (int i = 0; i < entry.size() - 1; i++) {
            for (int j = 0; j < entry.size() - 1; j++) {
                Date date = entry.get(j).getDate("remarkdate");
                Date date1 = entry.get(j+1).getDate("remarkdate");
                if(date.before(date1)){
                    model.moveEntryRowDown("remarkentryentity", j);
                }
            }
        }
        // The moves change the model, so the remark grid is refreshed to show the new order.
        this.getView().updateView("remarkentryentity");
    }

    /**
     * @param columnList 拆分的字段列表
     * @Description 绘制文本编辑器
     **/
    public void buildEdit(List<DimensionColumn> columnList) {

        // A null or empty list adds no editors.
        if (columnList == null || columnList.isEmpty()) {
            return;
        }
        Container control = this.getControl(ENTRY_ENTITY);
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        List<Control> list = new ArrayList<>(columnList.size());

        MainEntityType mainType = this.getModel().getDataEntityType();
        // The form's runtime metadata is found through the entity name, and the entity metadata is
        // then read through the form's entity id.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);

        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);

        for (DimensionColumn column : columnList) {
            LocaleString name = new LocaleString(column.getName());
            String key = column.getKey();
            list.add(this.buildTextFieldRuntimeMeta(control, key, name, dataModel, view, entityMeta));
        }
        if (!list.isEmpty()) {
            // Indexing the new controls lets the view find them by key, so the dynamic columns can
            // be edited and bound like designed fields.
            view.createControlIndex(list);
        }
    }

    /**
     * Builds a 100px text entry field with the column's key and caption, turns it into a runtime
     * TextEdit bound to the entry grid, and adds it to the container's items.
     */
    private Control buildTextFieldRuntimeMeta(Container entryCon, String key, LocaleString name, IDataModel dataModel, IFormView view, EntityMetadata entityMeta) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setKey(key);
        entryFieldAp.setWidth(new LocaleString("100px"));
        entryFieldAp.setName(name);
        TextField textField = new TextField();
        textField.setName(name);
        textField.setKey(key);
        entryFieldAp.setField(textField);
        // The runtime control made from the field appearance is cast to TextEdit because the field
        // is a TextField.
        TextEdit bsEdit = (TextEdit) entryFieldAp.buildRuntimeControl();

        bsEdit.setFieldKey(key);
        bsEdit.setModel(dataModel);
        bsEdit.setView(view);
        // The entry key binds the editor to grid rows rather than to a header field.
        bsEdit.setEntryKey(ENTRY_ENTITY);
        entryCon.getItems().add(bsEdit);
        return bsEdit;
    }

    /**
     * @param otherDimensionValue 其他统计维度
     * @Description 根据其他统计维度构建字段
     **/
    private List<DimensionColumn> processDimension(String otherDimensionValue) {
        // A non-empty cached list is returned unchanged, so the dimension text is parsed once per
        // page.
        List<DimensionColumn> cacheColumn = getDimensionColumn();
        if (cacheColumn != null && !cacheColumn.isEmpty()) {
            return cacheColumn;
        }
        List<DimensionColumn> dimensionColumnList = doProcessDimension(otherDimensionValue);
        // Empty results are not cached, so a bill with no dimensions is parsed again on each call.
        setDimensionColumn(dimensionColumnList);
        return dimensionColumnList;
    }

    private List<DimensionColumn> doProcessDimension(String otherDimensionValue) {
        return DimensionValueHelper.processInEdit(otherDimensionValue, false);
    }

    private List<DimensionColumn> getDimensionColumn() {
        // The page cache holds the list as a JSON array under the "dimensionColumn" key.
        String columnStr = getPageCache().get("dimensionColumn");
        if (StringUtils.isEmpty(columnStr)) {
            return null;
        }
        return JSON.parseArray(columnStr, DimensionColumn.class);
    }

    /**
     * Writes the column list to the page cache as JSON; null or empty lists are not written.
     */
    private void setDimensionColumn(List<DimensionColumn> dimensionColumnList) {
        if (dimensionColumnList == null || dimensionColumnList.isEmpty()) {
            return;
        }
        String columnStr = JSON.toJSONString(dimensionColumnList);
        getPageCache().put("dimensionColumn", columnStr);
    }

    /**
     * @param columnList
     * @param rowIndex
     * @Description 设置维度的字段值
     **/
    private void setColumnValue(List<DimensionColumn> columnList, int rowIndex) {
        if (columnList == null || columnList.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        for (DimensionColumn dimensionColumn : columnList) {
            model.setValue(dimensionColumn.getKey(), dimensionColumn.getValue(), rowIndex);
        }
    }

    /**
     * @param columnList
     * @param mainEntityType
     * @throws CloneNotSupportedException
     * @Description 创建维度字段
     **/
    private void buildColumnProp(List<DimensionColumn> columnList, MainEntityType mainEntityType) throws CloneNotSupportedException {
        if (columnList == null || columnList.isEmpty()) {
            return;
        }
        // 分录实体
        IDataEntityProperty prop = mainEntityType.findProperty(ENTRY_ENTITY);
        EntryProp entryProp = (EntryProp) prop;
        DataEntityPropertyCollection propertyCollection = entryProp._collectionItemPropertyType.getProperties();
        //模板字值段
        IDataEntityProperty templateProp = propertyCollection.get(FIELD_DISPLAYRANG);

        for (DimensionColumn dimensionColumn : columnList) {
            // The cast needs the template to be a text property.
            TextProp textProp = (TextProp) templateProp.clone();
            textProp.setName(dimensionColumn.getKey());
            textProp.setDisplayName(new LocaleString(dimensionColumn.getName()));
            propertyCollection.add(textProp);
        }
        // The property index is rebuilt so the newly added names can be found by key.
        mainEntityType.createPropIndexsNoCache();
    }

    /**
     * @param columnList
     * @Description 动态绘制界面
     **/
    public void drawColumn(List<DimensionColumn> columnList) {
        if (columnList == null || columnList.isEmpty()) {

            return;
        }
        // The call is queued through the client view proxy and reaches the grid on the client
        // side.
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> map = genEntryEntity(columnList);
        clientViewProxy.preInvokeControlMethod(ENTRY_ENTITY,
                "createGridColumns", map);
    }


    private Map<String, Object> genEntryEntity(List<DimensionColumn> columnList) {
        Map<String, Object> map = new HashMap<>();
        // The row key and sequence fields are named for the client grid under "rk" and "fseq".
        map.put("rk", "rk");
        map.put("fseq", "fseq");
        //columns属性
        List<Map<String, Object>> list = new ArrayList<>();
        if (columnList != null && !columnList.isEmpty()) {
            for (DimensionColumn column : columnList) {
                String name = column.getName();
                String key = column.getKey();
                Map<String, Object> editMap = genTextEditor();
                // Dimension columns are text columns, none of them right-aligned.
                list.add(genColumn(key, name, editMap, false));
            }
        }
        // Final column order: rk, fseq, the fixed columns in insertion order, then the dimension
        // columns. With a unit and two dimensions that gives eight fixed plus two, ten columns.
        Map<String, String> fixMap = getFixColumn();
        Set<Map.Entry<String, String>> entrySet = fixMap.entrySet();
        List<Map<String, Object>> fixColumnList = new ArrayList<>(fixMap.size() * 2);

        fixColumnList.add(genRKColumn());
        fixColumnList.add(genSeqColumn());

        for (Map.Entry<String, String> entry : entrySet) {
            String name = entry.getValue();
            String key = entry.getKey();
            Map<String, Object> editMap = genTextEditor();
            // Among the fixed columns only the indicator value is right-aligned as a number.
            Map<String, Object> stringObjectMap = genColumn(key, name, editMap, FIELD_DISPLAYVALUE.equals(key));
            fixColumnList.add(stringObjectMap);
        }
        fixColumnList.addAll(list);
        map.put("columns", fixColumnList);
        return map;
    }


    private Map<String, String> getFixColumn() {
        // numericalunit is read with toString, so this needs a non-null unit value.
        Object value = getModel().getValue("numericalunit");
        String unitCode = value.toString();
        // LinkedHashMap keeps insertion order, which sets the order of the fixed columns in the
        // grid.
        Map<String, String> columnMap = new LinkedHashMap<>(6);
        columnMap.put(FIELD_DISPLAYORG, ResManager.loadKDString("组织", "RiskEventEdit_9", "data-rsa-formplugin", new Object[0]));
        columnMap.put(FIELD_DISPLAYPERIOD, ResManager.loadKDString("期间", "RiskEventEdit_1", "data-rsa-formplugin", new Object[0]));
        columnMap.put(FIELD_DISPLAYFASINDEXTEXT, ResManager.loadKDString("指标", "RiskEventEdit_2", "data-rsa-formplugin", new Object[0]));
        columnMap.put(FIELD_DISPLAYVALUE, ResManager.loadKDString("指标值", "RiskEventEdit_3", "data-rsa-formplugin", new Object[0]));
        // The unit column is shown only for a non-empty unit that is not the NULL enum code, the
        // same check afterLoadData uses before filling unit values.
        if (StringUtils.isNotEmpty(unitCode) && !RiskNumericalUnitEnum.NULL.getCode().equals(unitCode)) {
            columnMap.put(FIELD_UNIT, ResManager.loadKDString("单位", "RiskEventEdit_5", "data-rsa-formplugin", new Object[0]));
        }
        columnMap.put(FIELD_DISPLAYRANG, ResManager.loadKDString("风险等级值范围", "RiskEventEdit_4", "data-rsa-formplugin", new Object[0]));
        return columnMap;
    }


    /**
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @Description 生成序号字段
     **/
    private Map<String, Object> genSeqColumn() {
        // Sequence column, fixed on paging but hidden.
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "fseq");
        map.put("header", new LocaleString(ResManager.loadKDString("序号",
                "RiskEventEdit_6", "data-rsa-formplugin", new Object[0])));
        map.put("isColPageFixed", true);
        map.put("visible", false);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }


    /**
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @Description  生成"rk"字段
     **/
    private Map<String, Object> genRKColumn() {
        // Hidden column holding the row key.
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "rk");
        map.put("header", new LocaleString("rk"));
        map.put("visible", false);
        map.put("width", 50);
        return map;
    }

    /**
     * @param key
     * @param name
     * @param editor
     * @param isNumber
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @Description 生成字段
     **/
    private Map<String, Object> genColumn(String key, String name, Map<String, Object> editor, boolean isNumber) {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", true);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", false);
        map.put("w", new LocaleString("100px"));
        if ("accountingorg".equals(key)) {
            map.put("w", new LocaleString("200px"));
        }
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        if (isNumber) {
            map.put("text-align", "right");
        }

        return map;
    }

    /**
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @Description 生成文本编辑模板
     **/
    private Map<String, Object> genTextEditor() {
        // Text editor spec allowing 0 to 255 characters.
        Map<String, Object> map = new HashMap<>();
        map.put("maxlength", 255);
        map.put("minlength", 0);
        map.put("mi", false);
        map.put("type", "text");
        return map;
    }

    /**
     * @param evt
     * @Description 按钮点击事件
     **/
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (ACTION_PROCESS.equals(key)) {
            // org_id is used as the organization id and is later cast to Long.
            Object pk = this.getModel().getValue("id");
            Object orgId = this.getModel().getValue("org_id");
            // 重新加载事件，如果已经是关闭状态则提示
            DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache(pk, "rsa_riskevent");
            if (riskEvent != null && RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.getString("status"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅允许对未处理和处理中事件做状态标注。", "RiskEventEdit_12", "data-rsa-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                return;
            }
            // Without a saved bill id or an organization, nothing is opened.
            if (pk == null || orgId == null) {
                return;
            }
            // closedCallBack shows success and refreshes only when this action id returns "btnok".
            EventHandleFormPlugin.openHandle(new Object[]{pk}, this, ACTION_PROCESS, (Long) orgId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 处理备注回调
        if (ACTION_PROCESS.equals(actionId) && "btnok".equals(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("标注成功。", "RiskEventEdit_10", "data-rsa-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else if ("closewarn".equals(actionId)) {
            // 关闭预警回调
            if (returnData == null) {
                return;
            }
            Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The pkid entry holds the JSON key set written in afterDoOperation.
            Set<Long> pkIds = (Set<Long>) SerializationUtils.fromJsonString(returnDataMap.get("pkid").toString(), Set.class);
            String closeExplain = returnDataMap.get("closeexplain").toString();

            // Every bill in the key set is loaded in full so status and remark rows can be changed
            // together.
            DynamicObject[] load = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType("rsa_riskevent"));
            // 置工作记录状态为已关闭
            for (DynamicObject dyn : load) {
                dyn.set("status", RiskEventStatusEnum.CLOSE.getCode());
                DynamicObjectCollection remarkEntryEntity = dyn.getDynamicObjectCollection("remarkentryentity");
                // Each bill gets a new remark row recording the close status, the explanation, the
                // current time and the current user.
                DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());
                entry.set("remarkstatus", RiskEventStatusEnum.CLOSE.getCode());
                entry.set("processremark", closeExplain);
                entry.set("remarkdate", new Date());
                entry.set("remarkuser", RequestContext.get().getCurrUserId());
                remarkEntryEntity.add(entry);
            }
            // All changed bills are saved in one call, then the view is refreshed to show the
            // closed status.
            SaveServiceHelper.save(load);
            getView().invokeOperation("refresh");

        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }
}
