// Stand-in for the Kingdee Cosmic platform (not the platform's code): the rows of an entry; each row carries seq = position + 1.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.getValues().put("seq", size() + 1);
        return super.add(row);
    }

    /** Stand-in only: numbers the rows again after removals. */
    public void renumber() {
        for (int i = 0; i < size(); i++) {
            get(i).getValues().put("seq", i + 1);
        }
    }
}
