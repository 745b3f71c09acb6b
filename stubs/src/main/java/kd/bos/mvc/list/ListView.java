// Stand-in for the host platform's list view (kd.bos): the rows of a bill's list, queried with the
// plug-ins' filters, columns, data provider and cell formats; selection and the focused row; export to xlsx.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Meta;

public class ListView extends FormView implements IListView {
    public static final String BILL_LIST_KEY = "billlistap";
    private final List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> shown = new ArrayList<>();
    private List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();

    public ListView(ListShowParameter param, Meta.Form meta) {
        super(param, meta);
    }

    public List<kd.bos.filter.FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<kd.bos.filter.FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) param;
    }

    @Override
    public String getEntityId() {
        return meta == null ? getBillFormId() : meta.entityNumber();
    }

    public BillList getBillList() {
        // a form that declares the list control lets its plug-ins supply it (onGetControl)
        BillList list = !controls.containsKey(BILL_LIST_KEY) && meta != null && meta.controlType(BILL_LIST_KEY) != null
                ? getControl(BILL_LIST_KEY) : control(BILL_LIST_KEY, BillList.class);
        if (list.getBillFormId() == null) {
            list.setBillFormId(getBillFormId());
            list.setEntityId(getEntityId());
        }
        return list;
    }

    public void fireList(java.util.function.Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    /** Builds the columns the plug-ins see: the list columns of the bill's metadata. */
    public void createColumns() {
        columns.clear();
        for (String key : meta.listColumns()) {
            ListColumn c = new ListColumn();
            c.setKey(key);
            c.setListFieldKey(key);
            IDataEntityProperty p = model.getProperty(key.split("\\.")[0]);
            if (p instanceof FieldProp && !key.contains(".")) {
                c.setCaption(((FieldProp) p).getDisplayName());
            } else {
                c.setCaption(new LocaleString(key));
            }
            columns.add(c);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(getBillList(), columns);
        fireList(p -> p.beforeCreateListColumns(args));
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** Queries the rows again with the plug-ins' filters and provider, and formats each cell. */
    @Override
    public void refresh() {
        BillList list = getBillList();
        ListShowParameter lp = getListShowParameter();
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().allFilters());
        for (kd.bos.filter.FilterColumn c : filterColumns) {
            List<Object> values = new ArrayList<>(c.getDefaultValues());
            if (c.getDefaultValue() != null && !c.getDefaultValue().isEmpty()) {
                values.add(c.getDefaultValue());
            }
            if (!values.isEmpty()) {
                filters.add(new QFilter(c.getFieldName(), "in", values));
            }
        }
        SetFilterEvent e = new SetFilterEvent(list, filters, lp.getListFilterParameter().getOrderBy());
        fireList(p -> p.setFilter(e));
        for (SetFilterListener l : new ArrayList<>(list.getSetFilterListeners())) {
            l.setFilter(e);
        }
        filters.addAll(e.getCustomQFilters());
        FilterParameter fp = new FilterParameter();
        fp.setQFilters(filters);
        fp.setOrderBy(e.getOrderBy());
        list.setFilterParameter(fp);
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(list);
        fireList(p -> p.beforeCreateListDataProvider(pa));
        ListDataProvider provider = pa.getListDataProvider() == null ? new ListDataProvider() : pa.getListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setQFilters(filters);
        provider.setOrderByExpr(e.getOrderBy());
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : columns) {
            if (c.getListFieldKey() != null && model.getDataEntityType() != null
                    && (isField(c.getListFieldKey()) || extendedField(list, c.getListFieldKey()))) {
                fields.add(new ListField(c.getListFieldKey()));
            }
        }
        provider.setListFields(fields);
        rows = provider.getData(0, -1);
        shown.clear();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dataType = rowDataType(rows.getDynamicObjectType());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject data = row;
            if (dataType != null) {
                data = new DynamicObject(dataType);
                data.values().putAll(row.values());
            }
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                String key = c.getListFieldKey();
                Object value = row.containsProperty(key) ? row.get(key) : key.contains(".") ? null : operationItems(key);
                if (value == null && key.contains(".")) {
                    value = path(row, key);
                }
                if (c instanceof kd.bos.list.DecimalListColumn) {
                    value = ((kd.bos.list.DecimalListColumn) c).format(value);
                }
                PackageDataEvent pe = new PackageDataEvent(new ColumnDesc(key), data, value);
                fireList(p -> p.packageData(pe));
                cells.put(key, pe.getFormatValue());
            }
            shown.add(cells);
        }
    }

    /** The type the plug-ins read a row through: a column of a basedata field gives the referenced row; null when none. */
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowDataType(
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType flat) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t =
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(flat.getName());
        boolean refs = false;
        for (IDataEntityProperty p : flat.getProperties()) {
            IDataEntityProperty f = model.getDataEntityType().getProperty(p.getName());
            if (f instanceof kd.bos.entity.property.BasedataProp) {
                kd.bos.entity.property.BasedataProp b = new kd.bos.entity.property.BasedataProp();
                b.setName(p.getName());
                b.setBaseEntityId(((kd.bos.entity.property.BasedataProp) f).getBaseEntityId());
                t.addProperty(b);
                refs = true;
            } else {
                t.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(p.getName(), Object.class, null));
            }
        }
        return refs ? t : null;
    }

    /** A dotted field of the row (taxfile.number) read through its reference; null when the row has no such path. */
    private static Object path(DynamicObject row, String key) {
        String head = key.substring(0, key.indexOf('.'));
        try {
            Object ref = row.containsProperty(head) ? row.get(head) : null;
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(head.length() + 1)) : null;
        } catch (kd.bos.exception.KDException e) {
            return null;
        }
    }

    /** The buttons of an operation column (metadata control of type operationcolumn), else null. */
    private List<kd.bos.form.operatecol.OperationColItem> operationItems(String key) {
        Object c = meta.controls().get(key);
        if (!(c instanceof Map) || !"operationcolumn".equals(((Map<?, ?>) c).get("type"))) {
            return null;
        }
        List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
        for (Object op : (List<?>) ((Map<?, ?>) c).get("items")) {
            items.add(new kd.bos.form.operatecol.OperationColItem(op.toString()));
        }
        return items;
    }

    /** A property a plug-in added to its own bill list's entity type (a column computed in its data provider). */
    private static boolean extendedField(BillList list, String key) {
        kd.bos.entity.EntityType type = list.getEntityType();
        return type != null && type.getProperties().containsKey(key);
    }

    private boolean isField(String key) {
        try {
            standin.Query.values((DynamicObject) model.getDataEntityType().createInstance(), key, new java.util.HashMap<>());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Exports the selected rows (in selection order), or all, to a new xlsx: a title line, then per row its
     * number and the value of each shown column in the field's own format (numbers with grouping).
     */
    public java.io.File export() {
        List<DynamicObject> out = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow s : getSelectedRows()) {
            for (DynamicObject r : rows) {
                if (String.valueOf(r.getPkValue()).equals(String.valueOf(s.getPrimaryKeyValue()))) {
                    out.add(r);
                }
            }
        }
        if (out.isEmpty()) {
            out.addAll(rows);
        }
        java.text.DecimalFormat number = new java.text.DecimalFormat("#,##0.##########");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            org.apache.poi.ss.usermodel.Row title = sheet.createRow(0);
            title.createCell(0).setCellValue("#");
            List<IListColumn> shownColumns = new ArrayList<>();
            for (IListColumn c : columns) {
                if (c.getVisible() == 11) {
                    title.createCell(shownColumns.size() + 1).setCellValue(c.getCaption().toString());
                    shownColumns.add(c);
                }
            }
            for (int i = 0; i < out.size(); i++) {
                org.apache.poi.ss.usermodel.Row line = sheet.createRow(i + 1);
                line.createCell(0).setCellValue(i + 1);
                int cell = 1;
                for (IListColumn c : shownColumns) {
                    String key = c.getListFieldKey();
                    Object v = out.get(i).containsProperty(key) ? out.get(i).get(key) : null;
                    line.createCell(cell++).setCellValue(v == null ? "" : v instanceof Number ? number.format(v) : standin.Values.format(v));
                }
            }
            java.io.File file = java.nio.file.Files.createTempFile(getBillFormId() + "-", ".xlsx").toFile();
            try (java.io.OutputStream os = new java.io.FileOutputStream(file)) {
                wb.write(os);
            }
            return file;
        } catch (java.io.IOException e) {
            throw new kd.bos.exception.KDBizException("export failed: " + e.getMessage());
        }
    }

    private boolean updating;

    /** Shows the list again: its columns are made anew and its rows queried again. */
    @Override
    public void updateView() {
        if (isOpened() && !isClosed() && !updating) {
            updating = true;
            try {
                createColumns();
                refresh();
            } finally {
                updating = false;
            }
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The rows as shown: each cell after the plug-ins' formatting. */
    public List<Map<String, Object>> getShownRows() {
        return shown;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public String getBillFormId() {
        return getListShowParameter().getBillFormId();
    }

    @Override
    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }
}
