// Stand-in for the host platform's list column event (kd.bos): plug-ins change, add and group columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnGroup;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;
    private final List<ListColumnGroup> listGroupColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn c : listColumns) {
            if (listFieldKey.equals(c.getListFieldKey())) {
                return c;
            }
        }
        return null;
    }

    public List<ListColumnGroup> getListGroupColumns() {
        return listGroupColumns;
    }
}
