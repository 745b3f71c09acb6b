// Stand-in for the host platform's list grid view (kd.bos): the grid showing a bill list's rows.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    public void setParent(BillList parent) {
        // the grid shows its bill list's rows; the stand-in keeps no link
    }
}
