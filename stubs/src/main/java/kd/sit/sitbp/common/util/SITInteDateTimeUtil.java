// Stand-in for the SIT base platform's time-zone date helper (kd.sit.sitbp): the user's zone is the local one.
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SITInteDateTimeUtil {
    private SITInteDateTimeUtil() {
    }

    public static String formatTimeWithUserZone(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
