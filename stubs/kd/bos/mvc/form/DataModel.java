/*
 * Stand-in for the host platform's data model: one header record of the form's entity with its
 * entry rows. New rows get ids of their own.
 */
package kd.bos.mvc.form;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class DataModel implements IDataModel {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 100);

    private final MainEntityType type;
    private final DynamicObject dataEntity;

    public DataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
        dataEntity.set("id", 0L);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = new DynamicObject(type.getAllEntities().get(entryKey));
        row.set("id", IDS.incrementAndGet());
        getEntryEntity(entryKey).add(row);
        return getEntryEntity(entryKey).size() - 1;
    }

    @Override
    public void beginInit() {
        // the stand-in raises no change events to hold back
    }

    @Override
    public void endInit() {
        // the stand-in raises no change events to hold back
    }
}
