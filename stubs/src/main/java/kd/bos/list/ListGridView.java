// Stand-in for the host platform's list grid view (kd.bos): the grid showing a bill list's rows.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    private BillList parent;

    public void setParent(BillList parent) {
        this.parent = parent;
    }
}
