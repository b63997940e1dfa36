// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.DefaultEntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * View of a dynamic form: its show parameter, model, plug-ins and controls. Everything the plug-ins
 * show (notifications, messages, confirms, child forms) is recorded for the host side to read.
 */
public class FormView implements IFormView {
    private static final AtomicLong PAGE_SEQ = new AtomicLong();

    /** A notification or message the form showed. kind: tip, error, success, message, operation. */
    public static class Message {
        public final String kind;
        public final String text;
        public final String detail;

        public Message(String kind, String text, String detail) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
        }

        @Override
        public String toString() { return kind + ": " + text + (detail == null ? "" : " (" + detail + ")"); }
    }

    /** A confirm the form showed. */
    public static class Confirm {
        public final String message;
        public final ConfirmCallBackListener listener;
        public final String customValue;
        public boolean answered;

        Confirm(String message, ConfirmCallBackListener l, String customValue) {
            this.message = message;
            this.listener = l;
            this.customValue = customValue;
        }

        @Override
        public String toString() { return "confirm: " + message; }
    }

    protected FormShowParameter showParameter;
    protected FormView parent;
    protected String pageId;
    protected MainEntityType entityType;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> customControlKeys = new LinkedHashSet<>();
    private final Map<String, String> pageCacheMap = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) { return pageCacheMap.get(key); }
        @Override
        public void put(String key, String value) { pageCacheMap.put(key, value); }
        @Override
        public void remove(String key) { pageCacheMap.remove(key); }
    };

    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            clientCalls.add(new Object[] { key, method, args });
        }
        @Override
        public void preInvokeControlMethod(String key, String method, Object... args) {
            clientCalls.add(new Object[] { key, method, args });
        }
    };

    /** Used by the form runtime. */
    public void init(FormShowParameter p, FormView parent, MainEntityType type) {
        this.showParameter = p;
        this.parent = parent;
        this.entityType = type;
        this.pageId = "page" + PAGE_SEQ.incrementAndGet();
        p.setPageId(pageId);
        if (parent != null && p.getParentPageId() == null) p.setParentPageId(parent.getPageId());
    }

    public void setModel(AbstractFormDataModel model) { this.model = model; }

    public List<AbstractFormPlugin> getPlugins() { return plugins; }

    /** Fires a hook on every plug-in of the view, in binding order. */
    public void fire(Consumer<AbstractFormPlugin> hook) { fire(AbstractFormPlugin.class, hook); }

    /** Fires a hook on the plug-ins of a kind (list, tree list, report, bill plug-ins), in binding order. */
    public <T> void fire(Class<T> kind, Consumer<? super T> hook) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) if (kind.isInstance(p)) hook.accept(kind.cast(p));
    }

    public MainEntityType getEntityType() { return entityType; }

    // ---- recorded state, read by the host side ----
    public List<Message> getMessages() { return messages; }
    public List<Confirm> getConfirms() { return confirms; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public List<FormView> getChildren() { return children; }
    public List<Map<String, Object>> getCustomControlMetas() { return customControlMetas; }
    public List<Object[]> getClientCalls() { return clientCalls; }
    public Boolean getVisible(String key) { return visible.get(key); }
    public Boolean getEnable(String key) { return enable.get(key); }
    public Map<String, Object> getControlMetadata(String key) { return controlMetadata.get(key); }
    public Object getReturnData() { return returnData; }
    public boolean isClosed() { return closed; }

    /** Answers the last unanswered confirm; a listener without plug-in routes to this view's plug-ins. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm c = null;
        for (int i = confirms.size() - 1; i >= 0 && c == null; i--) {
            if (!confirms.get(i).answered) c = confirms.get(i);
        }
        if (c == null) throw new IllegalStateException("no open confirm on " + showParameter.getFormId());
        c.answered = true;
        if (c.listener == null) return;
        final MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, c.listener.getCallBackId(), result, c.customValue);
        if (c.listener.getPlugin() != null) {
            c.listener.getPlugin().confirmCallBack(evt);
        } else {
            fire(p -> p.confirmCallBack(evt));
        }
    }

    // ---- IFormView ----
    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public String getPageId() { return pageId; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public IDataModel getModel() { return model; }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) return (T) pageCache;
        if (type == IClientViewProxy.class) return (T) clientProxy;
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control createControl(final String key) {
        Control c = null;
        if (customControlKeys.contains(key)) {
            final OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            c = args.getControl();
        }
        if (c == null) c = newControlFor(key);
        if (c.getKey() == null) c.setKey(key);
        c.setView(this);
        c.setModel(model);
        return c;
    }

    /** Control class by the schema: the field's type, an entry, or the optional "controls" map. */
    protected Control newControlFor(String key) {
        JSONObject schema = entityType == null ? null : entityType.getSchema();
        String type = null;
        String entry = null;
        if (schema != null) {
            JSONObject entries = schema.getJSONObject("entries");
            if (entries != null && entries.containsKey(key)) return new EntryGrid();
            type = typeOf(schema.getJSONObject("fields"), key);
            if (type == null && entries != null) {
                for (String e : entries.keySet()) {
                    JSONObject ent = entries.getJSONObject(e);
                    type = ent == null ? null : typeOf(ent.getJSONObject("fields"), key);
                    if (type != null) { entry = e; break; }
                }
            }
            Object ctl = schema.get("controls");
            if (ctl instanceof JSONObject && ((JSONObject) ctl).containsKey(key)) type = ((JSONObject) ctl).getString(key);
        }
        if (type == null) {
            if (key.startsWith("label")) return new Label();
            if (key.endsWith("panel") || key.endsWith("panelap") || key.startsWith("flexpanel")) return new Container();
            return new Control();
        }
        FieldEdit f;
        switch (type) {
            case "basedata": case "parent": f = new BasedataEdit(); break;
            case "mulbasedata": f = new MulBasedataEdit(); break;
            case "refbill": f = new RefBillEdit(); break;
            case "combo": f = new ComboEdit(); break;
            case "mulcombo": f = new MulComboEdit(); break;
            case "largetext": f = new LargeTextEdit(); break;
            case "text": case "mltext": f = new TextEdit(); break;
            case "label": return new Label();
            case "container": return new Container();
            case "entrygrid": return new EntryGrid();
            case "progressbar": return new kd.bos.form.control.ProgressBar();
            default: f = new FieldEdit();
        }
        f.setEntryKey(entry);
        return f;
    }

    private static String typeOf(JSONObject fields, String key) {
        if (fields == null || !fields.containsKey(key)) return null;
        Object v = fields.get(key);
        return v instanceof JSONObject ? ((JSONObject) v).getString("type") : String.valueOf(v);
    }

    /** Registers runtime controls: each map with a "key" of the custom metas becomes a TextEdit. */
    @SuppressWarnings("unchecked")
    public void indexCustomMetas(Object node) {
        if (node instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) node;
            Object k = m.get("key");
            if (k instanceof String && m.containsKey("field") && !controls.containsKey(k)) {
                TextEdit t = new TextEdit();
                t.setKey((String) k);
                t.setView(this);
                t.setModel(model);
                controls.put((String) k, t);
            }
            for (Object v : m.values()) indexCustomMetas(v);
        } else if (node instanceof List) {
            for (Object v : (List<Object>) node) indexCustomMetas(v);
        }
    }

    @Override
    public void addCustomControls(String... keys) { customControlKeys.addAll(Arrays.asList(keys)); }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            c.setView(this);
            controls.put(c.getKey(), c);
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        // Unlike the platform, which asks the client to open the page, this stub records the
        // parameter and, when the form has a schema here, opens it at once in-process as a child
        // view.
        shownForms.add(p);
        FormView child = FormRuntime.openChild(p, this);
        if (child != null) children.add(child);
    }

    /** Opens a new bill of the form holding a copy of the saved bill pk. */
    protected void showCopy(String formId, Object pk) {
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId(formId);
        bp.setCustomParam(FormRuntime.COPY_PK, pk);
        showForm(bp);
    }

    @Override
    public void close() {
        if (closed) return;
        final BeforeClosedEvent evt = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(evt));
        if (evt.isCancel()) return;
        closed = true;
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (cb != null && cb.getPlugin() != null) {
            Object source = cb.getPlugin().getView() != null ? cb.getPlugin().getView() : (parent != null ? parent : this);
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(source, cb.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) { this.returnData = data; }

    @Override
    public Object invokeOperation(String opKey) { return FormOperations.invoke(this, opKey); }

    /** The operation the plug-ins get as source of before/afterDoOperation: its class by the operation's type. */
    protected FormOperate newOperate(String opKey, String opType) {
        FormOperate op;
        switch (opType) {
            case "new": op = new New(); break;
            case "newentry": op = new NewEntry(); break;
            case "deleteentry": op = new DeleteEntry(); break;
            case "refresh": op = new Refresh(); break;
            case "donothing": op = new Donothing(); break;
            default: op = new DefaultEntityOperate();
        }
        op.setOperateKey(opKey);
        return op;
    }

    @Override
    public void updateView(String key) { }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        Map<String, Object> m = controlMetadata.get(key);
        if (m == null) { m = new LinkedHashMap<>(); controlMetadata.put(key, m); }
        if (meta != null) m.putAll(meta);
    }

    @Override
    public void setVisible(Boolean v, String... keys) { for (String k : keys) visible.put(k, v); }

    @Override
    public void setEnable(Boolean e, String... keys) { for (String k : keys) enable.put(k, e); }

    @Override
    public void showTipNotification(String msg) { messages.add(new Message("tip", msg, null)); }

    @Override
    public void showErrorNotification(String msg) { messages.add(new Message("error", msg, null)); }

    @Override
    public void showSuccessNotification(String msg) { messages.add(new Message("success", msg, null)); }

    @Override
    public void showMessage(String msg) { messages.add(new Message("message", msg, null)); }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) { messages.add(new Message("message", msg, detail)); }

    @Override
    public void showOperationResult(OperationResult r, String opName) {
        String text = r.getMessage() != null ? r.getMessage() : opName + (r.isSuccess() ? "成功" : "失败");
        messages.add(new Message("operation", text, null));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions o, ConfirmCallBackListener l) {
        // The options are ignored in this stub and only the text and listener are kept; the
        // platform shows the message box by the options.
        confirms.add(new Confirm(msg, l, null));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions o, ConfirmTypes t, ConfirmCallBackListener l) {
        confirms.add(new Confirm(msg, l, null));
    }

    @Override
    public void showConfirm(String title, String msg, MessageBoxOptions o, ConfirmTypes t, ConfirmCallBackListener l) {
        // The title, options and confirm type are dropped in this stub; the platform shows them on
        // the message box.
        confirms.add(new Confirm(msg, l, null));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions o, ConfirmTypes t, ConfirmCallBackListener l,
                            Map<Integer, String> btnCaptions, String customValue) {
        // The detail, options, confirm type and button captions are ignored in this stub; the
        // platform shows them on the message box.
        confirms.add(new Confirm(msg, l, customValue));
    }

    /** Fired by the host side: the events a new page runs after its data is created or loaded. */
    public void fireBindData() {
        final EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + showParameter.getFormId() + ", " + pageId + "]"; }
}
