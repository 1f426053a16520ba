package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plumbing of the host platform stand-in: the in-memory store, entity name to records. Load and
 * save copy, so a change reaches the store only through a save.
 */
public final class Store {

    private static final Store INSTANCE = new Store();

    private Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private long lastId = 100000L;

    public static Store get() {
        return INSTANCE;
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    public synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    public synchronized List<DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** Copies of every record of the entity. */
    public synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : table(entity)) {
            out.add(r.copy());
        }
        return out;
    }

    /** Stores a copy; a record without an id gets one, a record with a known id replaces it. */
    public synchronized void save(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L) {
            record.set("id", nextId());
        } else if (id instanceof Number) {
            lastId = Math.max(lastId, ((Number) id).longValue());
        }
        assignEntryIds(record);
        List<DynamicObject> rows = table(record.getDataEntityType().getName());
        for (int i = 0; i < rows.size(); i++) {
            if (Values.same(rows.get(i).getPkValue(), record.getPkValue())) {
                rows.set(i, record.copy());
                return;
            }
        }
        rows.add(record.copy());
    }

    private void assignEntryIds(DynamicObject record) {
        for (Object v : record.getValues().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (List<DynamicObject>) v) {
                    if (row.getPkValue() == null) {
                        row.set("id", nextId());
                    }
                }
            }
        }
    }

    public synchronized void remove(String entity, DynamicObject record) {
        table(entity).removeIf(r -> Values.same(r.getPkValue(), record.getPkValue()));
    }

    public synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (String entity : tables.keySet()) {
            copy.put(entity, all(entity));
        }
        return copy;
    }

    public synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
