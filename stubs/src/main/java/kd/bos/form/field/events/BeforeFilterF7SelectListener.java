// Stand-in for the host platform's filter panel before-F7 listener (kd.bos).
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
