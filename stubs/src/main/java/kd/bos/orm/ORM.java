// Stand-in for the Kingdee Cosmic platform (not the platform's code): gives a record a new id when it has none.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public void setPrimaryKey(DynamicObject obj) {
        if (DataStore.toId(obj.getPkValue()) == null) {
            obj.set("id", DataStore.newId());
        }
    }
}
