// Stand-in for the Kingdee Cosmic platform (not the platform's code): the data model of a form, holding one bill.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    /** The bill's entity; its toString() is the form id. */
    MainEntityType getDataEntityType();

    /** The bill itself (live: changes to it are changes to the model). */
    DynamicObject getDataEntity(boolean includeEntry);

    /** The rows of an entry. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    /** The index (from 0) of the entry's current row; -1 when the entry has no rows. */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /** A header field's value, or an entry field's value on the entry's current row. */
    Object getValue(String key);

    /** An entry field's value on the given row (a header field's value for a header field). */
    Object getValue(String key, int row);

    /** Sets a header field, or an entry field on the entry's current row. */
    void setValue(String key, Object value);

    /** Sets an entry field on the given row (a header field for a header field). */
    void setValue(String key, Object value, int row);

    /** The field named {@code key}. */
    IDataEntityProperty getProperty(String key);
}
