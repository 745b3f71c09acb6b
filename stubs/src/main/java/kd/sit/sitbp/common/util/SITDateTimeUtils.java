// Stand-in for the SIT base platform's date helper (kd.sit.sitbp).
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SITDateTimeUtils {
    private SITDateTimeUtils() {
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }
}
