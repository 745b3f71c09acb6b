package kd.sit.itc.business.calreport;

import java.util.Date;

/**
 * 算税报告的时间显示
 */
public class CalReportDateUtil {

    private CalReportDateUtil() {
    }

    public static String getTimeStr(Date createTime, Date modifyTime) {
        throw new UnsupportedOperationException("not yet: CalReportDateUtil.getTimeStr");
    }
}
