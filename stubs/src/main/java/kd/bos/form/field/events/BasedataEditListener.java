// Stand-in for the host platform's basedata editor listener (kd.bos): hears each value the editor binds.
package kd.bos.form.field.events;

public interface BasedataEditListener {
    default void afterBindingData(AfterBindingDataEvent evt) {
    }
}
