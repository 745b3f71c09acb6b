// The start of the host stand-in: reads a script of user actions, one per line, opens forms with the
// plug-ins their metadata names, feeds them the platform's events and prints every effect a user would see.
//
//   data <file.json>                      seed the store (rows per entity, plus "context")
//   open <form> [list] [status=addnew|edit|view] [pk=<id>] [in=<open form>] [param.<name>=<json>]...
//                                         (in=: shown inside that form, as its page; a whole number param is a Long)
//   set <field> <json> [row=<n>]          the user enters a value (propertyChanged)
//   click <key>                           a button (click) or toolbar item (beforeItemClick/itemClick); not one the
//                                         form hides or disables
//   op <opKey>                            an operation (beforeDoOperation, run, afterDoOperation)
//   select <id>... | select <entry> <row>...   select list rows, or entry rows of a form
//   link <field> <pk>                     a hyperlink in a list row
//   f7 <field> [row=<n>]                  open a picker (beforeF7Select), print its filters
//   answer yes|no|ok|cancel               answer the last confirm (confirmCallBack)
//   return <json>                         the form on top closes with this data (closedCallBack)
//   tab <key> / upload <key> <file> / close / show / focus <form>
//   filter <field> <json>                 search the list's filter panel (filterContainerSearchClick) with a field's
//                                         values (one or an array) and query again
//   colla <rule.json> <person id>         run a cloud collaboration rule for a person's data (standin.Colla)
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Host {
    private Path baseDir = Paths.get(".");
    private boolean stopped;

    /** A fault of the script itself: a bad line, a missing form or an unknown key. It ends the run. */
    public static class ScriptError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ScriptError(String message) {
            super(message);
        }
    }

    public Host() {
        Store.reset();
        Session.reset();
        Effects.clear();
        Background.clearAfterAction();
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("error: give a script file: standin.Host <script.txt>");
            System.exit(2);
        }
        Path script = Paths.get(args[0]);
        Host host = new Host();
        host.baseDir = script.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (!host.run(line)) {
                System.exit(1);
            }
        }
        System.exit(0);
    }

    /** Every effect printed so far. */
    public List<String> output() {
        return Effects.lines();
    }

    /** The form the user is on. */
    public FormView view() {
        return Session.current();
    }

    /** Runs several lines; false when the script stopped. */
    public boolean runAll(String... lines) {
        for (String line : lines) {
            if (!run(line)) {
                return false;
            }
        }
        return true;
    }

    /** Runs one script line; false when the script stopped. */
    public boolean run(String line) {
        String text = line.trim();
        if (stopped) {
            return false;
        }
        if (text.isEmpty() || text.startsWith("#")) {
            return true;
        }
        Effects.line("> " + text);
        try {
            execute(text);
            Background.settle();
            poll();
            return true;
        } catch (ScriptError e) {
            Effects.line("error: " + e.getMessage());
            stopped = true;
            return false;
        } catch (KDException e) {
            Effects.line("error: " + e.getMessage());
            return true;
        } catch (RuntimeException e) {
            Effects.line("error: " + e);
            e.printStackTrace();
            return true;
        }
    }

    /** The client polls the started progress bars of the form on top once after each action. */
    private static void poll() {
        // A real client polls a started progress bar repeatedly on a timer until it stops. Here
        // each progress bar on the form on top gets exactly one tick per script line, and bars on
        // forms below it get none.
        FormView v = Session.current();
        if (v != null) {
            for (Control c : new ArrayList<>(v.getControls().values())) {
                if (c instanceof kd.bos.form.control.ProgressBar) {
                    ((kd.bos.form.control.ProgressBar) c).tick();
                }
            }
        }
    }

    private void execute(String text) {
        String[] w = text.split("\\s+");
        String cmd = w[0];
        String rest = text.substring(cmd.length()).trim();
        switch (cmd) {
            case "data":
                need(w, 2, "data <file.json>");
                try {
                    Store.get().load(baseDir.resolve(w[1]));
                } catch (IOException e) {
                    throw new ScriptError("cannot read data file " + w[1]);
                }
                break;
            case "open":
                need(w, 2, "open <form> [list] [status=...] [pk=...] [param.<name>=<json>]");
                open(w);
                break;
            case "set":
                need(w, 3, "set <field> <json> [row=<n>]");
                set(w[1], rest.substring(w[1].length()).trim());
                break;
            case "click":
                need(w, 2, "click <key>");
                click(current(), w[1]);
                break;
            case "op":
                need(w, 2, "op <opKey>");
                current().invokeOperation(w[1]);
                break;
            case "select":
                need(w, 2, "select <id>...");
                select(w);
                break;
            case "link":
                need(w, 3, "link <field> <pk>");
                link(w[1], w[2]);
                break;
            case "f7":
                need(w, 2, "f7 <field> [row=<n>]");
                f7(w[1], w.length > 2 && w[2].startsWith("row=") ? Integer.parseInt(w[2].substring(4)) : 0);
                break;
            case "answer":
                need(w, 2, "answer yes|no|ok|cancel");
                answer(w[1]);
                break;
            case "return":
                returnData(rest);
                break;
            case "tab":
                need(w, 2, "tab <key>");
                tab(w[1]);
                break;
            case "upload":
                need(w, 3, "upload <key> <file>");
                upload(w[1], baseDir.resolve(w[2]).toAbsolutePath().toString());
                break;
            case "close":
                Session.close(current(), true);
                break;
            case "show":
                show(current());
                break;
            case "colla":
                need(w, 3, "colla <rule.json> <person id>");
                try {
                    Colla.run(Store.readJson(baseDir.resolve(w[1])), Long.parseLong(w[2]));
                } catch (IOException e) {
                    throw new ScriptError("cannot read rule file " + w[1]);
                }
                break;
            case "filter":
                need(w, 3, "filter <field> <json>");
                filter(w[1], rest.substring(w[1].length()).trim());
                break;
            case "focus":
                need(w, 2, "focus <form>");
                FormView v = Session.find(w[1]);
                if (v == null) {
                    throw new ScriptError("no open form " + w[1]);
                }
                Session.activate(v);
                break;
            default:
                throw new ScriptError("unknown script command: " + cmd);
        }
    }

    private static void need(String[] w, int n, String usage) {
        if (w.length < n) {
            throw new ScriptError("bad script line, expected: " + usage);
        }
    }

    private FormView current() {
        FormView v = Session.current();
        if (v == null) {
            throw new ScriptError("no form is open");
        }
        return v;
    }

    private void open(String[] w) {
        String form = w[1];
        if (!Meta.exists(form)) {
            throw new ScriptError("missing form metadata: " + form);
        }
        boolean list = false;
        OperationStatus status = null;
        Object pk = null;
        FormShowParameter param;
        FormView parent = null;
        List<String[]> params = new ArrayList<>();
        for (int i = 2; i < w.length; i++) {
            if ("list".equals(w[i])) {
                list = true;
            } else if (w[i].startsWith("status=")) {
                status = OperationStatus.valueOf(w[i].substring(7).toUpperCase());
            } else if (w[i].startsWith("pk=")) {
                pk = Long.parseLong(w[i].substring(3));
            } else if (w[i].startsWith("in=")) {
                parent = Session.find(w[i].substring(3));
                if (parent == null) {
                    throw new ScriptError("no open form " + w[i].substring(3));
                }
            } else if (w[i].startsWith("param.") && w[i].contains("=")) {
                int eq = w[i].indexOf('=');
                params.add(new String[] {w[i].substring(6, eq), w[i].substring(eq + 1)});
            } else {
                throw new ScriptError("bad open option: " + w[i]);
            }
        }
        if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(form);
            param = lp;
        } else {
            BillShowParameter bp = "base".equals(Meta.form(form).type()) ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
            bp.setFormId(form);
            bp.setPkId(pk);
            param = bp;
        }
        param.setStatus(status != null ? status : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        for (String[] p : params) {
            Object value = json(p[1]);
            param.setCustomParam(p[0], value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        Session.open(param, parent);
    }

    static Object json(String text) {
        try {
            return JSON.parse(text);
        } catch (JSONException e) {
            return text;
        }
    }

    private void set(String field, String valueText) {
        FormView v = current();
        int row = -1;
        int at = valueText.lastIndexOf(" row=");
        if (at >= 0) {
            row = Integer.parseInt(valueText.substring(at + 5).trim());
            valueText = valueText.substring(0, at).trim();
        }
        if (v.getModel().getProperty(field) == null) {
            throw new ScriptError("unknown field " + field + " of " + v.getFormId());
        }
        Object value = json(valueText);
        if (value instanceof JSONArray) {
            value = ((JSONArray) value).toArray();
        }
        if (row >= 0) {
            v.getModel().setValue(field, value, row);
        } else {
            v.getModel().setValue(field, value);
        }
        Control c = v.getControls().get(field);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).bindData();
        }
    }

    /** A button with click listeners, else a toolbar item (with its operation when the metadata binds one). */
    static void click(FormView v, String key) {
        if (v.unclickable(key) != null) {
            Effects.line("error: " + key + " is " + v.unclickable(key) + "; a user cannot click it");
            return;
        }
        Control c = v.getControls().get(key);
        if (c != null && !c.getClickListeners().isEmpty()) {
            BeforeClickEvent before = new BeforeClickEvent(c);
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.beforeClick(before);
            }
            if (before.isCancel()) {
                Effects.line("cancel click " + key);
                return;
            }
            EventObject evt = new EventObject(c);
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(evt);
            }
            return;
        }
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        Toolbar source = null;
        for (Control t : new ArrayList<>(v.getControls().values())) {
            if (t instanceof Toolbar && !((Toolbar) t).getItemClickListeners().isEmpty() && holds(v, t.getKey(), key)) {
                listeners.addAll(((Toolbar) t).getItemClickListeners());
                source = source == null ? (Toolbar) t : source;
            }
        }
        if (v instanceof ListView) {
            for (IFormPlugin p : v.getPlugins()) {
                if (p instanceof ItemClickListener) {
                    listeners.add((ItemClickListener) p);
                }
            }
        }
        String opKey = v.getMeta() == null ? null : v.getMeta().itemOperation(key);
        if (listeners.isEmpty() && opKey == null) {
            throw new ScriptError("unknown key " + key + " on " + v.getFormId());
        }
        if (source == null) {
            source = v.control("toolbarap", Toolbar.class);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, key, opKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Effects.line("cancel click " + key);
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(source, key, opKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(evt);
        }
        if (opKey != null) {
            v.invokeOperation(opKey);
        }
    }

    /** Whether the toolbar holds the item: as its metadata lists it, or any item when it lists none. */
    private static boolean holds(FormView v, String toolbar, String item) {
        if (v.getMeta() == null || !(v.getMeta().controls().get(toolbar) instanceof Map)) {
            return true;
        }
        Object items = ((Map<?, ?>) v.getMeta().controls().get(toolbar)).get("items");
        return !(items instanceof List) || ((List<?>) items).contains(item);
    }

    private void select(String[] w) {
        FormView v = current();
        if (v instanceof ListView) {
            // the client posts the ticked rows back to the list control, then the last one is the clicked row
            List<Integer> rows = new ArrayList<>();
            List<List<String>> datas = new ArrayList<>();
            for (int i = 1; i < w.length; i++) {
                int at = rowIndex((ListView) v, w[i]);
                if (at < 0) {
                    throw new ScriptError("no row " + w[i] + " on " + v.getFormId());
                }
                rows.add(at);
                datas.add(new ArrayList<>(java.util.Collections.singletonList(w[i])));
            }
            Map<String, Object> post = new java.util.HashMap<>();
            post.put("selRows", rows);
            post.put("selDatas", datas);
            ((ListView) v).getBillList().postBack(post);
            if (!rows.isEmpty()) {
                ((ListView) v).getBillList().entryRowClick(rows.get(rows.size() - 1));
            }
            return;
        }
        if (!(v.getModel().getProperty(w[1]) instanceof EntryProp)) {
            throw new ScriptError("unknown entry " + w[1] + " of " + v.getFormId());
        }
        int[] rows = new int[w.length - 2];
        for (int i = 2; i < w.length; i++) {
            rows[i - 2] = Integer.parseInt(w[i]);
        }
        if (rows.length > 0) {
            v.getModel().setEntryCurrentRowIndex(w[1], rows[rows.length - 1]);
        }
        EntryGrid grid = v.getControl(w[1]);
        grid.selectRows(rows);
    }

    /** The index of the list's row with the id (the last when several show it), or -1. */
    private static int rowIndex(ListView v, String id) {
        int at = v.getRows().size() - 1;
        while (at >= 0 && !String.valueOf(v.getRows().get(at).getPkValue()).equals(id)) {
            at--;
        }
        return at;
    }

    private static ListSelectedRow listRow(ListView v, String id) {
        int at = rowIndex(v, id);
        return at < 0 ? new ListSelectedRow(Long.parseLong(id)) : v.getBillList().selectedRow(at);
    }

    private void link(String field, String pk) {
        FormView v = current();
        if (!(v instanceof ListView)) {
            throw new ScriptError("link is for lists; " + v.getFormId() + " is not one");
        }
        ListView list = (ListView) v;
        ListSelectedRow row = listRow(list, pk);
        list.getBillList().setFocusRowPkId(row.getPrimaryKeyValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list.getBillList(), field, row));
        list.fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            list.showForm(Operations.bill(list, row.getPrimaryKeyValue(), OperationStatus.VIEW));
        }
    }

    private void f7(String field, int row) {
        FormView v = current();
        if (v instanceof ListView) {
            String ref = ref(v.getModel().getProperty(field.split("\\.")[0]));
            BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(v, field, ref);
            ((ListView) v).fireList(l -> l.filterContainerBeforeF7Select(evt));
            for (Control c : new ArrayList<>(v.getControls().values())) {
                if (c instanceof FilterContainer) {
                    for (BeforeFilterF7SelectListener l : ((FilterContainer) c).getF7Listeners()) {
                        l.beforeF7Select(evt);
                    }
                }
            }
            kd.bos.form.events.SetFilterEvent column = new kd.bos.form.events.SetFilterEvent(v, evt.getQfilters(), null);
            column.setFieldName(field);
            ((ListView) v).fireList(l -> l.filterColumnSetFilter(column));
            // As with a field's picker below, no picker form opens for the list's filter panel.
            // Only the filters that the list plug-ins and filter container listeners added are
            // printed.
            Effects.line("f7 " + field + " " + ref + " filters=" + evt.getQfilters());
            return;
        }
        IDataEntityProperty p = v.getModel().getProperty(field);
        String ref = ref(p);
        if (ref == null) {
            throw new ScriptError("no picker on " + field + " of " + v.getFormId());
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(ref);
        lp.setLookUp(true);
        lp.setMultiSelect(p instanceof MulBasedataProp);
        Control c = v.getControl(field);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c, p, row, lp);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).setF7Click(true);
            try {
                for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                    l.beforeF7Select(evt);
                }
            } finally {
                ((BasedataEdit) c).setF7Click(false);
            }
        }
        if (evt.isCancel()) {
            Effects.line("cancel f7 " + field);
            return;
        }
        List<Object> filters = new ArrayList<>(lp.getListFilterParameter().allFilters());
        if (c instanceof BasedataEdit) {
            filters.addAll(((BasedataEdit) c).getQFilters());
        }
        filters.addAll(lp.getTreeFilterParameter().allFilters());
        Effects.line("f7 " + field + " " + ref + " filters=" + filters
                + (lp.getCaption() == null ? "" : " caption=" + lp.getCaption())
                + (lp.getCustomParams().isEmpty() ? "" : " params=" + JSON.toJSONString(lp.getCustomParams())));
    }

    /** The entity a basedata field picks from, or null. */
    private static String ref(IDataEntityProperty p) {
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
    }

    private void answer(String word) {
        FormView v = current();
        MessageBoxResult result;
        switch (word.toLowerCase()) {
            case "yes":
                result = MessageBoxResult.Yes;
                break;
            case "no":
                result = MessageBoxResult.No;
                break;
            case "ok":
                result = MessageBoxResult.OK;
                break;
            case "cancel":
                result = MessageBoxResult.Cancel;
                break;
            default:
                throw new ScriptError("answer yes, no, ok or cancel, not " + word);
        }
        if (!v.hasPendingConfirm()) {
            throw new ScriptError("no confirm is waiting on " + v.getFormId());
        }
        v.answerConfirm(result);
    }

    /** The data a form returns; a whole number is a Long, as the platform's ids are. */
    private void returnData(String text) {
        FormView v = current();
        if (v.getParentView() == null) {
            throw new ScriptError(v.getFormId() + " was not opened by another form");
        }
        Object data = text.isEmpty() ? null : json(text);
        if (v instanceof ListView && (data instanceof Number || data instanceof JSONArray)) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : data instanceof JSONArray ? (JSONArray) data : java.util.Collections.singletonList(data)) {
                rows.add(listRow((ListView) v, String.valueOf(id)));
            }
            data = rows;
        } else if (data instanceof Integer) {
            data = ((Integer) data).longValue();
        }
        v.setReturnData(data);
        Session.close(v, false);
    }

    /** The user searches the list's filter panel with values for a field (a scheme field when no column shows it). */
    private void filter(String field, String valueText) {
        FormView v = current();
        if (!(v instanceof ListView)) {
            throw new ScriptError("no filter " + field + " on " + v.getFormId());
        }
        ListView list = (ListView) v;
        kd.bos.filter.FilterColumn column = null;
        for (kd.bos.filter.FilterColumn c : list.getFilterColumns()) {
            if (field.equals(c.getFieldName())) {
                column = c;
            }
        }
        if (column == null) {
            column = new kd.bos.filter.SchemeFilterColumn(field);
            list.getFilterColumns().add(column);
        }
        Object value = json(valueText);
        List<Object> values = new ArrayList<>(value instanceof JSONArray ? (JSONArray) value : java.util.Collections.singletonList(value));
        kd.bos.form.events.FilterContainerSearchClickArgs search = new kd.bos.form.events.FilterContainerSearchClickArgs(list);
        search.getFilterValues().put(field, values);
        list.fireList(l -> l.filterContainerSearchClick(search));
        column.setDefaultValues(values);
        list.refresh();
    }

    private void tab(String key) {
        FormView v = current();
        for (Control c : new ArrayList<>(v.getControls().values())) {
            if (c instanceof Tab && !((Tab) c).getTabSelectListeners().isEmpty() && holds(v, c.getKey(), key)) {
                ((Tab) c).selectTab(key);
                return;
            }
        }
        throw new ScriptError("no tab holds " + key + " on " + v.getFormId());
    }

    private void upload(String key, String file) {
        FormView v = current();
        Control c = v.getControls().get(key);
        if (!(c instanceof Button) || ((Button) c).getUploadListeners().isEmpty()) {
            throw new ScriptError("no upload on " + key + " of " + v.getFormId());
        }
        // The event carries the local absolute path of the file, where the platform's upload event
        // carries the address the file was uploaded to. Nothing is copied anywhere before the
        // listeners run.
        UploadEvent evt = new UploadEvent(c, new Object[] {file});
        for (UploadListener l : new ArrayList<>(((Button) c).getUploadListeners())) {
            l.upload(evt);
        }
    }

    /** Prints the form's values, or the list's rows as shown. */
    static void show(FormView v) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            Effects.line("list " + list.getBillFormId() + " rows=" + list.getShownRows().size());
            List<String> cols = new ArrayList<>();
            for (kd.bos.list.IListColumn c : list.getColumns()) {
                cols.add(c.getListFieldKey() + (c.isFixed() ? "(fixed)" : ""));
            }
            Effects.line("columns " + cols);
            for (kd.bos.filter.FilterColumn f : list.getFilterColumns()) {
                if (f instanceof kd.bos.filter.CommonFilterColumn && !((kd.bos.filter.CommonFilterColumn) f).getComboItems().isEmpty()) {
                    List<String> items = new ArrayList<>();
                    for (kd.bos.form.field.ComboItem i : ((kd.bos.filter.CommonFilterColumn) f).getComboItems()) {
                        items.add(i.getCaption() + "=" + i.getValue());
                    }
                    Effects.line("filter " + f.getFieldName() + " " + items);
                }
            }
            for (int i = 0; i < list.getShownRows().size(); i++) {
                Effects.line("row " + list.getRows().get(i).getPkValue() + ": " + Values.format(list.getShownRows().get(i)));
            }
            return;
        }
        Effects.line("form " + v.getFormId() + " " + String.valueOf(v.getStatus()).toLowerCase() + " pk="
                + v.getModel().getDataEntity().getPkValue());
        DynamicObject data = v.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Object value = data.get(p.getName());
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                List<DynamicObject> rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    Effects.line("  " + p.getName() + "[" + i + "] " + Values.format(rows.get(i).values()));
                }
            } else if (!"id".equals(p.getName())) {
                Effects.line("  " + p.getName() + " = " + Values.format(value));
            }
        }
    }
}
