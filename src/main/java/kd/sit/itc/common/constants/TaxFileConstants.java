/*
 * Holds tax file constants: an employment-type id and the earliest allowed employment date. The
 * date is built once at class load, at start of day in the JVM's default time zone, so its instant
 * follows the server's zone.
 */
package kd.sit.itc.common.constants;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 个税档案常量
 */
public class TaxFileConstants {

    /** 任职受雇从业类型 1010 的id */
    public static final Long EMPTYPE_1010 = 1010L;

    /** 任职受雇从业情况可录入的最早任职日期 */
    public static final Date START_EMPDATE = Date.from(LocalDate.of(2019, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());

    private TaxFileConstants() {
    }
}
