/*
 * Tests the accumulator result form through a Host seeded from i10-accresult.json. It covers
 * creating a result, checking the instance number against the accumulator's period, switching and
 * clearing accumulators, deleting adjustment rows, the close prompt, picker filters and
 * AccResultHelper's period arithmetic. host and after are package-visible and are also used by
 * AccResultListTest. after cuts the output at a saved index, so assertions see only what later
 * commands printed.
 */
package kd.sit.itc.formplugin.web.accresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.sit.itc.business.accresult.AccResultHelper;
import standin.Host;
import standin.Store;

/** The accumulator result form (itc_accresult) as the list opens it to create and to adjust a result. */
class AccResultEditTest {
    static final String DATA = "data src/test/resources/data/i10-accresult.json";

    /**
     * Builds a fresh host on each call and fails the test if seeding the data fails.
     */
    static Host host(String... lines) {
        Host host = new Host();
        assertTrue(host.run(DATA));
        host.runAll(lines);
        return host;
    }

    /**
     * Returns the output from index from onward; callers record the output size before the step
     * they check.
     */
    static List<String> after(Host host, int from) {
        return host.output().subList(from, host.output().size());
    }

    @Test
    void newResultTakesDatesCurrencyAndInstanceFromTheAccumulatorAndSaves() {
        // Expected instance number and dates are built from the current year, since the form's
        // defaults follow it.
        int y = Year.now().getValue();
        Host host = host("open itc_accresult list", "op new");
        assertEquals("新增累加实例", host.view().getFormShowParameter().getFormConfig().getCaption().toString());
        // The first newentry runs before an accumulator is chosen and must fail; the second, after
        // accumulator and tax file are set, adds row 0.
        host.runAll("op newentry", "set accumulator 4000000001", "set taxfile 3000000001", "op newentry",
            "set changevalue 5 row=0", "show");
        List<String> out = host.output();
        assertTrue(out.contains("open itc_accresult addnew params={\"op\":\"addnewaccresult\"}"));
        assertTrue(out.contains("enable instancenum = false"));
        assertTrue(out.contains("error: 请先选择累加器再添加调整记录。"));
        assertTrue(out.contains("set currency = 人民币"));
        assertTrue(out.contains("enable instancenum = true"));
        // The default instance number is year * 100 + 1, the value the final count also filters
        // on.
        assertTrue(out.contains("  instancenum = " + y + "01"));
        assertTrue(out.contains("  startdate = " + y + "-01-01"));
        assertTrue(out.contains("  enddate = " + y + "-12-31 23:59:59"));
        // Output size is taken before saving, so after shows only what save and close printed.
        int at = out.size();
        host.runAll("op save", "close");
        out = after(host, at);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store save itc_accresult ")));
        assertTrue(out.contains("enable changevalue[0] = false"));
        assertTrue(out.contains("visible bar_modify = false"));
        assertTrue(out.contains("close itc_accresult"));
        // Exactly one stored result must have that instance number and exactly one adjustment row.
        assertEquals(1, Store.get().rows("itc_accresult").stream()
            .filter(r -> r.getInt("instancenum") == y * 100 + 1 && r.getDynamicObjectCollection("accresultentry").size() == 1).count());
    }

    @Test
    void instanceNumberMustBeAMonthOfTheAccumulatorsPeriod() {
        Host host = host("open itc_accresult list", "op new", "set accumulator 4000000001");
        // Each rejected value restores the accumulator's default instance number, so this line is
        // expected once per rejection.
        String kept = "set instancenum = " + Year.now().getValue() + "01";
        int at = host.output().size();
        // The first value has a valid form but the wrong start month. The second is too short and
        // the third has month 13, which gives two format errors and three restores in all.
        host.runAll("set instancenum 202503", "set instancenum 2025", "set instancenum 202513");
        List<String> out = after(host, at);
        assertTrue(out.contains("error: 累加开始日期与所选累加器的开始月值不同。"));
        assertEquals(2, out.stream().filter("error: 累加实例号的格式有误。"::equals).count());
        assertEquals(3, out.stream().filter(kept::equals).count());
        // With accumulator 4000000002 the form hides currency and rejects a month that is not a
        // quarter start month. For the accepted month, start falls on the configured day and end
        // one day before the next quarter's start.
        host.runAll("set instancenum 202501", "set accumulator 4000000002", "set instancenum 202404", "set instancenum 202405", "show");
        out = host.output();
        assertTrue(out.contains("error: 累加开始日期的月份不是所选累加器的季度开始月份。"));
        assertTrue(out.contains("visible currency = false"));
        assertTrue(out.contains("  startdate = 2024-05-31"));
        assertTrue(out.contains("  enddate = 2024-08-30 23:59:59"));
    }

    @Test
    void monthAndOnceAccumulatorsAndClearingTheAccumulator() {
        YearMonth now = YearMonth.now();
        // Accumulator 4000000003 starts on day 15 of the current month and ends on day 14 of the
        // next; resultvalue is updated with sc 3.
        Host host = host("open itc_accresult list", "op new", "set accumulator 4000000003", "show");
        List<String> out = host.output();
        assertTrue(out.contains("update resultvalue = {\"item\":{\"sc\":3}}"));
        assertTrue(out.contains("  startdate = " + now.atDay(15)));
        assertTrue(out.contains("  enddate = " + now.plusMonths(1).atDay(14) + " 23:59:59"));
        // Accumulator 4000000004 sets a fixed instance number with the field disabled and an end
        // date far in the future.
        host.runAll("set accumulator 4000000004", "op newentry", "show");
        out = host.output();
        assertTrue(out.contains("enable instancenum = false"));
        assertTrue(out.contains("  instancenum = 202305"));
        assertTrue(out.contains("  enddate = 2999-12-31 23:59:59"));
        int at = out.size();
        // Clearing the accumulator resets sc to 0, sets start date and currency to null and
        // removes every adjustment row.
        host.runAll("set accumulator null", "show");
        out = after(host, at);
        assertTrue(out.contains("update resultvalue = {\"item\":{\"sc\":0}}"));
        assertTrue(out.contains("  startdate = null"));
        assertTrue(out.contains("  currency = null"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("  accresultentry")));
    }

    @Test
    void onlyUnsavedAdjustmentRowsCanBeDeleted() {
        // The hyperlink on the accumulator number opens result 5000000001 for viewing, with its
        // saved row 0 disabled.
        Host host = host("open itc_accresult list", "link accumulator_number 5000000001");
        List<String> out = host.output();
        assertTrue(out.contains("open itc_accresult edit pk=5000000001 params={\"op\":\"hyper\"}"));
        assertTrue(out.contains("visible bar_modify = true"));
        assertTrue(out.contains("update taxfile = {\"fc\":\"#666\",\"item\":{\"fc\":\"#212121\"}}"));
        assertTrue(out.contains("enable changevalue[0] = false"));
        int at = out.size();
        // After modify, two new rows land at indexes 1 and 2. Selecting 0 and 2 gives the
        // saved-row error for row 1, since index 0 is shown 1-based. Selecting 1 and 2 then
        // removes both new rows, leaving only the saved row.
        host.runAll("op modify", "op newentry", "op newentry", "select accresultentry 0 2", "op deleteentry",
            "select accresultentry 1 2", "op deleteentry", "show");
        out = after(host, at);
        assertTrue(out.contains("visible bar_save = true"));
        assertTrue(out.contains("error: 第1行的数据已保存，无法删除。"));
        assertTrue(out.contains("  accresultentry[0] {id=6000000001, seq=1, changevalue=100, changereason=补录}"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("  accresultentry[1]")));
    }

    @Test
    void closingUnsavedChangesAsksFirst() {
        // Closing with unsaved changes asks continue_close; cancel keeps the form open, and a
        // second close answered yes closes it.
        Host host = host("open itc_accresult list", "op new", "set accumulator 4000000001", "close", "answer cancel");
        List<String> out = host.output();
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm[continue_close]: 检测到您有更改内容")));
        assertTrue(out.contains("cancel close"));
        assertEquals("itc_accresult", host.view().getFormId());
        host.runAll("close", "answer yes");
        assertTrue(host.output().contains("close itc_accresult"));
    }

    @Test
    void pickersShowChineseActiveFilesWithinPermittedOrgsAndDataRule() {
        Host host = host("open itc_accresult list", "op new", "f7 accumulator");
        // The accumulator picker filters on enable 1, status C and country 1000001.
        assertTrue(host.output().contains("f7 accumulator sitbs_accumulator filters=[enable = '1', status = 'C', country = 1000001]"));
        // Grants org 100 and a taxfile data rule, opens the picker, then clears orgs and the rule
        // and opens it again.
        Store.get().context().put("permOrgs", com.alibaba.fastjson.JSON.parse("[100]"));
        Store.get().context().put("dataRules", com.alibaba.fastjson.JSON.parse("{\"itc_accresult\":{\"taxfile\":[3000000001]}}"));
        host.run("f7 taxfile");
        Store.get().context().put("permOrgs", new com.alibaba.fastjson.JSONArray());
        Store.get().context().remove("dataRules");
        host.run("f7 taxfile");
        List<String> out = host.output();
        String base = "f7 taxfile itc_taxfile filters=[enable = '1', status = 'C', taxstatus = '1', taxregion = 1000001, ";
        assertTrue(out.contains(base + "org.id in [100], id in [3000000001]] params={\"isShowUsed\":true}"));
        // With no permitted org the picker gets the always-false filter 1 = 2, so it offers
        // nothing.
        assertTrue(out.contains(base + "1 = 2] params={\"isShowUsed\":true}"));
    }

    @Test
    void periodEndsTheDayBeforeTheNextStartOnTheConfiguredDay() {
        LocalDateTime feb29 = LocalDate.of(2024, 2, 29).atStartOfDay();
        // For a leap-day start with configured day 31, the next yearly start is clipped to the
        // 28th of the next February, so the end is the 27th. The quarterly next start is the 31st
        // three months on, so that end is the 30th. For monthly day 29 the end is the 28th of the
        // next month, and for day 1 it is the last day of the same month.
        assertEquals(LocalDate.of(2025, 2, 27).atStartOfDay(), AccResultHelper.setYearPeriodTypeAccEndDate(feb29, 31));
        assertEquals(LocalDate.of(2024, 5, 30).atStartOfDay(), AccResultHelper.setQuarterPeriodTypeAccEndDate(feb29, 31));
        assertEquals(LocalDate.of(2024, 3, 28).atStartOfDay(), AccResultHelper.setMonthPeriodTypeAccEndDate(feb29, 29));
        assertEquals(LocalDate.of(2024, 1, 31).atStartOfDay(),
            AccResultHelper.setMonthPeriodTypeAccEndDate(LocalDate.of(2024, 1, 1).atStartOfDay(), 1));
        // checkInstanceNum turns a six-digit year-month into the first day of that month.
        assertEquals(LocalDate.of(2024, 11, 1), AccResultHelper.checkInstanceNum(202411));
        assertTrue(AccResultHelper.checkMonthValueInQuarterAcc(2, 11).isSuccess());
    }
}
