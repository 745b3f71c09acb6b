// Stand-in for the SIT base platform's string converter (kd.sit.sitbp): dates as yyyy-MM-dd.
package kd.sit.sitbp.common.util.datatype;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StringConverter {
    private StringConverter() {
    }

    public static String toString(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
