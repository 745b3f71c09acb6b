// Stand-in for the host platform's out-parameter holder (kd.bos).
package kd.bos.dataentity;

public class RefObject<T> {
    public void setValue(T value) {
        // the stand-in's callers only ask whether the variable was there
    }
}
