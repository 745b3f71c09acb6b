// Stand-in for the host platform's tab select listener (kd.bos).
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
