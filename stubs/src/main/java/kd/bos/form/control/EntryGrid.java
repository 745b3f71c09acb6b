// Stand-in for the host platform's entry grid (kd.bos): selected rows and row listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows: the last one clicked is reported to the row listeners. */
    public void selectRows(int[] rows) {
        selectRows = rows;
        if (rows.length > 0) {
            RowClickEvent evt = new RowClickEvent(this, rows[rows.length - 1]);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(evt);
            }
        }
    }

    /** The grid binds its rows: the bind listeners hear it. */
    public void bindData() {
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(evt);
        }
    }
}
