package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Values;

/**
 * Stand-in for the host platform's query filter: a condition on a property path, joined with
 * others by and/or, evaluated against records in memory.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            ors.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its joined filters read. */
    public List<String> properties() {
        List<String> out = new ArrayList<>();
        out.add(property);
        for (QFilter f : ands) {
            out.addAll(f.properties());
        }
        for (QFilter f : ors) {
            out.addAll(f.properties());
        }
        return out;
    }

    /**
     * Records are evaluated in memory, whereas the platform turns filters into a database query;
     * all ands fold in before any or, whatever the call order, so a.or(c).and(b) tests (a and b)
     * or c.
     */
    public boolean test(DynamicObject record) {
        boolean ok = self(record);
        for (QFilter f : ands) {
            ok = ok && f.test(record);
        }
        for (QFilter f : ors) {
            ok = ok || f.test(record);
        }
        return ok;
    }

    private boolean self(DynamicObject record) {
        if ("1".equals(property) && "=".equals(cp)) {
            return Values.same(1, value);
        }
        Object actual = record.get(property);
        if (actual instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) actual;
            if ("is null".equals(cp)) {
                return rows.isEmpty();
            }
            for (DynamicObject row : rows) {
                Object id = row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row.getPkValue();
                if (compare(id)) {
                    return true;
                }
            }
            return false;
        }
        return compare(actual);
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "!=":
            case "<>":
                return !Values.same(actual, value);
            case "in":
                return Values.in(actual, value);
            case "not in":
                return !Values.in(actual, value);
            case "is null":
                return Values.plain(actual) == null || "".equals(Values.toStr(actual));
            case "like":
                // The value is matched as a Java regex with % turned into .*, so unlike SQL LIKE,
                // _ matches only itself and regex characters in the value keep their meaning.
                String pattern = String.valueOf(value).replace("%", ".*");
                return actual != null && Values.toStr(actual).matches(pattern);
            default:
                if (Values.plain(actual) == null || Values.plain(value) == null) {
                    return false;
                }
                int c = Values.compare(actual, value);
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("compare operator not supported: " + cp);
                }
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
