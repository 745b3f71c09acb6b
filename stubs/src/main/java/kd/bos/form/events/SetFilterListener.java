// Stand-in for the host platform's list filter listener (kd.bos).
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
