// Stand-in for the SIT base platform's string converter (kd.sit.sitbp): dates as yyyy-MM-dd.
package kd.sit.sitbp.common.util.datatype;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class StringConverter {
    private StringConverter() {
    }

    public static String toString(Date date) {
        return HRDateTimeUtils.formatDate(date);
    }
}
