/*
 * Plays a script of user actions against the forms. load resets the pages and refills the store.
 * play echoes each line that is neither blank nor starting with #, and runs its first word as a
 * command with the remaining words as arguments inside FormView.act. It then prints the screen
 * lines gathered and clears them. current is the view that commands act on, and only open, child
 * and parent move it.
 */
package kd.runner;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Layout;
import kd.bos.stub.Values;

/**
 * The runner: the host's part. Loads a data file into the store, then plays a script of user
 * actions, one a line, printing what changed on screen after each. Usage: Runner DATA.json SCRIPT.
 */
public class Runner {

    private final PrintStream out;
    private FormView current;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Runner DATA.json SCRIPT");
            System.exit(2);
        }
        Runner runner = new Runner(System.out);
        runner.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        runner.play(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
    }

    public void load(String dataJson) {
        FormView.resetPages();
        DataFile.load(dataJson);
        current = null;
    }

    public void play(List<String> lines) {
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            out.println("> " + trimmed);
            List<String> words = new ArrayList<>(Arrays.asList(trimmed.split("\\s+")));
            FormView.act(() -> run(words.remove(0), words));
            for (String shown : FormView.screen()) {
                out.println("  " + shown);
            }
            FormView.screen().clear();
        }
    }

    public FormView current() {
        return current;
    }

    private void run(String command, List<String> a) {
        switch (command) {
            case "open":
                open(a);
                break;
            case "set":
                // The row is the third word if given, else rowOf picks 0 for an entry field and -1
                // for a header field.
                current.getModel().setValue(a.get(0), value(a.get(0), a.get(1)), a.size() > 2 ? Integer.parseInt(a.get(2)) : rowOf(a.get(0)));
                break;
            case "row":
                current.getModel().createNewEntryRow(a.get(0));
                break;
            case "item":
                item(a.get(0));
                break;
            case "click":
                Control control = current.getControl(a.get(0)) != null ? current.getControl(a.get(0)) : new Control(a.get(0), current);
                for (Object l : new ArrayList<>(current.listeners("click:" + a.get(0)))) {
                    ((AbstractFormPlugin) l).click(new EventObject(control));
                }
                break;
            case "tab":
                tab(a.get(0));
                break;
            case "select":
                int[] rows = Arrays.stream(a.get(1).split(",")).mapToInt(Integer::parseInt).toArray();
                // The words are parsed before the -1 check, so -1 clears the selection and any
                // other word that is not a number throws.
                current.getUi().selectedRows.put(a.get(0), a.get(1).equals("-1") ? new int[0] : rows);
                break;
            case "link":
                // The client shows a cell marked <nolink> as plain text, which nobody can click.
                if (String.valueOf(current.getModel().getValue(a.get(1), Integer.parseInt(a.get(2)))).startsWith("<nolink>")) {
                    break;
                }
                for (Object l : new ArrayList<>(current.listeners("link:" + a.get(0)))) {
                    ((HyperLinkClickListener) l).hyperLinkClick(new HyperLinkClickEvent(current.getControl(a.get(0)), a.get(1), Integer.parseInt(a.get(2))));
                }
                break;
            case "card":
                CardEntry card = current.getControl(a.get(0));
                int[] old = card.getSelectRows();
                // When no card row was selected before, the old selection is passed as -1.
                card.selectRowsChanged(Arrays.asList(Integer.parseInt(a.get(1))), Arrays.asList(old.length == 0 ? -1 : old[0]));
                card.selectCard(Integer.parseInt(a.get(1)));
                break;
            case "f7":
                f7(a.get(0), a.size() > 1 ? Integer.parseInt(a.get(1)) : -1);
                break;
            case "op":
                current.invokeOperation(a.get(0));
                break;
            case "confirm":
                current.answer("yes".equalsIgnoreCase(a.get(0)) ? MessageBoxResult.Yes : MessageBoxResult.Cancel);
                break;
            case "callback":
                current.each(p -> p.clientCallBack(new ClientCallBackEvent(current, a.get(0))));
                break;
            case "event":
                current.each(p -> p.customEvent(new CustomEventArgs(current, a.get(0), "", "")));
                break;
            case "cache":
                if (a.isEmpty()) {
                    new TreeMap<>(current.cache().all()).forEach((k, v) -> out.println("  cache " + k + " = " + v));
                } else {
                    current.getPageCache().put(a.get(0), a.size() > 1 ? a.get(1) : null);
                }
                break;
            case "child":
                child(a.isEmpty() ? null : a.get(0));
                break;
            case "parent":
                current = (FormView) current.getParentView();
                break;
            case "print":
                print(current);
                break;
            case "store":
                for (DynamicObject record : BusinessDataServiceHelper.load(a.get(0), "id", null)) {
                    out.println("  " + show(record));
                }
                break;
            case "call":
                Services.call(a, out);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private void open(List<String> a) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(a.get(0));
        parameter.setAppId("tcct");
        for (String pair : a.subList(1, a.size())) {
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            if ("appid".equals(key)) {
                parameter.setAppId(value);
            } else {
                parameter.setCustomParam(key, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
            }
        }
        FormView.screen().add("opens " + a.get(0));
        current = FormView.open(parameter, null);
        if (current == null) {
            throw new IllegalArgumentException("no layout for form " + a.get(0));
        }
    }

    private int rowOf(String field) {
        return current.getLayout().fieldEntry.containsKey(field) ? 0 : -1;
    }

    private Object value(String field, String text) {
        if ("null".equals(text)) {
            return null;
        }
        String type = current.getLayout().fields.getOrDefault(field, "text");
        if (type.startsWith("mulbasedata")) {
            return text.split(",");
        }
        // Words are split on whitespace, so an underscore is how a script puts a space in a value.
        // A mulbasedata field gets its comma-separated ids as an array.
        return text.replace('_', ' ');
    }

    private void item(String key) {
        for (String toolbar : current.getLayout().controls.keySet()) {
            if ("toolbar".equals(current.getLayout().controlType(toolbar)) && current.getLayout().controlItems(toolbar).contains(key)) {
                for (Object l : new ArrayList<>(current.listeners("item:" + toolbar))) {
                    ((AbstractFormPlugin) l).itemClick(new ItemClickEvent(current.getControl(toolbar), key));
                }
            }
        }
        // An item that is also a layout operation runs that operation after all toolbar listeners
        // have had the click.
        if (current.getLayout().operations.contains(key)) {
            current.invokeOperation(key);
        }
    }

    private void tab(String key) {
        for (String name : current.getLayout().controls.keySet()) {
            if ("tab".equals(current.getLayout().controlType(name)) && current.getLayout().controlItems(name).contains(key)) {
                Tab tab = current.getControl(name);
                tab.activeTab(key);
                for (Object l : new ArrayList<>(current.listeners("tab:" + name))) {
                    ((TabSelectListener) l).tabSelected(new TabSelectEvent(tab, key));
                }
            }
        }
    }

    private void f7(String field, int row) {
        String type = current.getLayout().fields.get(field);
        // The field must be in the layout, and its type is read as TYPE:ENTITY.
        String entity = type.substring(type.indexOf(':') + 1);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        for (Object l : new ArrayList<>(current.listeners("f7:" + field))) {
            ((BeforeF7SelectListener) l).beforeF7Select(new BeforeF7SelectEvent(current.getControl(field), new IDataEntityProperty(field), parameter, row));
        }
        // Listeners may have set a filter and preselected rows on the parameter; a listed record
        // whose id matches a preselected row is marked [x].
        QFilter filter = parameter.getListFilterParameter().getFilter();
        List<Object> selected = new ArrayList<>();
        for (ListSelectedRow r : parameter.getListSelectedRowCollection()) {
            selected.add(r.getPrimaryKeyValue());
        }
        FormView.screen().add("[" + current.getLayout().formId + "] F7 list of " + entity);
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", filter == null ? null : new QFilter[]{filter})) {
            boolean chosen = selected.stream().anyMatch(s -> Values.same(s, record.getPkValue()));
            FormView.screen().add("  " + (chosen ? "[x] " : "[ ] ") + show(record));
        }
    }

    private void child(String formId) {
        List<FormView> children = current.getChildren();
        // The search runs from the last child back. With no form id, the last child becomes
        // current; otherwise it is the last child with that form id.
        for (int i = children.size() - 1; i >= 0; i--) {
            if (formId == null || formId.equals(children.get(i).getLayout().formId)) {
                current = children.get(i);
                FormView.screen().add("now on " + current.getLayout().formId);
                return;
            }
        }
        throw new IllegalArgumentException("no child view " + (formId == null ? "" : formId));
    }

    /** Fields, entry rows, labels, combo items, hidden and disabled controls of a view. */
    public void print(FormView view) {
        Layout layout = view.getLayout();
        out.println("  == " + layout.formId + (view.isClosed() ? " (closed)" : ""));
        StringBuilder fields = new StringBuilder();
        for (String key : layout.fields.keySet()) {
            if (!layout.fieldEntry.containsKey(key)) {
                fields.append(key).append('=').append(text(view.getModel().getValue(key, -1))).append("  ");
            }
        }
        out.println("  fields: " + fields.toString().trim());
        for (String entry : layout.entries.keySet()) {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
            out.println("  " + entry + ": " + rows.size() + " row(s)");
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder row = new StringBuilder();
                for (String key : layout.fields.keySet()) {
                    if (entry.equals(layout.fieldEntry.get(key))) {
                        Object shown = view.getModel().getValue(key, i);
                        // Each package listener gets the format value left by the previous one, so
                        // the listeners chain.
                        for (Object l : view.listeners("package:" + entry)) {
                            PackageDataEvent e = new PackageDataEvent(new FieldEdit(key, view), rows.get(i), shown);
                            ((PackageDataListener) l).packageData(e);
                            shown = e.getFormatValue();
                        }
                        row.append(key).append('=').append(text(shown)).append("  ");
                    }
                }
                out.println("    [" + i + "] " + row.toString().trim());
            }
        }
        view.getUi().labels.forEach((k, v) -> out.println("  label " + k + ": " + v));
        view.getUi().captions.forEach((k, v) -> out.println("  caption " + k + ": " + v));
        view.getUi().metadata.forEach((k, v) -> out.println("  metadata " + k + ": " + text(v.get("text"))));
        for (Map.Entry<String, List<ComboItem>> combo : view.getUi().comboItems.entrySet()) {
            StringBuilder items = new StringBuilder();
            for (ComboItem item : combo.getValue()) {
                items.append(item.getValue()).append(' ').append(item.getCaption()).append("; ");
            }
            out.println("  combo " + combo.getKey() + ": " + items);
        }
        view.getUi().currentTabs.forEach((k, v) -> out.println("  tab " + k + ": " + v));
        view.getUi().selectedRows.forEach((k, v) -> out.println("  selected " + k + ": " + Arrays.toString(v)));
        Map<String, Boolean> hidden = new LinkedHashMap<>(view.getUi().visible);
        // Only controls explicitly set to false are listed; those set to true are dropped.
        hidden.values().removeIf(v -> v);
        Map<String, Boolean> disabled = new LinkedHashMap<>(view.getUi().enabled);
        disabled.values().removeIf(v -> v);
        out.println("  hidden: " + hidden.keySet());
        out.println("  disabled: " + disabled.keySet());
        if (view.getConfirm() != null) {
            out.println("  waiting confirm: " + view.getConfirm().message);
        }
        for (FormView child : view.getChildren()) {
            out.println("  child: " + child.getLayout().formId);
        }
    }

    static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.get("name") != null ? o.get("name") : o.get("number");
            return o.getPkValue() + (name == null ? "" : "(" + name + ")");
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(text(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return items.toString();
        }
        if (v instanceof Date) {
            return Values.toStr(v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    static String show(DynamicObject record) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
            s.append(e.getKey()).append('=').append(entryRows(e.getValue())).append(' ');
        }
        return s.toString().trim();
    }

    /** The rows of an entry with their filled values, as [{key=value ...}, ...]; other values as text. */
    static String entryRows(Object v) {
        // Empty collections and multi-base-data rows fall back to text, which shows each
        // referenced record.
        if (!(v instanceof DynamicObjectCollection) || ((DynamicObjectCollection) v).isEmpty()
                || ((DynamicObjectCollection) v).get(0).containsProperty("fbasedataid")) {
            return text(v);
        }
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) v) {
            StringBuilder s = new StringBuilder();
            row.getValues().forEach((k, x) -> {
                if (x != null && !String.valueOf(x).trim().isEmpty()) {
                    s.append(s.length() == 0 ? "" : " ").append(k).append('=').append(text(x));
                }
            });
            rows.add("{" + s + "}");
        }
        return rows.toString();
    }

}
