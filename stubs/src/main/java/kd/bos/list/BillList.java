// Stand-in for the host platform's bill list control (kd.bos): the rows of a list view, the selection,
// the focused row and the filter listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private String entityId;
    private String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof ListView && billFormId == null) {
            billFormId = ((ListView) view).getBillFormId();
            entityId = ((ListView) view).getEntityId();
        }
    }

    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }

    public void refresh() {
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
    }

    public void refreshData() {
        refresh();
    }

    private final java.util.Map<String, Object> entryState = new java.util.HashMap<>();

    /** State the control keeps between the client's requests. */
    public java.util.Map<String, Object> getEntryState() {
        return entryState;
    }

    /** The client posts the selection: "selRows" (row indexes) and "selDatas" (per row, the primary key first). */
    @SuppressWarnings("unchecked")
    public void postBack(Object value) {
        if (value instanceof java.util.Map && ((java.util.Map<String, Object>) value).get("selRows") instanceof List) {
            List<Object> rows = (List<Object>) ((java.util.Map<String, Object>) value).get("selRows");
            int[] idx = new int[rows.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = ((Number) rows.get(i)).intValue();
            }
            selectRows(idx);
        }
    }

    /** The user clicks a row: it becomes the focused row. */
    public void entryRowClick(Integer rowIndex) {
        if (view instanceof ListView && rowIndex != null && rowIndex >= 0 && rowIndex < ((ListView) view).getRows().size()) {
            focusRowPkId = ((ListView) view).getRows().get(rowIndex).getPkValue();
        }
    }

    /** Selects the list's rows of the indexes. */
    public void selectRows(int[] rowIndexes) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i : rowIndexes) {
            if (view instanceof ListView && i >= 0 && i < ((ListView) view).getRows().size()) {
                rows.add(selectedRow(i));
            }
        }
        selectedRows = rows;
    }

    /** The list's row of the index as a selected row: its primary key, row key and number. */
    public kd.bos.entity.datamodel.ListSelectedRow selectedRow(int i) {
        kd.bos.dataentity.entity.DynamicObject r = ((ListView) view).getRows().get(i);
        kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(r.getPkValue());
        row.setRowKey(i);
        if (r.containsProperty("number")) {
            row.setNumber(r.getString("number"));
        }
        return row;
    }

    public void selectAllRows() {
        int n = view instanceof ListView ? ((ListView) view).getRows().size() : 0;
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i;
        }
        selectRows(all);
    }

    public kd.bos.mvc.list.ListModel getListModel() {
        return new kd.bos.mvc.list.ListModel((ListView) view);
    }

    /** The list's columns as the client has them: listFieldKey, caption and visible (11 = shown). */
    public List<java.util.Map<String, Object>> getListFieldsControlColumns() {
        List<java.util.Map<String, Object>> cols = new ArrayList<>();
        for (IListColumn c : ((ListView) view).getColumns()) {
            java.util.Map<String, Object> col = new java.util.HashMap<>();
            col.put("listFieldKey", c.getListFieldKey());
            col.put("visible", c.getVisible());
            col.put("caption", c.getCaption() == null ? c.getListFieldKey() : c.getCaption().getLocaleValue());
            cols.add(col);
        }
        return cols;
    }

    public int queryBillDataCount() {
        return view instanceof ListView ? ((ListView) view).getRows().size() : 0;
    }
}
