/*
 * Edits event-consequence impact records of rsa_resulteffect (status "C", enable "1") as rows of
 * the entry grid entryentity, sorted by scorefrom descending. loadData replaces the grid contents
 * on data binding, on refreshentry and after a saveentry that succeeds. After that save it calls
 * RiskLevelEvalCriteriaHelper.updateRiskLevelEvaCriteria to recompute the risk matrix criteria.
 * saveentry is preceded by deleting rows whose four editable fields are all blank. deleteentry is
 * cancelled when the selected row's record is referenced elsewhere.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.rsa.helper.RiskLevelEvalCriteriaHelper;

/**
 * 事件后果影响程度评级编辑页面表单插件
 * 
 *
 */
public class ResultEffectEdit extends AbstractFormPlugin {

    /**
     * The plugin's class name is passed as the algo key when querying the dataset.
     */
    private static final String ALGO_KEY = ResultEffectEdit.class.getName();

    /**
     * Grid contents always come from a fresh query after binding, not from the data the form
     * bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Fully blank rows are stripped before the save runs, so they never reach it.
        if (StringUtils.equals("saveentry", operateKey)) {
            this.clearEntityEmptyData();
        }
        if (StringUtils.equals("deleteentry", operateKey)) {
            boolean checkResult = checkQuote();
            // A true result means the record is referenced, and the delete is cancelled. A false
            // result lets it go ahead.
            args.setCancel(checkResult);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("saveentry", operateKey)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            // Only a successful save reloads and updates the criteria. A failed save leaves the
            // user's edits visible.
            if (isSuccess) {
                this.loadData();
                // 保存后果基础资料成功，更新风险矩阵中风险等级评级标准值
                RiskLevelEvalCriteriaHelper.updateRiskLevelEvaCriteria();
            }
        }
        // Refreshing throws away any unsaved edits and shows the stored records again.
        if (StringUtils.equals("refreshentry", operateKey)) {
            this.loadData();
        }
    }

    /**
     * 加载影响程度基础资料数据,从控件点击刷新或单据填充时执行
     */
    private void loadData() {

        // 查询出下列数据库表中的基础资料实体
        QFilter statusFilter = new QFilter("status", "=", "C");
        // The two filters are combined, the result is capped at 10000 rows, and rows are sorted by
        // scorefrom highest first.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(ALGO_KEY, "rsa_resulteffect", "id,number,name,scorefrom,scoreto", new QFilter[] {statusFilter, enableFilter},
                        "scorefrom desc", 10000)) {// NOSONAR
            IDataModel model = this.getModel();
            // The grid is emptied before filling, so calling loadData again does not duplicate
            // rows.
            model.deleteEntryData("entryentity");
            // 数据填充
            DynamicObjectCollection dyCols = ORM.create().toPlainDynamicObjectCollection(dataSet);
            // The dataset is closed when the try block ends, which is why the rows are copied into
            // a plain collection here.
            if (dyCols.isEmpty()) {
                // This return skips beginInit, so the grid is marked unchanged and refreshed here,
                // as below.
                model.setDataChanged(false);
                this.getView().updateView("entryentity");
                return;
            }
            int size = dyCols.size();
            // The fill runs between beginInit and endInit. With setDataChanged(false) afterwards,
            // the loaded values are not treated as user changes.
            model.beginInit();
            // 批量新增行
            model.batchCreateNewEntryRow("entryentity", size);

            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

            // Each property is looked up once. setValueFast then assigns values row by row inside
            // the loop.
            DynamicProperty idData = entryEntity.getDynamicObjectType().getProperty("e_id");
            DynamicProperty numberData = entryEntity.getDynamicObjectType().getProperty("e_number");
            DynamicProperty nameData = entryEntity.getDynamicObjectType().getProperty("e_name");
            DynamicProperty scoreFromData = entryEntity.getDynamicObjectType().getProperty("e_scorefrom");
            DynamicProperty scoreToData = entryEntity.getDynamicObjectType().getProperty("e_scoreto");
            // Grid row i takes query row i, keeping the descending scorefrom order. Records with
            // scorefrom 90, 60 and 10 land in rows 0, 1 and 2.
            for (int i = 0; i < size; i++) {
                DynamicObject dy = dyCols.get(i);
                DynamicObject entryDy = entryEntity.get(i);

                idData.setValueFast(entryDy, dy.get("id"));
                numberData.setValueFast(entryDy, dy.get("number"));
                nameData.setValueFast(entryDy, dy.get("name"));
                scoreFromData.setValueFast(entryDy, dy.get("scorefrom"));
                scoreToData.setValueFast(entryDy, dy.get("scoreto"));
            }
            model.endInit();
        }

        // Runs after a non-empty fill. An empty result performs these same two steps itself before
        // returning early.
        this.getModel().setDataChanged(false);
        this.getView().updateView("entryentity");
    }

    /**
     * 清除实体空数据行
     */
    private void clearEntityEmptyData() {
        int count = this.getModel().getEntryRowCount("entryentity");
        Set<Integer> deleteRowIndexSet = new HashSet<>();

        // A row counts as blank only when number, name, scorefrom and scoreto are all empty. A row
        // with just a number is kept. The name value must be an OrmLocaleValue on each row,
        // because it is dereferenced.
        for (int i = 0; i < count; i++) {
            String number = (String) this.getModel().getValue("e_number", i);
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("e_name", i);
            Integer scoreFrom = (Integer) this.getModel().getValue("e_scorefrom", i);
            Integer scoreTo = (Integer) this.getModel().getValue("e_scoreto", i);
            if (!StringUtils.isEmpty(number) || (name.getLocaleValue() != null) || (scoreFrom != null) || (scoreTo != null)) {
                continue;
            }
            deleteRowIndexSet.add(i);
        }
        if (deleteRowIndexSet.isEmpty()) {
            return;
        }
        // All blank indices are gathered before a single delete, so no index shifts while the rows
        // are still being scanned.
        this.getModel().deleteEntryRows("entryentity", deleteRowIndexSet.stream().mapToInt(v -> v).toArray());
    }

    /**
     * 检查分录是否被引用
     * <p>
     * true 被引用
     */
    private boolean checkQuote() {
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With several rows selected, only the first index is examined. Selecting rows 1 and 4
        // checks row 1.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return false;
        }
        int selectRowIndex = selectRows[0];
        DynamicObject rowDy = entryEntity.get(selectRowIndex);
        Long id = rowDy.getLong("e_id");
        // An e_id of 0 means no stored record lies behind the row, so nothing can reference it and
        // the delete is allowed.
        if (id.longValue() == 0) {
            return false;
        }
        // 创建BaseDataCheckRefrence,检查基础资料引用
        BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
        // When a reference exists, the referencing entity's display name is formatted into the
        // error message.
        BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("rsa_resulteffect");
        // 检查实体是否被引用,参数,实体,实体Id
        if (baseDataCheckRefrence.isRefrenced(basedataEntityType, id)) {
            // 如果被引用,此时进行返回信息,参数,实体,实体id
            BaseDataCheckRefrenceResult refResult = baseDataCheckRefrence.checkRef(basedataEntityType, id);
            BaseDataRefenceKey baseDataRefenceKey = refResult.getRefenceKey();
            String refEntityKey = baseDataRefenceKey.getRefEntityKey();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(refEntityKey);
            String displayName = dataEntityType.getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("该行分录已被%s引用，不允许删除。", "ResultEffectEdit_3", "data-rsa-formplugin", new Object[0]), displayName));
            // Returning true causes beforeDoOperation to cancel deleteentry.
            return true;
        }
        return false;
    }
}
