// Part of the host stand-in: the open views of one user, by page id, the form the user is on (the last
// opened), and the platform's order of events when a form opens and closes (a form a plug-in closed while it
// opens gets no more of its opening events).
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Session {
    /**
     * The views are static, so every page in the JVM belongs to one simulated user. Views, pending
     * new-form values and the page counter carry over into the next run unless reset() is called
     * between runs.
     */
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<FormView> OPEN = new ArrayList<>();
    private static final Map<Class<?>, Function<FormView, Object>> SERVICES = new LinkedHashMap<>();
    private static final AtomicInteger PAGES = new AtomicInteger();
    private static final Map<String, Map<String, Object>> NEW_DATA = new LinkedHashMap<>();

    private Session() {
    }

    public static synchronized void reset() {
        VIEWS.clear();
        OPEN.clear();
        PAGES.set(0);
        NEW_DATA.clear();
        PageCache.clearAll();
        kd.bos.entity.cache.AppCache.clearAll();
    }

    public static synchronized FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** The form the user is on: the last one opened and not closed. */
    public static synchronized FormView current() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    /** The last open view of the form, or null. */
    public static synchronized FormView find(String formId) {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            FormView v = OPEN.get(i);
            if (formId.equals(v.getFormId()) || v instanceof ListView && formId.equals(((ListView) v).getBillFormId())) {
                return v;
            }
        }
        return null;
    }

    public static synchronized void activate(FormView view) {
        if (OPEN.remove(view)) {
            OPEN.add(view);
        }
    }

    public static void registerService(Class<?> type, Function<FormView, Object> factory) {
        SERVICES.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T> T service(FormView view, Class<T> type) {
        Function<FormView, Object> factory = SERVICES.get(type);
        if (factory == null) {
            throw new KDBizException("no view service " + type.getName());
        }
        return (T) factory.apply(view);
    }

    /** Opens the form of the parameter (a child of parent when given) and runs its plug-ins' opening events. */
    public static FormView open(FormShowParameter param, FormView parent) {
        boolean list = param instanceof ListShowParameter;
        String formId = formId(param);
        if (formId == null) {
            throw new KDBizException("a form is shown with no form id");
        }
        Meta.Form meta = Meta.exists(formId) ? Meta.form(formId) : null;
        // A form with no metadata can open only as a child. It then gets no plug-ins and no
        // opening events, and is only recorded and logged as shown.
        if (meta == null && parent == null) {
            throw new KDBizException("missing form metadata: " + formId);
        }
        if (parent != null && param.getParentPageId() == null) {
            param.setParentPageId(parent.getPageId());
        } else if (parent != null && view(param.getParentPageId()) != null) {
            // a parent page named by the shower is the form's parent
            parent = view(param.getParentPageId());
        }
        FormView view = list ? new ListView((ListShowParameter) param, meta) : new FormView(param, meta);
        view.setParent(parent);
        if (parent != null) {
            Effects.line(openLine(param));
        }
        synchronized (Session.class) {
            VIEWS.put(param.getPageId(), view);
        }
        if (meta != null) {
            for (String cls : meta.plugins(list)) {
                view.addPlugin(plugin(cls, formId));
            }
            view.fire(IFormPlugin::initialize);
            EventObject evt = new EventObject(view);
            view.fire(p -> p.registerListener(evt));
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
            view.fire(p -> p.preOpenForm(pre));
            if (pre.isCancel()) {
                Effects.line("cancel open " + formId);
                synchronized (Session.class) {
                    VIEWS.remove(param.getPageId());
                }
                return null;
            }
            LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param);
            view.fire(p -> p.loadCustomControlMetas(metas));
            if (list) {
                openList((ListView) view, meta);
            } else {
                loadData(view, param, meta);
                if (!view.isClosed()) {
                    view.bindData();
                }
            }
        }
        view.setOpened(true);
        synchronized (Session.class) {
            if (!view.isClosed()) {
                OPEN.add(view);
            }
        }
        // Forms that plug-ins showed while this one was opening are opened only now, after this
        // view is in OPEN. So the last of them becomes current().
        for (FormShowParameter child : view.takeShownWhileOpening()) {
            open(child, view);
        }
        return view;
    }

    /** The values the form of the page, opened as new, starts with. */
    public static synchronized void newData(String pageId, Map<String, Object> values) {
        NEW_DATA.put(pageId, values);
    }

    /** A new page id for the form of the parameter. */
    public static String newPageId(FormShowParameter param) {
        // Page ids here are the form id plus a running count, e.g. "<formId>-3" for the third page
        // since reset().
        return formId(param) + "-" + PAGES.incrementAndGet();
    }

    /** The form shown: a list's bill, else the parameter's form. */
    private static String formId(FormShowParameter param) {
        return param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
    }

    private static IFormPlugin plugin(String cls, String formId) {
        try {
            return (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("form " + formId + " names a plug-in that cannot be made: " + cls);
        }
    }

    private static void loadData(FormView view, FormShowParameter param, Meta.Form meta) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        // A dynamic form never reads the store, even when a pk is given.
        boolean load = pk != null && param.getStatus() != OperationStatus.ADDNEW && !"dynamic".equals(meta.type());
        if (load) {
            DynamicObject row = Store.get().find(meta.entityNumber(), pk);
            if (row == null) {
                throw new KDBizException("数据不存在或已被删除：" + meta.entityNumber() + " " + pk);
            }
            model.setDataEntity(row);
            view.fire(p -> p.afterLoadData(new EventObject(view)));
        } else {
            BizDataEventArgs biz = new BizDataEventArgs(view);
            view.fire(p -> p.createNewData(biz));
            if (biz.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) biz.getDataEntity());
            } else {
                model.createNewData();
                Map<String, Object> values;
                synchronized (Session.class) {
                    // Values set by newData are taken once, after the blank row is created. They
                    // apply only when no plug-in supplied its own entity in createNewData.
                    values = NEW_DATA.remove(param.getPageId());
                }
                if (values != null) {
                    values.forEach(model.getDataEntity()::set);
                }
            }
            view.fire(p -> p.afterCreateNewData(new EventObject(view)));
        }
        model.setDataChanged(false);
    }

    private static void openList(ListView view, Meta.Form meta) {
        FilterContainerInitEvent init = new FilterContainerInitEvent(view);
        for (String field : meta.filterColumns()) {
            // "<field>=<default>" gives the column a default value
            String[] f = field.split("=", 2);
            CommonFilterColumn column = new CommonFilterColumn(f[0]);
            column.setDefaultValue(f.length > 1 ? f[1] : null);
            init.getCommonFilterColumns().add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(init);
        view.fireList(p -> p.filterContainerInit(args));
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof FilterContainer) {
                for (FilterContainerInitListener l : ((FilterContainer) c).getInitListeners()) {
                    l.filterContainerInit(init);
                }
            }
        }
        view.setFilterColumns(init.getCommonFilterColumns());
        EventObject evt = new EventObject(view);
        view.fire(p -> p.beforeBindData(evt));
        if (view.isClosed()) {
            return;
        }
        view.fire(p -> p.afterBindData(evt));
        GetEntityTypeEventArgs type = new GetEntityTypeEventArgs(view, meta.entityType());
        view.fireList(p -> p.getEntityType(type));
        view.createColumns();
        view.refresh();
    }

    static String openLine(FormShowParameter param) {
        StringBuilder sb = new StringBuilder("open ").append(formId(param));
        if (param instanceof ListShowParameter) {
            sb.append(" list");
        } else {
            sb.append(' ').append(String.valueOf(param.getStatus()).toLowerCase());
            if (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null) {
                sb.append(" pk=").append(((BillShowParameter) param).getPkId());
            }
        }
        if (param.getCaption() != null) {
            sb.append(" caption=").append(param.getCaption());
        }
        if (!param.getCustomParams().isEmpty()) {
            sb.append(" params=").append(JSON.toJSONString(param.getCustomParams(), SerializerFeature.MapSortField));
        }
        return sb.toString();
    }

    /** Closes the view (asking its plug-ins first when the user closes it) and tells the opener's plug-in (all of
     * them when the callback names no class). */
    public static void close(FormView view, boolean byUser) {
        if (view.isClosed()) {
            return;
        }
        EventObject evt = new EventObject(view);
        if (byUser) {
            kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(view);
            view.fire(p -> p.beforeClosed(before));
            if (before.isCancel()) {
                Effects.line("cancel close");
                return;
            }
        }
        view.setClosed(true);
        view.fire(p -> p.pageRelease(evt));
        view.fire(IFormPlugin::destory);
        synchronized (Session.class) {
            OPEN.remove(view);
            VIEWS.remove(view.getPageId());
        }
        Effects.line("close " + formId(view.getFormShowParameter()));
        CloseCallBack cb = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        // The callback is skipped when the opener has already closed.
        if (cb != null && parent != null && !parent.isClosed()) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(parent, cb.getActionId(), view.getReturnData());
            if (cb.getPlugin() instanceof IFormPlugin) {
                ((IFormPlugin) cb.getPlugin()).closedCallBack(closed);
            } else {
                parent.fire(p -> {
                    if (cb.getClassName() == null || p.getClass().getName().equals(cb.getClassName())) {
                        p.closedCallBack(closed);
                    }
                });
            }
        }
    }
}
