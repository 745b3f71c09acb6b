/*
 * Formats a calculation's start time, end time and elapsed time as one localized line for the tax
 * calculation report.
 */
package kd.sit.itc.business.calreport;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 算税报告的时间显示
 */
public class CalReportDateUtil {

    private CalReportDateUtil() {
    }

    /**
     * 计算的开始（创建）到结束（修改）时间及用时，如 "2024-02-01 10:00:00 ~ 10:02:05（用时2分5秒）"；
     * 结束不在同一天时写全日期，没有结束时间时只有开始时间
     */
    public static String getTimeStr(Date createTime, Date modifyTime) {
        if (createTime == null) {
            return "";
        }
        // Formats in the JVM default time zone; a new formatter per call avoids sharing a
        // SimpleDateFormat across threads.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createTime);
        // A missing end, or an end earlier than the start, drops both the end and the duration.
        if (modifyTime == null || modifyTime.before(createTime)) {
            return start;
        }
        boolean sameDay = new SimpleDateFormat("yyyyMMdd").format(createTime).equals(new SimpleDateFormat("yyyyMMdd").format(modifyTime));
        String end = new SimpleDateFormat(sameDay ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss").format(modifyTime);
        long seconds = (modifyTime.getTime() - createTime.getTime()) / 1000;
        StringBuilder used = new StringBuilder();
        // Minutes print once the duration reaches 60 seconds, even when they are zero: 3605 s
        // gives 1小时0分5秒, 125 s gives 2分5秒, 59 s gives only 59秒.
        if (seconds >= 3600) {
            used.append(seconds / 3600).append(ResManager.loadKDString("小时", "CalReportDateUtil_0", "sit-itc-business"));
        }
        if (seconds >= 60) {
            used.append(seconds % 3600 / 60).append(ResManager.loadKDString("分", "CalReportDateUtil_1", "sit-itc-business"));
        }
        used.append(seconds % 60).append(ResManager.loadKDString("秒", "CalReportDateUtil_2", "sit-itc-business"));
        return ResManager.loadKDString("{0} ~ {1}（用时{2}）", "CalReportDateUtil_3", "sit-itc-business", start, end, used);
    }
}
