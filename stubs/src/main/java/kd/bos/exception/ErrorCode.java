// Stand-in for the host platform's error code (kd.bos): a code and a message pattern.
package kd.bos.exception;

import java.text.MessageFormat;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    String format(Object... args) {
        return args == null || args.length == 0 || message == null ? message : MessageFormat.format(message, args);
    }
}
