// Stand-in for the SIT base platform's date helper (kd.sit.sitbp): year-month numbers such as 202401.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SitDateUtil {
    private SitDateUtil() {
    }

    public static int toYearMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }
}
