// Stand-in for the SIT base platform's value holder (kd.sit.sitbp): a mutable box for lambdas.
package kd.sit.sitbp.common.util;

public class DataHolder<T> {
    private T data;

    public DataHolder(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }

    public void set(T data) {
        this.data = data;
    }
}
