/*
 * Opens calculation reports 151 and 152 in a Host loaded with the task-guide DATA and checks the
 * captions the form builds from each report and its records. A second test calls
 * CalReportDateUtil.getTimeStr directly to pin down how the time span text is formatted.
 */
package kd.sit.itc.formplugin.web.taxcalreport;

import static kd.sit.itc.formplugin.web.taskguide.TaxPrepareDataListTest.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.sit.itc.business.calreport.CalReportDateUtil;
import standin.Host;
import standin.Values;

/** The calculation report form: its labels from the report and the failure summary from its records. */
class TaxCalReportEditTest {
    @Test
    void reportShowsOperationCategoriesTimeAndTheFailureSummary() {
        Host host = new Host();
        host.runAll(DATA, "open itc_taxcalreport pk=151");
        assertTrue(host.output().contains("caption optypelabel = 计算"));
        assertTrue(host.output().contains("caption category = 全年一次性奖金"));
        // Report 151 has four failing records in three types, and each type's name is followed by
        // its count.
        assertTrue(host.output().contains("caption failtypecount = 计算成功但存在问题  1条；缺少个税档案  2条，累计数据异常  1条"));
        // From 10:00:00 to 10:02:05 is 125 seconds, shown as 2 minutes 5 seconds, and the end
        // shows only its time because it falls on the same day.
        assertTrue(host.output().contains("caption caltime = 2024-02-01 10:00:00 ~ 10:02:05（用时2分5秒）"));
        BillList records = host.view().getControl("caldetaillist");
        // The detail list is filtered to the records of the open report only.
        assertEquals("[taxcalreport = 151]", records.getFilterParameter().getQFilters().toString());
        host.runAll("open itc_taxcalreport pk=152");
        // Running the second open on the same host shows report 152, whose category area is
        // hidden.
        assertTrue(host.output().contains("visible categoryleft = false"));
        assertTrue(host.output().contains("caption failtypecount = 缺少个税档案  1条"));
        assertTrue(host.output().contains("caption caltime = 2024-02-02 09:00:00 ~ 09:00:30（用时30秒）"));
    }

    @Test
    void timeSpanNamesTheEndDayWhenItIsAnotherAndSkipsAMissingEnd() {
        Date start = Values.toDate("2024-02-01 23:59:00");
        // From 23:59:00 to 01:00:01 the next day is 3661 seconds, or 1 hour 1 minute 1 second, and
        // the end carries its date because the day changed.
        assertEquals("2024-02-01 23:59:00 ~ 2024-02-02 01:00:01（用时1小时1分1秒）",
                CalReportDateUtil.getTimeStr(start, Values.toDate("2024-02-02 01:00:01")));
        // A missing end gives only the start time, while a missing start gives an empty string.
        assertEquals("2024-02-01 23:59:00", CalReportDateUtil.getTimeStr(start, null));
        assertEquals("", CalReportDateUtil.getTimeStr(null, start));
    }
}
