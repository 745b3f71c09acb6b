// Stand-in for the host platform's entry grid bind listener (kd.bos).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent evt);
}
