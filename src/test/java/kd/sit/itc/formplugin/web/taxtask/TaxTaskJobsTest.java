/*
 * Runs tax task list and form scripts that start from the i5-taxtask.json data line, through
 * Jobs.run or a Host, and checks output with Jobs.has. Stored records are checked through Store
 * and Query. The tests cover list order and unit filters, opening and locking, finishing and
 * withdrawing a task, new tasks and their pickers, and the itc_taxdatabasic person rows a saved
 * task gets per tax file. Stored fields are read after a run and before the next one, because each
 * script begins by loading the data.
 */
package kd.sit.itc.formplugin.web.taxtask;

import static kd.sit.itc.formplugin.web.Jobs.has;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.formplugin.web.Jobs;
import standin.Host;
import standin.Query;
import standin.Session;
import standin.Store;

/** The tax task list and form, run through the host as a user runs them. */
class TaxTaskJobsTest {
    private static final String DATA = "data src/test/resources/data/i5-taxtask.json";

    /**
     * Prefixes the data line, so every script starts from the same stored data.
     */
    private static List<String> run(String... lines) {
        return Jobs.run(DATA, lines);
    }


    private static String field(String entity, long id, String field) {
        return Store.get().find(entity, id).getString(field);
    }

    /**
     * Person rows come back sorted by id, so the index positions used in assertions follow id
     * order.
     */
    private static List<DynamicObject> basics(long taskId) {
        return Query.load("itc_taxdatabasic", new QFilter[] {new QFilter("taxtask.id", "=", taskId)}, "id asc");
    }

    @Test
    void listOrdersTasksLimitsFiltersToPermittedUnitsAndShowsFinishByEndAndDeclareStatus() {
        // A normal user's filter options and unit picker are limited to permitted units 51 to 53.
        List<String> out = run("open itc_taxtask list", "show", "f7 taxunitsearch.name");
        has(out, "filter taxunitsearch.name [北京纳税单位=51, 上海纳税单位=52, 浦东纳税单位=53]",
            "filter taxunitsearch.admindivision.name [北京=61, 上海=62]",
            "f7 taxunitsearch.name hbss_taxunit filters=[id in [52, 51, 53]]");
        // The row lines sit between the last filter line and the picker echo.
        List<String> rows = out.subList(out.indexOf("filter taxunitsearch.admindivision.name [北京=61, 上海=62]") + 1,
            out.indexOf("> f7 taxunitsearch.name"));
        assertTrue(rows.get(0).startsWith("row 1004:") && rows.get(1).startsWith("row 1002:"), rows::toString);
        // Row 1002 hides finish and offers withdraw, the third row locks finish and hides
        // withdraw, and row 1001 offers a plain finish.
        assertTrue(rows.get(1).endsWith("[donothing_checkprogress, donothing_finish(hidden), donothing_withdrawfinish]}"));
        assertTrue(rows.get(2).endsWith("donothing_finish(locked), donothing_withdrawfinish(hidden)]}"), rows::toString);
        assertTrue(rows.get(3).startsWith("row 1001:") && rows.get(3).contains("donothing_finish, "), rows::toString);
        // the unit search runs on the unit entry
        ListView list = (ListView) Session.find("itc_taxtask");
        // A filter on unit 52 returns tasks 1002 and 1005, because the unit is matched through
        // each task's unit entry.
        list.getListShowParameter().getListFilterParameter().setFilter(new QFilter("taxunitsearch.id", "=", 52L));
        list.refresh();
        assertEquals(Arrays.asList(1002L, 1005L),
            Arrays.asList(list.getRows().stream().map(DynamicObject::getPkValue).toArray()));
    }

    @Test
    void superUsersKeepFreeFilters() {
        Host host = new Host();
        host.run(DATA);
        // The superUser flag is set after the data is loaded and before the list opens. With it,
        // no filter lines are printed and the unit picker has no filter.
        Store.get().context().put("superUser", true);
        host.runAll("open itc_taxtask list", "show", "f7 taxunitsearch.name");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("filter ")));
        has(host.output(), "f7 taxunitsearch.name hbss_taxunit filters=[]");
    }

    @Test
    void openingATaskChecksItsStateAndTheGuideLock() {
        // The script opens task 1003 while it is initialising, opens the guide of 1001, and checks
        // progress. It then tries modify with two selections and again on the locked task 1002.
        // Finally it deletes 1003 and follows its stale link.
        List<String> out = run("open itc_taxtask list", "link number 1003", "link number 1001", "close",
            "select 1001", "op donothing_checkprogress", "close", "select 1001 1002", "op modify", "select 1002",
            "op modify", "op donothing_opentaxtask", "close", "select 1003", "op delete", "link number 1003");
        has(out, "tip: 当前个税任务正在初始化，请稍后再打开。",
            "open itc_taxtaskguide addnew caption=个税任务 - 202401 params={\"taxTaskId\":1001}",
            "open itc_taxtaskprocessview addnew params={\"resultMap\":{\"declaredNum\":1,\"finishedNum\":2,\"notdeclaredNum\":1}}",
            "tip: 请选择一条个税任务。", "tip: 个税任务已经结束，不能修改。",
            "open itc_taxtask view pk=1002 params={\"hasLock\":\"1\",\"hasLockMessage\":\"数据正在进行“calculateguide”操作，已被锁定，请稍后再试。\"}",
            "tip: 数据正在进行“calculateguide”操作，已被锁定，请稍后再试。", "visible bar_modify = false",
            "store delete itc_taxtask 1003", "tip: 当前个税任务不存在，请刷新页面。");
    }

    @Test
    void finishingEndsTheTaskAndWithdrawingUndoesIt() {
        // Finish opens a countdown and cancels the list operation. Returning true then ends task
        // 1001, setting endstatus 1 and data 41's bizstatus 80.
        List<String> out = run("open itc_taxtask list", "select 1001", "op donothing_finish", "return true");
        has(out, "open sitbp_countdown addnew caption=结束个税任务", "cancel donothing_finish",
            "log bos_list: 结束: 个税任务已结束。", "success: 个税任务已结束。");
        assertEquals("1", field("itc_taxtask", 1001, "endstatus"));
        assertEquals("80", field("itc_taxdata", 41, "bizstatus"));
        Host host = new Host();
        // A fresh host loads the data before finishing and withdrawing. The first withdraw asks
        // twice and resets the task records, and a second withdraw on the unfinished task is
        // refused.
        host.run(DATA);
        host.runAll("open itc_taxtask list", "select 1001", "op donothing_finish", "return true",
            "op donothing_withdrawfinish", "answer yes", "answer yes", "op donothing_withdrawfinish", "answer yes");
        has(host.output(), "confirm[rollbackend]: 是否撤销结束个税任务？",
            "confirm[end]: 个税任务撤销结束成功。是否对个税任务中的所有个税记录，结束状态标记为未结束？",
            "success: 撤销结束个税记录成功。", "error: 个税任务未结束，不允许撤销结束。");
        assertEquals("0", field("itc_taxtask", 1001, "endstatus"));
        assertEquals("70", field("itc_taxdata", 41, "bizstatus"));
    }

    @Test
    void aTaskWithUnreferencedSourceDataDoesNotEnd() {
        // Task 1005 has a source record that is not referenced, so the result dialog names it.
        // After that the source data list opens for category 91 and the task, and endstatus stays
        // 0.
        List<String> out = run("open itc_taxtask list", "select 1005", "op donothing_finish", "return true",
            "return false");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open sitbp_operationresult addnew caption=结束")
            && l.contains("TF001 张三：未引用") && l.contains("存在1条未引用的税源数据，不允许结束个税任务。")));
        has(out, "open itc_taxrawdata list params={\"taxCategoryId\":91,\"taxTaskId\":1005}");
        assertEquals("0", field("itc_taxtask", 1005, "endstatus"));
    }

    @Test
    void aNewTaskFillsItsFieldsFromPickersAndRefusesClashes() {
        // The period fills the dates, and exchange table 301 limits the currencies offered to 302
        // and 303 without 1. Adding unit 52 twice is refused. Category 91 clashes with another
        // task of the period in unit 52. Currency 304 has no rate for the date, and the save is
        // refused because unit 52 has another task in the same dates.
        List<String> out = run("open itc_taxtask list", "op new", "set taxtasktype \"2\"", "set createorg 100",
            "set taxperiod 82", "set isexistforeigncur true", "set exratetable 301", "f7 foreigncurrency",
            "set foreigncurrency [302, 304]", "click addnewtaxunit", "show", "return [52, 53]", "click addnewtaxunit",
            "return [52]", "click addnewtaxcategory", "return [91, 92]", "close", "f7 calrulebo row=0", "show",
            "f7 taxperiod", "op save");
        has(out, "set taxstartdate = 2024-02-01", "set declareenddate = 2024-03-15", "enable declaredate = true",
            "mandatory exratetable = true", "set exratedate = 2024-01-31", "enable foreigncurrency = true",
            "f7 foreigncurrency bd_currency filters=[id in [302, 303] AND (id != 1)] caption=可选币种",
            "list hbss_taxunit rows=1", "row 53: {number=TU03, name=浦东纳税单位}", "error: 纳税单位不允许重复。",
            "open sitbp_operationresult addnew caption=添加个税种类 params={\"messages\":[\"工资薪金在同期间的其他个税任务中已有纳税单位：上海纳税单位，无法添加。\"],\"title\":\"操作完成，共2条记录，成功1条，失败1条。\"}",
            "f7 calrulebo sitbs_calrule filters=[createorg.id = 100, taxcategory.id = 92, iscurrentversion = '1'] params={\"isShowUsed\":true}",
            "  taxtaskcatgentry[0] {id=0, seq=1, taxcategory=92, calrulebo=劳务规则, calrule=null, taxdatanum=0, taxtaskitemdetail=[{id=0, seq=1, taxitem=收入额, splitalgo=按金额比例}]}",
            "f7 taxperiod sitbs_taxperiod filters=[taxperiodprg.country.id in 1000001 AND (taxperiodprg.enable = '1') AND (taxperiodprg.status = 'C')] caption=个税期间",
            "tip: 欧元在汇率日期内无汇率表",
            "confirm[]: 存在纳税单位在相同个税起止日期内还有个税任务，无法保存。 | 以下纳税单位在相同个税起止日期内还有个税任务：\r\n上海纳税单位\r\n",
            "cancel save");
    }

    @Test
    void savingANewTaskInitialisesItsPeople() {
        // Task T9 with unit 53 and category 91 gets status 2, one person row for tax file 23, and
        // a count of 1 on its unit entry.
        List<String> out = run("open itc_taxtask list", "op new", "set number \"T9\"", "set taxtasktype \"1\"",
            "set createorg 100", "set taxperiod 83", "click addnewtaxunit", "return [53]", "click addnewtaxcategory",
            "return [91]", "op save", "close", "show");
        DynamicObject task = Query.load("itc_taxtask", new QFilter[] {new QFilter("number", "=", "T9")}, null).get(0);
        assertEquals("2", task.getString("taskstatus"));
        assertEquals(1, task.getDynamicObjectCollection("taxtaskunitentry").get(0).getInt("taxfilenum"));
        List<DynamicObject> basics = basics(task.getLong("id"));
        assertEquals(1, basics.size());
        assertEquals(23L, basics.get(0).getLong("taxfile.id"));
        assertTrue(out.contains("success: 保存成功") && out.stream().anyMatch(l -> l.startsWith("row " + task.getPkValue() + ":")));
        // without tax files the task is ready at once
        out = run("open itc_taxtask list", "op new", "set number \"T8\"", "set createorg 100", "set taxperiod 83",
            "click addnewtaxunit", "return [52]", "click addnewtaxcategory", "return [91]", "set isexistforeigncur true",
            "op save", "set isexistforeigncur false", "op save");
        assertTrue(out.contains("error: 请填写必录项：汇率表、可选币种。"), "an empty multi-select that is mandatory is named");
        DynamicObject empty = Query.load("itc_taxtask", new QFilter[] {new QFilter("number", "=", "T8")}, null).get(0);
        assertEquals("2", empty.getString("taskstatus"));
        assertTrue(basics(empty.getLong("id")).isEmpty());
    }

    @Test
    void savingANewTaskWithoutAPeriodNamesTheEmptyPeriod() {
        has(run("open itc_taxtask list", "op new", "set createorg 100", "click addnewtaxunit", "return [53]",
            "click addnewtaxcategory", "return [91]", "op save"), "error: 请填写必录项：个税期间。");
    }

    @Test
    void changingTheUnitsOfAnInitialisedTaskConfirmsItsPeopleAgain() {
        // Adding unit 53 to task 1004 adds file 23 after the existing rows, giving three rows by
        // id and a count of 2 on the first unit entry.
        run("open itc_taxtask list", "select 1004", "op modify", "click addnewtaxunit", "return [53]", "op save");
        List<DynamicObject> basics = basics(1004);
        assertEquals(3, basics.size());
        assertEquals(24L, basics.get(1).getLong("taxfile.id"));
        assertEquals(23L, basics.get(2).getLong("taxfile.id"));
        assertEquals("2", field("itc_taxtask", 1004, "taskstatus"));
        assertEquals(2, Store.get().find("itc_taxtask", 1004).getDynamicObjectCollection("taxtaskunitentry").get(0)
            .getInt("taxfilenum"));
        // a unit taken off the task leaves its people abandoned
        run("open itc_taxtask list", "select 1004", "op modify", "click addnewtaxunit", "return [53]",
            "select taxtaskunitentry 0", "click deletetaxunit", "op save");
        assertEquals(Arrays.asList("E", "E", "C"), Arrays.asList(basics(1004).stream().map(b -> b.getString("status")).toArray()));
    }

    @Test
    void editModeLocksByTaskStateAndReleasesTheLockOnClose() {
        // Task 1005 in edit mode disables the split rule of row 0, hides unit deletion and
        // disables the period. Task 1001 opens for editing twice, so closing the first edit
        // released its lock.
        List<String> out = run("open itc_taxtask list", "select 1005", "op modify", "select taxtaskcatgentry 0",
            "close", "select 1001", "op modify", "close", "op modify");
        has(out, "enable splitalgo[0] = false", "visible deletetaxunit = false", "enable taxperiod = false");
        assertEquals(2, out.stream().filter("open itc_taxtask edit pk=1001"::equals).count());
        // Opening with addTaxCategoryIds and saving returns "finish" and closes the form, and task
        // 1004 then has two category entries.
        List<String> add = run("open itc_taxtask status=edit pk=1004 param.addTaxCategoryIds=[3000000093]", "op save");
        has(add, "return \"finish\"", "close itc_taxtask");
        assertEquals(2, Store.get().find("itc_taxtask", 1004).getDynamicObjectCollection("taxtaskcatgentry").size());
    }

    @Test
    void saveChecksReportEveryFault() {
        // The first save of 1004 has three faults at once: a period spanning months, a declare
        // start before the tax start, and no unit.
        List<String> out = run("open itc_taxtask status=edit pk=1004", "set taxperiod 84", "set declarestartdate \"2024-03-20\"",
            "select taxtaskunitentry 0", "click deletetaxunit", "op save", "close",
            "open itc_taxtask status=edit pk=1003", "op save", "close", "open itc_taxtask status=edit pk=1005", "op save");
        has(out, "tip: 个税期间的期间起止日期不在同一月份，无法保存。", "tip: 申报开始日期须晚于个税开始日期。",
            "tip: 需至少选择一条纳税单位。", "tip: 当前个税任务正在初始化，请稍后再打开。",
            "tip: 港币已经有个税记录源数据存在，不能关闭\"个税源数据有外币\"开关");
        // One cancel per save, so the three faults of 1004's save are reported together by a
        // single cancelled save.
        assertEquals(3, out.stream().filter("cancel save"::equals).count());
    }

    @Test
    void categoriesWithSourceDataStay() {
        // Delete with no row selected gives a tip. With entry 0 selected, the category is kept
        // because it has source data, and the result counts 0 successes and 1 failure.
        List<String> out = run("open itc_taxtask status=edit pk=1005", "click deletetaxcategory",
            "select taxtaskcatgentry 0", "click deletetaxcategory");
        has(out, "tip: 需至少选择一条个税种类。",
            "open sitbp_operationresult addnew caption=删除 params={\"messages\":[\"工资薪金个税种类下存在个税源数据，无法删除。\"],\"title\":\"操作完成，共1条记录，成功0条，失败1条。\"}");
    }
}
