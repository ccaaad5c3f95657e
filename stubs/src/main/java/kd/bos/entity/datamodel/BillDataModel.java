// Stand-in for the Kingdee Cosmic platform (not the platform's code): a data model holding one bill DynamicObject,
// its entries' current rows, and the entity's fields from its metadata.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BillDataModel implements IDataModel {

    private final DynamicObject bill;
    private final MainEntityType entityType;
    private final Map<String, Integer> currentRows = new HashMap<String, Integer>();

    public BillDataModel(DynamicObject bill) {
        this.bill = bill;
        this.entityType = MetadataServiceHelper.getDataEntityType(bill.getDataEntityType().getName());
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            return bill.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public Object getValue(String key, int row) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            return bill.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            bill.set(key, value);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entryKey));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            bill.set(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("entry " + entryKey + " has no row " + row);
        }
        rows.get(row).set(key, value);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = entityType.getAllFields().get(key);
        if (property != null) {
            return property;
        }
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return key;
            }

            @Override
            public LocaleString getDisplayName() {
                return new LocaleString(key);
            }
        };
    }

    /**
     * Stand-in only: the entry that holds the field {@code key}, or null for a header field. An entry holds it when one
     * of its rows has it; a field neither in the header nor in any row belongs to the one entry whose current row
     * was set, if there is exactly one.
     */
    public String entryOf(String key) {
        if (bill.getValues().containsKey(key) || key.indexOf('.') >= 0) {
            return null;
        }
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.getValues().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return currentRows.size() == 1 ? currentRows.keySet().iterator().next() : null;
    }
}
