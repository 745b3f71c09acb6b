// Stand-in for the SIT base platform's string helper (kd.sit.sitbp).
package kd.sit.sitbp.common.util;

public final class SITStringUtils {
    private SITStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
