// Stand-in for the host platform's list plug-in base (kd.bos): the list view's selection, focus and filter values.
package kd.bos.list.plugin;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    /** The values the list's filter fields hold, by field name. */
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        for (FilterColumn c : ((ListView) getView()).getFilterColumns()) {
            ArrayList<Object> values = new ArrayList<>(c.getDefaultValues());
            if (c.getDefaultValue() != null && !c.getDefaultValue().isEmpty()) {
                values.add(c.getDefaultValue());
            }
            if (!values.isEmpty()) {
                filters.setFilter(c.getFieldName(), values);
            }
        }
        return filters;
    }
}
