package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Plumbing of the host platform stand-in: filters, orders and projects the store's records.
 * Selecting or filtering through an entry ("entryentity.field") gives one row per entry row.
 */
public final class Query {

    private Query() {
    }

    public static List<DynamicObject> find(String entity, String select, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        if (select != null) {
            for (String field : select.split(",")) {
                paths.add(field.trim().split("(?i)\\s+as\\s+")[0].trim());
            }
        }
        List<QFilter> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conditions.add(f);
                    paths.addAll(f.properties());
                }
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : Store.get().all(entity)) {
            for (DynamicObject row : expand(record, paths)) {
                if (conditions.stream().allMatch(f -> f.test(row))) {
                    out.add(row);
                }
            }
        }
        sort(out, orderBy);
        return out;
    }

    /** One view of the record per combination of the entry rows the paths go through. */
    private static List<DynamicObject> expand(DynamicObject record, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && record.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                entries.add(path.substring(0, dot));
            }
        }
        List<DynamicObject> views = new ArrayList<>(Arrays.asList(record));
        for (String entry : entries) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject view : views) {
                DynamicObjectCollection rows = view.getDynamicObjectCollection(entry);
                for (DynamicObject row : rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows) {
                    DynamicObject v = new DynamicObject(view.getDataEntityType());
                    v.getValues().putAll(view.getValues());
                    v.set(entry, row);
                    next.add(v);
                }
            }
            views = next;
        }
        return views;
    }

    public static DynamicObjectCollection project(String entity, String select, List<DynamicObject> rows) {
        DynamicObjectCollection out = new DynamicObjectCollection(new MainEntityType(entity), null);
        for (DynamicObject row : rows) {
            DynamicObject r = new DynamicObject(new MainEntityType(entity));
            for (String field : select.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                String path = parts[0].trim();
                r.set(parts.length > 1 ? parts[1].trim() : path, Values.plain(row.get(path)));
            }
            out.add(r);
        }
        return out;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }
}
