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

    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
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

    public int queryBillDataCount() {
        return view instanceof ListView ? ((ListView) view).getRows().size() : 0;
    }
}
