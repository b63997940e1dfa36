/*
 * Edit form that shows every rsa_risklevelevacriteria record as one row of an entry grid and
 * writes grid changes back to that entity directly. saveRefresh loads all records into the grid
 * with ifmodify set to "2", and propertyChanged switches a loaded row to "1" when the user edits
 * it. Ids of removed rows accumulate as a JSON list in the "deleterow" page cache, fed both by
 * deleteentry and by the empty-row cleanup before saveentry. After a successful saveentry,
 * saveEntryData inserts, updates and deletes inside one transaction, and the grid is then
 * reloaded.
 */
package kd.data.rsa.formplugin.risksetting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @描述 风险等级评价标准表单插件
 */
public class RiskLevelEvaCriteriaEdit extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * One entity type, resolved once per class load, used both to build new records and to delete
     * stored ones.
     */
    private static final MainEntityType DATAENTITYTYPE = EntityMetadataCache.getDataEntityType("rsa_risklevelevacriteria");

    @Override
    public void afterBindData(EventObject e) {
        // On every bind, whatever the form bound is replaced with the full stored list.
        super.afterBindData(e);
        //加载分录数据
        saveRefresh();
    }

    /**
     * Before "saveentry", rows with both occurpossibility and resulteffect empty leave the grid.
     * Their stored ids are added to the "deleterow" page cache, next to those that "deleteentry"
     * gathered.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if (operateKey.equals("saveentry")) {
            IDataModel model = this.getModel();
            int entryRowCount = model.getEntryRowCount(ENTRY_ENTITY);
            Set<Integer> deleteIndexSet = new HashSet<>(entryRowCount);
            List<Long> deleteIds = new ArrayList<>(entryRowCount);
            for(int i = 0; i < entryRowCount; ++i) {
                // Only rows missing both values are removed. A row with just one of the two filled
                // stays in the grid.
                if (model.getValue("occurpossibility", i) == null && model.getValue("resulteffect", i) == null) {
                    deleteIndexSet.add(i);
                    Object id = this.getModel().getValue("evacriteria_id", i);
                    // Rows whose evacriteria_id is 0 leave the grid but are not queued for
                    // deletion.
                    if (Long.parseLong(id.toString()) != 0L) {
                        deleteIds.add((Long) id);
                    }
                }
            }

            if (!deleteIndexSet.isEmpty()) {
                String deleteRow = getPageCache().get("deleterow");
                if (StringUtils.isNotEmpty(deleteRow)) {
                    deleteIds.addAll(JSON.parseObject(deleteRow, List.class));
                }
                getPageCache().put("deleterow", JSON.toJSONString(deleteIds));
                // Indexes are gathered first and removed in one call, because deleting inside the
                // loop would shift the indexes that are still to be read.
                model.beginInit();
                model.deleteEntryRows(ENTRY_ENTITY, deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray());
                model.endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        Object source = event.getSource();
        // saveentry is a Donothing operation; the actual writing happens here.
        if ((source instanceof Donothing) && "saveentry".equals(((Donothing)source).getOperateKey())) {
            OperationResult operationResult = event.getOperationResult();
            String message = operationResult.getMessage();
            // Any non-null message on the operation result stops the save; nothing is written and
            // the grid is not reloaded.
            if (message != null) {
                return;
            }

            // The saves and deletes in saveEntryData share one required transaction. Any exception
            // marks it for rollback and is rethrown as a KDBizException with the same message, so
            // neither the success tip nor the reload runs.
            try (TXHandle h = TX.required("rsa_risklevelevacriteria_savedata")) {
                try{
                    // 保存实体表数据
                    this.saveEntryData();
                } catch (Exception e) {
                    h.markRollback();
                    throw new KDBizException(e.getMessage());
                }

            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RiskLevelEvaCriteriaEdit_0", "data-rsa-formplugin" , new Object[0]));
            // The reload brings newly saved rows back with their ids and resets every row's
            // ifmodify to "2".
            saveRefresh();
        } else if (source instanceof Refresh) {
            // Refresh rebuilds the grid from storage, dropping unsaved grid edits.
            saveRefresh();
        } else if ((source instanceof Donothing) && "deleteentry".equals(((Donothing)source).getOperateKey())) {
            // deleteentry removes the selected rows from the grid at once, but only records their
            // stored ids. The stored records are deleted on the next successful saveentry.
            EntryGrid entryGrid = getControl(ENTRY_ENTITY);
            String deleteRow = getPageCache().get("deleterow");
            List<Long> deleteIds;

            if (StringUtils.isNotEmpty(deleteRow)) {
                deleteIds = JSON.parseObject(deleteRow, List.class);
            } else {
                deleteIds = new ArrayList<>(10);
            }

            int[] selectRows = entryGrid.getSelectRows();

            // Ids must be read before deleteEntryRows, because afterwards the selected indexes no
            // longer point at these rows.
            for (int selectRow : selectRows){
                Object id = this.getModel().getValue("evacriteria_id", selectRow);
                if (Long.parseLong(id.toString()) != 0L) {
                    deleteIds.add((Long) id);
                }
            }

            this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);

            getPageCache().put("deleterow", JSON.toJSONString(deleteIds));

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, and ifmodify is switched only when the change set holds
        // exactly one change.
        int rowIndex =  changeSet[0].getRowIndex();
        String name = e.getProperty().getName();
        // A loaded row ("2") whose possibility, effect or level is edited becomes "1", so
        // saveEntryData rewrites its stored record. Setting ifmodify itself does not match the
        // three names, so this does not trigger itself again.
        if ("2".equals(model.getValue("ifmodify", rowIndex)) && ("occurpossibility".equals(name) || "resulteffect".equals(name) || "risklevel".equals(name)) && changeSet.length == 1){
            this.getModel().setValue("ifmodify", "1", rowIndex);
        }

    }

    private void saveEntryData() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(ENTRY_ENTITY);
        List<DynamicObject> saveDyn = new ArrayList<>(entryRowCount);
        // Loads every stored record keyed by id. Rows marked "1" or "2" update the loaded object,
        // and a row whose id is not in this map is skipped.
        Map<Object, DynamicObject> evacriteriaMap = BusinessDataServiceHelper.loadFromCache("rsa_risklevelevacriteria",null);

        for(int i = 0; i < entryRowCount; ++i) {
            // Rows without occurpossibility are never saved. Rows with ifmodify "0" become new
            // records.
            if (model.getValue("occurpossibility", i) != null) {
                if ("0".equals(model.getValue("ifmodify", i))) {
                    DynamicObject dyn = new DynamicObject(DATAENTITYTYPE);
                    addDynObj(saveDyn, dyn, i);
                }else if("1".equals(model.getValue("ifmodify", i))){
                    Object pkId = ((DynamicObject)model.getValue("evacriteria", i)).get("id");
                    DynamicObject dyn = evacriteriaMap.get(pkId);
                    if (dyn != null) {
                        addDynObj(saveDyn, dyn, i);
                    }
                }else if("2".equals(model.getValue("ifmodify", i))){
                    // For an unedited loaded row the number is recomputed; e.g. scorefrom "3" and
                    // "4" give "34". The record is saved only when that differs from its stored
                    // number.
                    String number = ((DynamicObject)model.getValue("occurpossibility", i)).getString("scorefrom") + ((DynamicObject)model.getValue("resulteffect", i)).getString("scorefrom");
                    if (!((DynamicObject) model.getValue("evacriteria", i)).getString("number").equals(number)){
                        Object pkId = ((DynamicObject)model.getValue("evacriteria", i)).get("id");
                        DynamicObject dyn = evacriteriaMap.get(pkId);
                        if (dyn != null) {
                            dyn.set("number", number);
                            addDynObj(saveDyn, dyn, i);
                        }
                    }

                }
            }
        }

        if (!saveDyn.isEmpty()){
            SaveServiceHelper.save(saveDyn.toArray(new DynamicObject[0]));
        }

        // Deletes run after saves. The cache is cleared only after a non-empty list has been
        // deleted.
        String deleteRow = getPageCache().get("deleterow");
        if (StringUtils.isNotEmpty(deleteRow)){
            List<Object> deleteList = (List<Object>)JSON.parseObject(deleteRow, List.class);
            if (deleteList != null && !deleteList.isEmpty()) {
                DeleteServiceHelper.delete(DATAENTITYTYPE, deleteList.toArray());
                this.getPageCache().remove("deleterow");
            }
        }

    }

    /**
     * Copies grid row entryIndex into dyn. number is occurpossibility's scorefrom followed by
     * resulteffect's, the three references are stored as ids, and status "C" and enable "1" are
     * set on every save. Returns the same list it appended to.
     */
    private List<DynamicObject> addDynObj(List<DynamicObject> saveDyn, DynamicObject dyn, int entryIndex){
        IDataModel model = this.getModel();

        DynamicObject occurpossibility = (DynamicObject)model.getValue("occurpossibility", entryIndex);
        DynamicObject resulteffect = (DynamicObject)model.getValue("resulteffect", entryIndex);
        String number = occurpossibility.getString("scorefrom") + resulteffect.getString("scorefrom");

        dyn.set("risklevelid", model.getValue("risklevel_id", entryIndex));
        dyn.set("number", number);
        dyn.set("occurpossibilityid", occurpossibility.getLong("id"));
        dyn.set("resulteffectid", resulteffect.getLong("id"));
        dyn.set("status", "C");
        dyn.set("enable", "1");
        saveDyn.add(dyn);
        return saveDyn;
    }

    private void saveRefresh(){
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<Object, DynamicObject> rsaRisklevelevacriteria = BusinessDataServiceHelper.loadFromCache("rsa_risklevelevacriteria", "id, occurpossibilityid, resulteffectid, risklevelid", null, "number desc");
        // Builds the rows for all stored records, sorted by number descending. Each row holds the
        // three reference ids, the record id in evacriteria, and ifmodify "2".
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("occurpossibility", new Object[0]);
        vs.addField("resulteffect", new Object[0]);
        vs.addField("risklevel", new Object[0]);
        vs.addField("evacriteria", new Object[0]);
        vs.addField("ifmodify", new Object[0]);
        for (DynamicObject value : rsaRisklevelevacriteria.values()) {
            vs.addRow(new Object[]{value.get("occurpossibilityid.id"), value.get("resulteffectid.id"), value.get("risklevelid.id"), value.get("id"),"2"});
        }
        model.beginInit();
        model.deleteEntryData(ENTRY_ENTITY);
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
        // Marks the reloaded grid as unchanged, so the reload does not count as an unsaved edit.
        this.getModel().setDataChanged(false);
    }
}
