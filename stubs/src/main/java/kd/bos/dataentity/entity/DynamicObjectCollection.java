package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform's list of data rows (query results or entry rows). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private final MainEntityType type;

    public DynamicObjectCollection(MainEntityType type, Object parent) {
        this.type = type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("id", kd.bos.stub.Store.get().nextId());
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

    public MainEntityType getDynamicObjectType() {
        return type;
    }
}
