// Stand-in for the host platform's filter panel init listener (kd.bos).
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
