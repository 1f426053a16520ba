package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plumbing of the host platform stand-in: one opened form. Opening reads the layout, creates the
 * model, page cache and plug-ins and runs registerListener, initialize, afterCreateNewData and
 * afterBindData. The view records what a person would see.
 */
public class FormView implements IFormView {

    private static final Map<String, FormView> PAGES = new HashMap<>();
    /** What changed on screen since the last look, in order. */
    private static final List<String> SCREEN = new ArrayList<>();
    /** Client callbacks asked for during the current action; the client sends them after it. */
    private static final List<Runnable> CALLBACKS = new ArrayList<>();

    private final Layout layout;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final PageCache cache;
    private final List<FormView> children = new ArrayList<>();
    private DataModel model;
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private Map<String, List<Object>> listeners = new HashMap<>();
    private Ui ui = new Ui();
    private PendingConfirm confirm;
    private Object returnData;
    private boolean closed;

    /** A confirm dialog waiting for an answer. */
    public static class PendingConfirm {
        public final String message;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        PendingConfirm(String message, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    private FormView(Layout layout, FormShowParameter parameter, FormView parent) {
        this.layout = layout;
        this.parameter = parameter;
        this.parent = parent;
        this.cache = parent != null && "true".equals(parameter.getCustomParam("ParentCache")) ? parent.cache : new PageCache();
    }

    /** Opens a form that has a layout; returns null for a form id without one. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        Layout layout = Layout.load(parameter.getFormId());
        if (layout == null) {
            return null;
        }
        FormView view = new FormView(layout, parameter, parent);
        PAGES.put(parameter.getPageId(), view);
        if (parent != null) {
            parent.children.add(view);
        }
        view.start();
        return view;
    }

    private void start() {
        model = new DataModel(layout, this);
        listeners = new HashMap<>();
        ui = new Ui();
        plugins = new ArrayList<>();
        for (String tab : layout.controls.keySet()) {
            if ("tab".equals(layout.controlType(tab)) && !layout.controlItems(tab).isEmpty()) {
                ui.currentTabs.put(tab, layout.controlItems(tab).get(0));
            }
        }
        for (String name : layout.plugins) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(this);
        each(p -> p.registerListener(e));
        each(AbstractFormPlugin::initialize);
        Object pk = parameter.getCustomParam("pkid");
        DynamicObject record = pk == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, layout.entity);
        if (record != null) {
            model.load(record);
        } else {
            // Only new data is created; a stored bill opened with pkid is shown as loaded.
            each(p -> p.afterCreateNewData(e));
        }
        each(p -> p.afterBindData(e));
        for (String key : layout.controls.keySet()) {
            if ("cardcontainer".equals(layout.controlType(key))) {
                openCards(key);
            }
        }
    }

    private void openCards(String container) {
        for (FormView child : new ArrayList<>(children)) {
            if (container.equals(child.parameter.getOpenStyle().getTargetKey())) {
                child.dispose();
            }
        }
        for (String card : layout.controlItems(container)) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(card);
            p.setAppId(parameter.getAppId());
            p.getOpenStyle().setShowType(ShowType.InContainer);
            p.getOpenStyle().setTargetKey(container);
            open(p, this);
        }
    }

    public void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<Object> listeners(String key) {
        return listeners.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public Ui getUi() {
        return ui;
    }

    public Layout getLayout() {
        return layout;
    }

    public List<FormView> getChildren() {
        return children;
    }


    public PendingConfirm getConfirm() {
        return confirm;
    }

    public boolean isClosed() {
        return closed;
    }

    public static List<String> screen() {
        return SCREEN;
    }

    public static void resetPages() {
        PAGES.clear();
        SCREEN.clear();
        CALLBACKS.clear();
    }

    void say(String what) {
        SCREEN.add("[" + layout.formId + "] " + what);
    }

    void fireBeforePropertyChanged(String key, int row, Object old, Object now) {
        PropertyChangedArgs args = new PropertyChangedArgs(new IDataEntityProperty(key), new ChangeData[]{new ChangeData(row, old, now)});
        each(p -> p.beforePropertyChanged(args));
    }

    void firePropertyChanged(String key, int row, Object old, Object now) {
        PropertyChangedArgs args = new PropertyChangedArgs(new IDataEntityProperty(key), new ChangeData[]{new ChangeData(row, old, now)});
        each(p -> p.propertyChanged(args));
    }

    /** The person answers the waiting confirm dialog. */
    public void answer(MessageBoxResult result) {
        PendingConfirm c = confirm;
        if (c == null) {
            throw new IllegalStateException("no confirm dialog is waiting");
        }
        confirm = null;
        ((AbstractFormPlugin) c.listener.getPlugin()).confirmCallBack(
                new MessageBoxClosedEvent(this, c.listener.getCallBackId(), result, c.customValue));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    public PageCache cache() {
        return cache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public String getEntityId() {
        return layout.entity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) cache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> {
                say("client " + key + "." + method);
                if ("trigger".equals(method) && "cardcontainer".equals(layout.controlType(key))) {
                    openCards(key);
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        String type = layout.controlType(key);
        if (type == null && layout.entries.containsKey(key)) {
            type = layout.entries.get(key);
        }
        if (type == null && layout.fields.containsKey(key)) {
            type = layout.fields.get(key).split(":")[0];
        }
        if (type == null) {
            return null;
        }
        Control c;
        switch (type) {
            case "label":
                c = new Label(key, this);
                break;
            case "button":
                c = new Button(key, this);
                break;
            case "tab":
                c = new Tab(key, this);
                break;
            case "grid":
                c = new EntryGrid(key, this);
                break;
            case "card":
                c = new CardEntry(key, this);
                break;
            case "combo":
                c = new ComboEdit(key, this);
                break;
            case "basedata":
            case "mulbasedata":
                c = new BasedataEdit(key, this);
                break;
            case "text":
            case "mltext":
            case "decimal":
            case "integer":
            case "date":
            case "checkbox":
                c = new FieldEdit(key, this);
                break;
            default:
                c = new Control(key, this);
        }
        return (T) c;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            ui.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            ui.enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            ui.enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        say("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        say("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        say("success: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener, buttonNames, null);
    }

    /**
     * Only the message, the listener and customValue are kept here. detail, options, types and
     * buttonNames are ignored, whereas the platform uses them in the dialog it shows.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirm = new PendingConfirm(message, listener, customValue);
        say("confirm: " + message);
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getAppId() == null) {
            p.setAppId(parameter.getAppId());
        }
        say("shows form " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ") " + new java.util.TreeMap<>(p.getCustomParams()));
        open(p, this);
    }

    /**
     * Does nothing here, whereas the platform sends the model's current values to the client so
     * that the screen shows them.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        ui.metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /**
     * Only refresh and save do anything here; any other operation only records a line on the
     * screen, whereas the platform runs the operation configured for the form.
     */
    @Override
    public void invokeOperation(String operation) {
        if ("refresh".equals(operation)) {
            for (FormView child : new ArrayList<>(children)) {
                child.dispose();
            }
            start();
        } else if ("save".equals(operation)) {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new Save());
            each(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                return;
            }
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operation);
            each(p -> p.afterDoOperation(after));
        } else {
            say("operation " + operation);
        }
    }

    /**
     * milliseconds is ignored here: the callback runs as soon as act finishes the current action,
     * whereas the platform has the client call back after that delay.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        CALLBACKS.add(() -> each(p -> p.clientCallBack(new ClientCallBackEvent(this, name))));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        dispose();
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    private void dispose() {
        closed = true;
        PAGES.remove(parameter.getPageId());
        if (parent != null) {
            parent.children.remove(this);
        }
    }

    /**
     * Runs a person's action the way the host does: the client callbacks it asked for follow it,
     * and an exception becomes an error shown.
     */
    public static void act(Runnable action) {
        try {
            action.run();
            while (!CALLBACKS.isEmpty()) {
                CALLBACKS.remove(0).run();
            }
        } catch (RuntimeException e) {
            CALLBACKS.clear();
            Throwable t = e;
            while (t.getCause() != null && !(t instanceof kd.bos.exception.KDBizException)) {
                t = t.getCause();
            }
            SCREEN.add("error: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }






}
