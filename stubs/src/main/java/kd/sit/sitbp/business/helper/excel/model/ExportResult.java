// Stand-in for the SIT base platform's export result (kd.sit.sitbp): the errors met writing the rows.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

public class ExportResult {
    private final List<String> errors = new ArrayList<>();

    /** total: the rows to write; nothing reads the count. */
    public ExportResult(int total) {
    }

    public synchronized void addError(String error) {
        errors.add(error);
    }

    /** The errors joined by "; ", cut to maxLength; empty when there is none. */
    public synchronized String generateMessage(int maxLength) {
        String msg = String.join("; ", errors);
        return msg.length() > maxLength ? msg.substring(0, maxLength) : msg;
    }
}
