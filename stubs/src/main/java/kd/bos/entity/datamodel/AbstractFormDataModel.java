// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Data model of a form over its schema: one DynamicObject with header fields and entries.
 * setValue outside beginInit/endInit marks the data changed and fires propertyChanged when the value changes.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    // ---- host-side / runtime members ----
    public void addDataModelChangeListener(IDataModelChangeListener l) { listeners.add(l); }

    /** New data; a new base data record with a create org gets the login org. */
    public void createNewData() {
        DynamicObject obj = new DynamicObject(entityType);
        long org = RequestContext.get().getOrgId();
        if (entityType instanceof BasedataEntityType && entityType.getProperty("createorg") != null && org != 0L) obj.set("createorg", org);
        setDataEntity(obj);
    }

    public void setDataEntity(DynamicObject obj) {
        this.dataEntity = obj;
        currentRows.clear();
        dataChanged = false;
    }

    public boolean isInitializing() { return initDepth > 0; }

    public void setEntryCurrentRowIndex(String entry, int row) { currentRows.put(entry, row); }

    /** Entry key that holds the field, or null for a header field. */
    public String getEntryKeyOf(String key) {
        String base = baseName(key);
        if (entityType.getProperty(base) != null || "id".equals(base)) return null;
        String e = entryHaving(base);
        if (e != null) return e;
        if (base.endsWith("_id")) {
            String b = base.substring(0, base.length() - 3);
            if (entityType.getProperty(b) != null) return null;
            e = entryHaving(b);
            if (e != null) return e;
        }
        return null;
    }

    /** The property behind a key (strips "_id" and dotted paths). */
    public IDataEntityProperty getPropertyOf(String key) {
        String entry = getEntryKeyOf(key);
        DynamicObjectType t = entry == null ? entityType : entityType.getEntryProp(entry)._collectionItemPropertyType;
        String base = baseName(key);
        IDataEntityProperty p = t.getProperty(base);
        if (p == null && base.endsWith("_id")) p = t.getProperty(base.substring(0, base.length() - 3));
        return p;
    }

    private static String baseName(String key) {
        int dot = key.indexOf('.');
        return dot > 0 ? key.substring(0, dot) : key;
    }

    private String entryHaving(String name) {
        for (EntryProp ep : entityType.getEntryProps()) {
            if (ep._collectionItemPropertyType.getProperty(name) != null) return ep.getName();
        }
        return null;
    }

    private DynamicObject rowOf(String key, int row) {
        String entry = getEntryKeyOf(key);
        if (entry == null) return dataEntity;
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        if (r < 0 || r >= rows.size()) return null;
        return rows.get(r);
    }

    // ---- IDataModel ----
    @Override
    public Object getValue(String key) { return getValue(key, -1); }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = rowOf(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) { setValue(key, value, -1); }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = getEntryKeyOf(key);
        DynamicObject target = rowOf(key, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " in entry " + entry + " for " + key);
        }
        int rowIndex = entry == null ? -1 : getEntryEntity(entry).indexOf(target);
        Object before = snapshot(target.get(key));
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (isInitializing() || Objects.equals(before, snapshot(now))) return;
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(getPropertyOf(key),
                new ChangeData[] { new ChangeData(rowIndex, target, old, now) });
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) l.propertyChanged(args);
    }

    private static Object snapshot(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.containsProperty("fbasedataid_id")) return d.get("fbasedataid_id");
            return d.getPkValue();
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) l.add(snapshot(o));
            return l;
        }
        if (v instanceof BigDecimal) return ((BigDecimal) v).stripTrailingZeros();
        if (v != null && v.getClass().getSimpleName().equals("OrmLocaleValue")) return v.toString();
        return v;
    }

    @Override
    public int getEntryRowCount(String entry) { return getEntryEntity(entry).size(); }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        Integer r = currentRows.get(entry);
        if (r == null || r >= size) return size > 0 ? Math.min(r == null ? 0 : r, size - 1) : -1;
        return r;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        if (entityType.getEntryProp(entry) == null) {
            throw new IllegalArgumentException("no entry " + entry + " in " + entityType.getName());
        }
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rows.isEmpty()) return;
        rows.clear();
        currentRows.remove(entry);
        changed();
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        int last = -1;
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] == last || sorted[i] < 0 || sorted[i] >= rows.size()) continue;
            last = sorted[i];
            rows.remove(sorted[i]);
        }
        renumber(rows);
        currentRows.remove(entry);
        changed();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            idx[i] = rows.size() - 1;
        }
        renumber(rows);
        if (count > 0) currentRows.put(entry, rows.size() - 1);
        changed();
        return idx;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        int n = values.getCount();
        int[] idx = batchCreateNewEntryRow(entry, n);
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (int i = 0; i < n; i++) {
            DynamicObject row = rows.get(idx[i]);
            for (String f : values.getFields()) row.set(f, values.getValue(f, i));
        }
        return idx;
    }

    @Override
    public void moveEntryRowDown(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size() - 1) return;
        DynamicObject r = rows.remove(row);
        rows.add(row + 1, r);
        renumber(rows);
        currentRows.put(entry, row + 1);
        changed();
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) rows.get(i).set("seq", i + 1);
    }

    private void changed() {
        if (!isInitializing()) dataChanged = true;
    }

    @Override
    public void beginInit() { initDepth++; }

    @Override
    public void endInit() { if (initDepth > 0) initDepth--; }

    @Override
    public void setDataChanged(boolean changed) { this.dataChanged = changed; }

    @Override
    public boolean getDataChanged() { return dataChanged; }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    @Override
    public MainEntityType getDataEntityType() { return entityType; }
}
