/*
 * Shows, on a behaviour-analysis log bill, the risk events referenced by the log's entry rows.
 * After data loads, the event ids are read from entryentity, the matching rsa_riskevent records
 * are queried and grouped so each bill number yields one row with its user names aggregated, and
 * the dimension and status values are turned into display text. The rows are then batch-inserted
 * into the evententry grid and the model is marked unchanged. Clicking a hyperlink in that grid
 * reads the clicked bill number and opens that event in a new tab in view status.
 */
package kd.data.rsa.formplugin.logging;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.rsa.formplugin.helper.DimensionValueHelper;
import kd.data.rsa.formplugin.model.EventCustomAggFunction;

/**
 * 行为分析日志页面插件
 *
 */
public class ExeLogEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * entryentity holds the log rows with event ids; evententry is the grid filled for display;
     * the remaining names are rsa_riskevent fields used in the query.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_EVENT = "evententry";
    private static final String FIELD_EVENT = "eventid";
    private static final String FIELD_EVENT_BILLNO = "billno";
    private static final String FIELD_EVENT_NAME = "name";
    private static final String FIELD_EVENT_LEVEL = "risklevel";
    private static final String FIELD_EVENT_USER = "user";
    private static final String FIELD_EVENT_OTHERDIMENSION = "otherdimensionvalue_tag";
    private static final String FIELD_EVENT_STATUS = "status";

    /**
     * 数据装填完成
     */
    @Override
    public void afterLoadData(EventObject e) {
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (rowCount > 0) {
            // Collects one event id per log row, in row order; duplicate ids collapse in the
            // query's "in" filter.
            Object[] eventIds = new Object[rowCount];
            for (int index = 0; index < rowCount; index++) {
                Long eventId = (Long) dataModel.getValue(FIELD_EVENT, index);
                eventIds[index] = eventId;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("rsa_riskevent");
            List<ExeLogEdit.EventRow> eventRowList = new ArrayList<>(eventIds.length);
            // Keyed by event bill number, so the display strings returned below can be matched
            // back to each EventRow by its number.
            Map<Object, String> billnoToDimensionValueStrMap = new HashMap<>(eventIds.length);
            this.toEventRow(eventIds, eventRowList, billnoToDimensionValueStrMap);

            // If the helper returns null, every row's displayed dimension stays null.
            Map<Object, String> displayDimensionMap = DimensionValueHelper.processInList(billnoToDimensionValueStrMap, false);
            IDataEntityProperty property = entityType.findProperty(FIELD_EVENT_STATUS);
            ComboProp statusProp = (ComboProp) property;

            for (ExeLogEdit.EventRow er : eventRowList) {
                String displayStr = displayDimensionMap == null ? null : displayDimensionMap.get(er.number);
                er.otherDisplayDimension = displayStr;

                // Status is queried as the stored combo value and replaced by its display name
                // from the rsa_riskevent metadata.
                String displayStatus = statusProp.getItemByName(er.status);
                er.displayStatus = displayStatus;
            }

            this.setEventEntry(eventRowList);
        }
        // Filling the display entry must not leave the bill flagged as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on the event grid are handled by hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl(ENTRY_EVENT);
        entryGrid.addHyperClickListener(this);
    }

    private void setEventEntry(List<ExeLogEdit.EventRow> eventRowList) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // The batch insert is wrapped in beginInit/endInit, and updateView then refreshes the
        // evententry grid.
        dataModel.beginInit();
        TableValueSetter tvs = new TableValueSetter();
        String[] fields = this.getField();
        for (String field : fields) {
            tvs.addField(field);
        }
        for (ExeLogEdit.EventRow row : eventRowList) {
            tvs.addRow(row.toRow());
        }
        dataModel.batchCreateNewEntryRow(ENTRY_EVENT, tvs);
        dataModel.endInit();
        this.getView().updateView(ENTRY_EVENT);
    }

    private String[] getField() {
        // The order must match EventRow.toRow, which supplies values by position.
        return new String[]{"eventbillno", "eventname", "level", "otherdimension", "user", "status"};
    }

    private void toEventRow(Object[] eventIds, List<ExeLogEdit.EventRow> eventRowList, Map<Object, String> billnoToDimensionValueStrMap) {

        if (eventIds == null || eventIds.length == 0) {
            return;
        }
        DataSet gbDataSet = null;

        EventCustomAggFunction function = new EventCustomAggFunction();


        // The query is sorted by bill number, so the grouped rows and the event grid follow
        // bill-number order, not log-row order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ExeLogEdit.afterLoadData",
                "rsa_riskevent",
                FIELD_EVENT_BILLNO + "," + FIELD_EVENT_NAME + "," + FIELD_EVENT_LEVEL + ".name,"
                        + FIELD_EVENT_OTHERDIMENSION + "," + FIELD_EVENT_USER + ".fbasedataid.name," + FIELD_EVENT_STATUS,
                new QFilter[]{new QFilter("id", "in", eventIds)},
                FIELD_EVENT_BILLNO);) {
            // Grouping on every selected field except the user name collapses rows that differ
            // only in user into one row per event, with the names aggregated into username by
            // EventCustomAggFunction.
            gbDataSet = dataSet.groupBy(new String[]{FIELD_EVENT_BILLNO, FIELD_EVENT_NAME, FIELD_EVENT_LEVEL + ".name"
                    , FIELD_EVENT_OTHERDIMENSION, FIELD_EVENT_STATUS})
                    .agg(function, FIELD_EVENT_USER + ".fbasedataid.name", "username")
                    .finish();
            for (Row row : gbDataSet) {

                ExeLogEdit.EventRow er = new ExeLogEdit.EventRow();
                er.number = row.getString(FIELD_EVENT_BILLNO);
                er.name = row.getString(FIELD_EVENT_NAME);
                er.level = row.getString(FIELD_EVENT_LEVEL + ".name");
                er.otherDimension = row.getString(FIELD_EVENT_OTHERDIMENSION);
                er.status = row.getString(FIELD_EVENT_STATUS);
                er.users = row.getString("username");
                eventRowList.add(er);
                billnoToDimensionValueStrMap.put(er.number, er.otherDimension);
            }
        } finally {
            // The grouped DataSet is closed here; the source DataSet is closed by the
            // try-with-resources.
            if (gbDataSet != null) {
                gbDataSet.close();
            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The event bill opens in edit bill status but view operation status, so it is read-only.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        billShowParameter.setStatus(OperationStatus.VIEW);
        // The event entry is sorted and grouped by bill number, so its rows need not pair with the
        // log entry's rows: the clicked event is found by its bill number.
        Object billNo = this.getModel().getValue("eventbillno", hyperLinkClickEvent.getRowIndex());
        DynamicObject event = QueryServiceHelper.queryOne("rsa_riskevent", "id",
                new QFilter[]{new QFilter(FIELD_EVENT_BILLNO, "=", billNo)});
        // If no event with that bill number exists, nothing opens.
        if (event == null) {
            return;
        }
        billShowParameter.setPkId(event.get("id"));
        billShowParameter.setBillTypeId("rsa_riskevent");
        billShowParameter.setFormId("rsa_riskevent");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setPermissionEntityId("rsa_riskevent");
        this.getView().showForm(billShowParameter);
    }

    static class EventRow {
        public String number;
        public String name;
        public String level;
        public String otherDimension;
        public String otherDisplayDimension;
        public String users;
        public String status;
        public String displayStatus;

        /**
         * Positions map to getField: number to eventbillno, name to eventname, level,
         * otherDisplayDimension to otherdimension, users to user, displayStatus to status.
         */
        Object[] toRow() {
            return new Object[]{number, name, level, otherDisplayDimension, users, displayStatus};
        }
    }
}
