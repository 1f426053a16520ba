/*
 * Fills the in-memory store from a JSON document. load parses numbers as BigDecimal and keeps
 * field order, clears the store and sets the request org. It then builds every record of every
 * top-level table through record and value, and stores each one.
 */
package kd.runner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * Part of the runner (the host's part): loads a JSON data file into the in-memory store.
 * {"context": {"orgId": 1}, "entity": [{record}, ...]}; in a record {"$ref": entity, "id": n} is a
 * reference to that record, {"zh_CN": text} a multilingual text, an array of objects entry rows
 * (a row with "fbasedataid" is a multi-base-data row), and "yyyy-MM-dd" text a date.
 */
public final class DataFile {

    private DataFile() {
    }

    public static void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.UseBigDecimal, Feature.OrderedField);
        Store.get().clear();
        JSONObject context = root.getJSONObject("context");
        if (context != null && context.get("orgId") != null) {
            RequestContext.get().setOrgId(context.getLongValue("orgId"));
        }
        // All tables are kept raw first, so that a $ref can reach a record of any table wherever
        // that table sits in the file.
        Map<String, JSONArray> raw = new HashMap<>();
        for (String entity : root.keySet()) {
            if (!"context".equals(entity)) {
                raw.put(entity, root.getJSONArray(entity));
            }
        }
        for (Map.Entry<String, JSONArray> table : raw.entrySet()) {
            for (int i = 0; i < table.getValue().size(); i++) {
                Store.get().save(record(table.getKey(), table.getValue().getJSONObject(i), raw, 0));
            }
        }
    }

    private static DynamicObject record(String entity, JSONObject json, Map<String, JSONArray> raw, int depth) {
        DynamicObject record = new DynamicObject(new MainEntityType(entity));
        for (String key : json.keySet()) {
            record.set(key, value(key, json.get(key), raw, depth));
        }
        return record;
    }

    private static Object value(String key, Object v, Map<String, JSONArray> raw, int depth) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("$ref")) {
                return reference(o.getString("$ref"), o.get("id"), raw, depth);
            }
            if (o.size() == 1 && o.containsKey("zh_CN")) {
                return new LocaleString(o.getString("zh_CN"));
            }
            return record(key, o, raw, depth);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new MainEntityType(key), null);
            List<Object> items = (JSONArray) v;
            int seq = 1;
            for (Object item : items) {
                DynamicObject row = record(key, (JSONObject) item, raw, depth);
                if (row.get("fbasedataid") instanceof DynamicObject) {
                    row.set("fbasedataid_id", row.getDynamicObject("fbasedataid").getPkValue());
                } else if (row.getPkValue() == null) {
                    row.set("id", Store.get().nextId());
                }
                if (!row.containsProperty("seq")) {
                    row.set("seq", seq);
                }
                seq++;
                rows.add(row);
            }
            return rows;
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Values.toDate(v);
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    private static DynamicObject reference(String entity, Object id, Map<String, JSONArray> raw, int depth) {
        JSONArray rows = raw.get(entity);
        // The referenced record is rebuilt from raw JSON, not read from the store. At depth six, a
        // reference raises the same error as a missing id, which ends reference cycles.
        if (rows != null && depth < 6) {
            for (int i = 0; i < rows.size(); i++) {
                if (Values.same(rows.getJSONObject(i).get("id"), id)) {
                    return record(entity, rows.getJSONObject(i), raw, depth + 1);
                }
            }
        }
        throw new IllegalArgumentException("data file: no " + entity + " with id " + id);
    }
}
