// Stand-in for the host platform's import logger (kd.bos): counts and messages of an import.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ImportLogger {
    private int total;
    private int failed;
    private final StringBuilder messages = new StringBuilder();

    public static String formatException(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** One row imported. */
    public void success() {
        total++;
    }

    /** One row failed, with why. */
    public void fail(int row, String message) {
        total++;
        failed++;
        messages.append(row).append(": ").append(message).append('\n');
    }

    public int getTotal() {
        return total;
    }

    public int getFailed() {
        return failed;
    }

    @Override
    public String toString() {
        return messages.toString();
    }
}
