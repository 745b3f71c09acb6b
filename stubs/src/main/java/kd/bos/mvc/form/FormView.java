// Stand-in for the host platform's form view (kd.bos): records what a user would see (values, visible and
// enabled keys, mandatory fields, notifications, confirms, forms shown, close and returned data, downloads) as lines
// in standin.Effects, and hands events to the form's plug-ins. A key it hides or disables cannot be clicked.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import standin.Effects;
import standin.Meta;
import standin.Operations;
import standin.Session;

public class FormView implements IFormView {
    private static final Map<String, String> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("billlist", "kd.bos.list.BillList");
        CONTROL_TYPES.put("tab", "kd.bos.form.container.Tab");
        CONTROL_TYPES.put("container", "kd.bos.form.container.Container");
        CONTROL_TYPES.put("toolbar", "kd.bos.form.control.Toolbar");
        CONTROL_TYPES.put("button", "kd.bos.form.control.Button");
        CONTROL_TYPES.put("entrygrid", "kd.bos.form.control.EntryGrid");
        CONTROL_TYPES.put("label", "kd.bos.form.control.Label");
        CONTROL_TYPES.put("image", "kd.bos.form.control.Image");
        CONTROL_TYPES.put("html", "kd.bos.form.control.Html");
        CONTROL_TYPES.put("progressbar", "kd.bos.form.control.ProgressBar");
        CONTROL_TYPES.put("filtercontainer", "kd.bos.filter.FilterContainer");
        CONTROL_TYPES.put("basedata", "kd.bos.form.field.BasedataEdit");
        CONTROL_TYPES.put("combo", "kd.bos.form.field.ComboEdit");
        CONTROL_TYPES.put("date", "kd.bos.form.field.DateEdit");
        CONTROL_TYPES.put("text", "kd.bos.form.field.TextEdit");
        CONTROL_TYPES.put("field", "kd.bos.form.field.FieldEdit");
        Session.registerService(kd.bos.form.IClientViewProxy.class, ClientViewProxy::new);
        Session.registerService(IDataModel.class, FormView::getModel);
    }

    protected final FormShowParameter param;
    protected final Meta.Form meta;
    protected final AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected FormView parent;
    protected Object returnData;
    protected boolean opened;
    protected boolean closed;
    /** The keys the form's plug-ins hid or disabled. */
    private final java.util.Set<String> hiddenKeys = new java.util.HashSet<>();
    private final java.util.Set<String> disabledKeys = new java.util.HashSet<>();
    /** The fields the form's plug-ins made mandatory. */
    private final java.util.Set<String> mustInputKeys = new java.util.LinkedHashSet<>();
    /** Confirms not answered yet; the last shown is on top (several shown at once stack up). */
    private final java.util.Deque<ConfirmCallBackListener> pendingConfirms = new java.util.ArrayDeque<>();

    public FormView(FormShowParameter param, Meta.Form meta) {
        this.param = param;
        this.meta = meta;
        MainEntityType type = meta == null ? new MainEntityType(param.getFormId()) : meta.entityType();
        this.model = new AbstractFormDataModel(this, type);
    }

    public Meta.Form getMeta() {
        return meta;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    public java.util.Set<String> getMustInputKeys() {
        return mustInputKeys;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Hands an event to every plug-in, in the order the metadata names them; while the form opens, none after one
     * that closed it. */
    public void fire(Consumer<IFormPlugin> event) {
        boolean wasClosed = closed;
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (closed && !wasClosed && !opened) {
                return;
            }
            event.accept(p);
        }
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** The control of the key, made as the given class when the form has none yet. */
    public <T extends Control> T control(String key, Class<T> cls) {
        Control c = controls.get(key);
        if (c == null) {
            try {
                c = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return cls.cast(c);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c != null) {
            return (T) c;
        }
        c = newControl(key);
        c.setKey(key);
        c.setView(this);
        OnGetControlArgs args = new OnGetControlArgs(this, key, c);
        fire(p -> p.onGetControl(args));
        c = args.getControl();
        controls.put(key, c);
        if (c instanceof Container && meta != null && meta.controls().get(key) instanceof Map) {
            Object items = ((Map<?, ?>) meta.controls().get(key)).get("items");
            if (items instanceof List && ((Container) c).getItems().isEmpty()) {
                for (Object item : (List<?>) items) {
                    ((Container) c).getItems().add(getControl(String.valueOf(item)));
                }
            }
        }
        return (T) c;
    }

    private Control newControl(String key) {
        String type = meta == null ? null : meta.controlType(key);
        if (type == null) {
            IDataEntityProperty p = model.getProperty(key);
            type = p instanceof MulBasedataProp ? "basedata" : p instanceof EntryProp ? "entrygrid"
                    : p instanceof BasedataProp ? "basedata" : p instanceof ComboProp ? "combo"
                    : p instanceof DateTimeProp ? "date" : p != null ? "field" : null;
        }
        String cls = type == null ? Control.class.getName() : CONTROL_TYPES.getOrDefault(type, type);
        try {
            return (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("unknown control type " + type + " of " + key);
        }
    }

    @Override
    public Control getRootControl() {
        Container root = control("rootcontainer", Container.class);
        if (root.getItems().isEmpty() && meta != null) {
            // the tree as the metadata lays it out; the plug-ins' onGetControl is not asked here
            for (String key : meta.controls().keySet()) {
                Control c = controls.get(key);
                if (c == null) {
                    c = newControl(key);
                    c.setKey(key);
                    c.setView(this);
                }
                root.getItems().add(c);
            }
        }
        return root;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta == null ? param.getFormId() : meta.entityNumber();
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Session.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Session.view(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return Session.service(this, type);
    }

    @Override
    public String getServiceAppId(String pageId) {
        // a page runs under its opener's application, else its own form's
        return parent != null ? parent.getServiceAppId(parent.getPageId()) : meta == null ? null : meta.entityType().getAppId();
    }

    @Override
    public OperationStatus getStatus() {
        return param.getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            Effects.line("visible " + key + " = " + show);
            mark(hiddenKeys, key, !show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            Effects.line("enable " + key + " = " + enable);
            mark(disabledKeys, key, !enable);
        }
    }

    /** Puts the key in the set, or takes it out. */
    public static void mark(java.util.Set<String> keys, String key, boolean in) {
        if (in) {
            keys.add(key);
        } else {
            keys.remove(key);
        }
    }

    /** Why a user cannot click the key ("hidden" or "disabled" by the form's plug-ins), or null when they can. */
    public String unclickable(String key) {
        return hiddenKeys.contains(key) ? "hidden" : disabledKeys.contains(key) ? "disabled" : null;
    }

    /**
     * This stub only records the effect: unlike the key-wide overload, it leaves the disabled set
     * alone, so unclickable ignores row locks. On the platform, the call locks or unlocks those
     * fields in the given entry row.
     */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Effects.line("enable " + key + "[" + row + "] = " + enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        Effects.line("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Effects.line("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Effects.line("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Effects.line("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        if (listener != null) {
            pendingConfirms.push(listener);
        }
        String id = listener == null ? "" : listener.getCallBackId();
        Effects.line("confirm[" + id + "]: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    public boolean hasPendingConfirm() {
        return !pendingConfirms.isEmpty();
    }

    /** The user answers the last confirm: the plug-in that raised it hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirms.poll();
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, null);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(evt);
        } else {
            fire(p -> {
                if (listener.getClassName() == null || p.getClass().getName().equals(listener.getClassName())) {
                    p.confirmCallBack(evt);
                }
            });
        }
    }

    /** Forms this view showed while it was opening: they open after it, as on the platform. */
    private final List<FormShowParameter> shownWhileOpening = new ArrayList<>();

    public List<FormShowParameter> takeShownWhileOpening() {
        List<FormShowParameter> shown = new ArrayList<>(shownWhileOpening);
        shownWhileOpening.clear();
        return shown;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (!opened && !closed && Session.view(getPageId()) != null) {
            shownWhileOpening.add(parameter);
            return;
        }
        Session.open(parameter, this);
    }

    private boolean binding;

    /** Binds the data to the controls: beforeBindData, the entry grids and basedata editors, afterBindData. */
    public void bindData() {
        binding = true;
        try {
            java.util.EventObject evt = new java.util.EventObject(this);
            fire(p -> p.beforeBindData(evt));
            if (closed) {
                return;
            }
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) c).bindData();
                } else if (c instanceof kd.bos.form.field.BasedataEdit) {
                    ((kd.bos.form.field.BasedataEdit) c).bindData();
                }
            }
            fire(p -> p.afterBindData(evt));
        } finally {
            binding = false;
        }
    }

    @Override
    public void showLoading(LocaleString text) {
        // a loading mask is not an effect the stand-in records
    }

    @Override
    public void hideLoading() {
        // a loading mask is not an effect the stand-in records
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Operations.run(this, operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.run(this, operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Effects.line("return " + JSON.toJSONString(data, SerializerFeature.MapSortField));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        Session.close(this, false);
    }

    @Override
    public void download(String url) {
        Effects.line("download " + url);
    }

    /** The view binds its data again (not while it opens or binds). */
    @Override
    public void updateView() {
        if (opened && !binding && !closed) {
            bindData();
        }
    }

    /**
     * This stub does nothing here. On the platform, the call pushes the model's current value of
     * that one control to the client.
     */
    @Override
    public void updateView(String key) {
        // the stand-in shows the model as it is; nothing to refresh
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Effects.line("update " + key + " = " + JSON.toJSONString(metadata, SerializerFeature.MapSortField));
        Control c = getControl(key);
        if (c instanceof Container && metadata.get("items") instanceof List) {
            ((Container) c).getItems().clear();
            for (Object item : (List<?>) metadata.get("items")) {
                Object itemKey = item instanceof Map ? ((Map<?, ?>) item).get("key") : null;
                if (itemKey != null) {
                    ((Container) c).getItems().add(getControl(itemKey.toString()));
                }
            }
        }
    }

    @Override
    public void cacheFormShowParameter() {
        // the show parameter is kept on the view itself
    }

    @Override
    public void sendFormAction(IFormView view) {
        // actions of another view reach the user at once in the stand-in
    }
}
