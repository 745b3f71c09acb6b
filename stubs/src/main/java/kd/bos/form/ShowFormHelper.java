// Stand-in for the host platform's show-form helper (kd.bos): the show parameter of a picker list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** As above; the stand-in shows every picker the same way, whatever the F7 style. */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style) {
        return createShowListForm(billFormId, multiSelect);
    }
}
