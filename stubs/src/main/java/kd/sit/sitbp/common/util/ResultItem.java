// Stand-in for the SIT base platform's result item (kd.sit.sitbp): one failed datum with its message and status.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class ResultItem<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private T data;
    private String message;
    private int status;

    public ResultItem(T data, String message, int status) {
        this.data = data;
        this.message = message;
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
