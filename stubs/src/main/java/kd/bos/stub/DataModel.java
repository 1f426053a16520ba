package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plumbing of the host platform stand-in: the data model of one view. Values are converted by
 * field type, and a real change outside beginInit/endInit is told to every plug-in of the form.
 */
public class DataModel implements IDataModel {

    private final Layout layout;
    private final FormView view;
    private DynamicObject data;
    private int initDepth;

    public DataModel(Layout layout, FormView view) {
        this.layout = layout;
        this.view = view;
        this.data = new DynamicObject(new MainEntityType(layout.entity));
        for (String key : layout.fields.keySet()) {
            if (!layout.fieldEntry.containsKey(key)) {
                data.set(key, initial(key));
            }
        }
        for (String entry : layout.entries.keySet()) {
            data.set(entry, new DynamicObjectCollection(new MainEntityType(entry), data));
        }
    }

    /** Shows a stored record: its values, converted by field type, without change events. */
    public void load(DynamicObject record) {
        beginInit();
        data.set("id", record.getPkValue());
        for (String key : layout.fields.keySet()) {
            if (!layout.fieldEntry.containsKey(key) && record.containsProperty(key)) {
                data.set(key, convert(key, record.get(key)));
            }
        }
        for (String entry : layout.entries.keySet()) {
            for (DynamicObject stored : record.getDynamicObjectCollection(entry)) {
                int row = createNewEntryRow(entry);
                DynamicObject r = getEntryRowEntity(entry, row);
                r.set("id", stored.getPkValue());
                for (String key : stored.getValues().keySet()) {
                    if (!"id".equals(key)) {
                        r.set(key, layout.fields.containsKey(key) ? convert(key, stored.get(key)) : stored.get(key));
                    }
                }
            }
        }
        endInit();
    }

    private Object initial(String key) {
        if (layout.defaults.containsKey(key)) {
            return convert(key, layout.defaults.get(key));
        }
        String type = type(key);
        if ("decimal".equals(type)) {
            return BigDecimal.ZERO;
        }
        if ("checkbox".equals(type)) {
            return Boolean.FALSE;
        }
        if (type.startsWith("mulbasedata")) {
            return new DynamicObjectCollection(new MainEntityType(key), null);
        }
        return null;
    }

    private String type(String key) {
        String t = layout.fields.get(key);
        return t == null ? "" : t;
    }

    Object convert(String key, Object value) {
        String type = type(key);
        if (value instanceof LocaleString) {
            value = value.toString();
        }
        switch (type.split(":")[0]) {
            case "decimal":
                BigDecimal d = value == null || "".equals(value) ? null : Values.toDecimal(value);
                return d == null ? BigDecimal.ZERO : d;
            case "integer":
                return value == null ? 0 : (int) Values.toLong(value);
            case "date":
                return Values.toDate(value);
            case "checkbox":
                return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
            case "mltext":
                return value == null ? null : new LocaleString(value.toString());
            case "text":
            case "combo":
                return value == null ? null : Values.toStr(value);
            case "basedata":
                return reference(type.substring(type.indexOf(':') + 1), value);
            case "mulbasedata":
                return references(key, type.substring(type.indexOf(':') + 1), value);
            default:
                return value;
        }
    }

    private static DynamicObject reference(String entity, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value, entity);
    }

    private static DynamicObjectCollection references(String key, String entity, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new MainEntityType(key), null);
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : new ArrayList<>();
        for (Object item : items) {
            Object ref = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) item).get("fbasedataid");
            }
            DynamicObject target = reference(entity, ref);
            DynamicObject row = new DynamicObject(new MainEntityType(key));
            row.set("fbasedataid", target);
            row.set("fbasedataid_id", target == null ? Values.plain(ref) : target.getPkValue());
            rows.add(row);
        }
        return rows;
    }

    private DynamicObject holder(String key, int row) {
        String entry = layout.fieldEntry.get(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        if (h != null && type(key).startsWith("ref:")) {
            return h.get(type(key).substring(4));
        }
        return h == null ? null : h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, layout.fieldEntry.containsKey(key) ? 0 : -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (!layout.fields.containsKey(key)) {
            System.err.println("[layout] " + layout.formId + " has no field " + key);
        }
        DynamicObject h = holder(key, row);
        if (h == null) {
            return;
        }
        Object old = h.get(key);
        Object converted = convert(key, value);
        if (initDepth > 0 || same(old, converted)) {
            h.set(key, converted);
            return;
        }
        view.fireBeforePropertyChanged(key, row, old, converted);
        h.set(key, converted);
        view.firePropertyChanged(key, row, old, converted);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return ids(a).equals(ids(b));
        }
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Values.same(a, b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static List<String> ids(Object rows) {
        List<String> ids = new ArrayList<>();
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) rows) {
                ids.add(r.getString("fbasedataid_id"));
            }
        }
        return ids;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The includeEntries flag is ignored here, and both overloads return the same object; the
        // platform's model uses the flag to decide whether entry data is included.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rows.addNew();
        for (String key : layout.fields.keySet()) {
            if (entry.equals(layout.fieldEntry.get(key))) {
                row.set(key, initial(key));
            }
        }
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void setDataChanged(boolean changed) {
        // The runtime asks nobody about unsaved changes, so the flag is not kept.
    }

}
