// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    int getEntryRowCount(String entry);
    int getEntryCurrentRowIndex(String entry);
    DynamicObjectCollection getEntryEntity(String entry);
    void deleteEntryData(String entry);
    void deleteEntryRows(String entry, int[] rows);
    int[] batchCreateNewEntryRow(String entry, int count);
    int[] batchCreateNewEntryRow(String entry, TableValueSetter values);
    void moveEntryRowDown(String entry, int row);
    void beginInit();
    void endInit();
    void setDataChanged(boolean changed);
    boolean getDataChanged();
    DynamicObject getDataEntity();
    MainEntityType getDataEntityType();
}
