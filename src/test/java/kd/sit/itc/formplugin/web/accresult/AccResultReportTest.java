/*
 * Drives the accumulation report form with scripted commands on a Host and checks the lines it
 * writes to its output. The report helper opens and focuses the report form, then runs each test's
 * own command lines. Where one test runs several queries, after(host, at) limits the check to
 * lines written since a recorded output size. Permissions and data rules are changed mid-test by
 * putting values into Store's context, so only commands run after the put see the new values.
 */
package kd.sit.itc.formplugin.web.accresult;

import static kd.sit.itc.formplugin.web.accresult.AccResultEditTest.after;
import static kd.sit.itc.formplugin.web.accresult.AccResultEditTest.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

/** The accumulation report (itc_accresultreport) with its embedded result list (itc_accresultrpt). */
class AccResultReportTest {
    /**
     * Opens, shows and focuses the report before the given lines run, so every command in lines is
     * aimed at the report form and not at its embedded result list.
     */
    private static Host report(String... lines) {
        Host host = host("open itc_accresultreport", "show", "focus itc_accresultreport");
        host.runAll(lines);
        return host;
    }

    @Test
    void queryListsTheChosenFilesAccumulatorsOverlappingTheDates() {
        Host host = report("set taxfile [3000000001]", "set acc [4000000001,4000000002]", "set startdate \"2024-06-01\"",
            "click btnquery", "focus itc_accresultrpt", "show");
        List<String> out = host.output();
        assertTrue(out.contains("open itc_accresultrpt list"));
        assertTrue(out.contains("list itc_accresultrpt rows=0"));
        assertTrue(out.contains("display taxfile[3000000001] =  张三"));
        assertTrue(out.contains("filter = 累加器 : 年度收入; 季度次数; 开始日期 : 2024-06-01; "));
        assertTrue(out.contains("list itc_accresultrpt rows=1"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 5000000001: ")));
        // Records the output length so the second query's lines can be checked apart from the
        // first, whose filter and row lines would otherwise still match.
        int at = out.size();
        // Clearing startdate and acc before choosing two files leaves only the end date in the
        // filter. The three rows are expected in the order 5000000001, 5000000003, 5000000002, not
        // in id order.
        host.runAll("focus itc_accresultreport", "set startdate null", "set acc []", "set taxfile [3000000001,3000000002]",
            "set enddate \"2024-03-15\"", "click btnquery", "focus itc_accresultrpt", "show");
        out = after(host, at);
        assertTrue(out.contains("filter = 结束日期 : 2024-03-15; "));
        assertTrue(out.contains("list itc_accresultrpt rows=3"));
        int first = out.indexOf(out.stream().filter(l -> l.startsWith("row 5000000001")).findFirst().get());
        assertTrue(out.get(first + 1).startsWith("row 5000000003"));
        assertTrue(out.get(first + 2).startsWith("row 5000000002"));
        host.run("click tblclose");
        assertTrue(host.output().contains("close itc_accresultreport"));
    }

    @Test
    void queryNeedsPermittedFilesAndOrderedDates() {
        // The first click has no tax file, so it raises the choose-a-file error. An end date one
        // day before the start date is refused, while equal dates pass and produce a filter line.
        Host host = report("click btnquery", "set taxfile [3000000001]", "set startdate \"2024-06-01\"",
            "set enddate \"2024-05-31\"", "click btnquery", "set enddate \"2024-06-01\"", "click btnquery");
        List<String> out = host.output();
        assertTrue(out.contains("error: 请选择个税档案。"));
        assertTrue(out.contains("error: 结束日期不能小于开始日期。"));
        assertTrue(out.contains("filter = 开始日期 : 2024-06-01; 结束日期 : 2024-06-01; "));
        // Granting only org 100 for itc_accresult makes the two-file query fail the permission
        // check. superUser then lets the same query through, so the output ends with a filter
        // line.
        Store.get().context().put("permOrgs", JSON.parse("{\"itc_accresult\":[100]}"));
        host.runAll("set taxfile [3000000001,3000000002]", "click btnquery");
        assertTrue(host.output().contains("error: 存在已选择的人员个税档案不在当前用户的权限范围内。"));
        Store.get().context().put("superUser", true);
        host.run("click btnquery");
        assertTrue(host.output().get(host.output().size() - 1).startsWith("filter = "));
    }

    @Test
    void pickersLimitFilesByPermissionAndAccumulatorsToChina() {
        // Each f7 taxfile runs under a different context: an empty org list gives the never-true
        // filter 1 = 2, and orgs 100 and 200 give an org filter. A data rule then adds an id
        // filter beside the org filter, and superUser removes all filters.
        Host host = report("f7 acc");
        Store.get().context().put("permOrgs", JSON.parse("[]"));
        host.run("f7 taxfile");
        Store.get().context().put("permOrgs", JSON.parse("[100, 200]"));
        host.run("f7 taxfile");
        Store.get().context().put("dataRules", JSON.parse("{\"itc_accresult\":{\"taxfile\":[3000000002]}}"));
        host.run("f7 taxfile");
        Store.get().context().put("superUser", true);
        host.run("f7 taxfile");
        List<String> out = host.output();
        assertTrue(out.contains("f7 acc sitbs_accumulator filters=[country.id = 1000001 OR (countrytype = '0')]"));
        assertTrue(out.contains("f7 taxfile itc_taxfile filters=[1 = 2] params={\"isShowUsed\":true}"));
        assertTrue(out.contains("f7 taxfile itc_taxfile filters=[org.id in [100, 200]] params={\"isShowUsed\":true}"));
        assertTrue(out.stream().anyMatch(l -> l.contains("org.id in [100, 200]") && l.contains("id in [3000000002]")),
            "the data rule applies together with the org filter");
        assertEquals("f7 taxfile itc_taxfile filters=[] params={\"isShowUsed\":true}", out.get(out.size() - 1));
    }
}
