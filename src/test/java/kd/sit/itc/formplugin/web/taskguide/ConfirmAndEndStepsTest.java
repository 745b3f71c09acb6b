/*
 * Exercises the confirm and end steps of the tax task guide by opening the guide on task 1001,
 * switching tab, and scripting clicks and dialog answers through a Host. given loads i9-guide.json
 * into a fresh Host and applies field edits before anything opens, so each scenario starts from
 * that data set. run then opens the guide and selects the step tab before the test's own commands.
 * Assertions read both the output lines, through Jobs.has, and the saved itc_taxdata and
 * itc_taxtask rows in Store.
 */
package kd.sit.itc.formplugin.web.taskguide;

import static kd.sit.itc.formplugin.web.Jobs.has;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The guide's confirm (step 70) and end (step 80) lists and the difference report, run as a user runs them. */
class ConfirmAndEndStepsTest {
    /**
     * Replaced on each given call, so a test that calls given twice carries on with a new Host and
     * a new output.
     */
    private Host host;

    /** Loads the task (non-local, both units declared; 101 and 103 declared, 102 only locked), then the changes. */
    private void given(Object... changes) {
        host = new Host();
        assertTrue(host.run("data src/test/resources/data/i9-guide.json"));
        // changes is read in groups of four (entity, id, field, value), and its length must be a
        // multiple of four. For example, ("itc_taxdata", 101L, "bizstatus", "70") fetches row 101,
        // sets the field and saves it before the next group.
        for (int i = 0; i < changes.length; i += 4) {
            DynamicObject row = Store.get().find((String) changes[i], changes[i + 1]);
            row.set((String) changes[i + 2], changes[i + 3]);
            Store.get().save(row);
        }
    }

    private List<String> run(String step, String... lines) {
        // Each call reopens the guide and reselects the tab, and the returned list still holds
        // earlier output from the same host. The tab key is the step code with tabpageap appended,
        // as in step70tabpageap.
        host.runAll("open itc_taxtaskguide param.taxTaskId=1001", "tab " + step + "tabpageap");
        host.runAll(lines);
        return host.output();
    }


    private static String field(String entity, long id, String field) {
        return Store.get().find(entity, id).getString(field);
    }

    /**
     * Finds the unit entry of task 1001 whose taxunit id matches and returns its declare status,
     * or null when no entry matches.
     */
    private static String declareStatus(long taxUnitId) {
        for (DynamicObject unit : Store.get().find("itc_taxtask", 1001L).getDynamicObjectCollection("taxtaskunitentry")) {
            if (unit.getLong("taxunit.id") == taxUnitId) {
                return unit.getString("declarestatus");
            }
        }
        return null;
    }

    @Test
    void confirmMarksTheDeclaredDataAndSummarisesTheRest() {
        given();
        // With no changes, three rows are confirmed together. Row 102 fails because it is not
        // marked declared, so it keeps 40 while 101 and 103 move to 70.
        List<String> out = run("step70", "click btn_taxconfirm", "answer ok");
        has(out, "log bos_list: 确认: 确认操作完成，共3条，成功2条，失败1条",
            "open sitbp_operationresult addnew caption=确认 params={\"messages\":[\"F002 李四：个税数据未标记申报，不允许确认。\"],"
                + "\"title\":\"确认操作完成，共3条，成功2条，失败1条\"}");
        assertEquals("70", field("itc_taxdata", 101, "bizstatus"));
        assertEquals("40", field("itc_taxdata", 102, "bizstatus"));
        assertEquals("70", field("itc_taxdata", 103, "bizstatus"));
    }

    @Test
    void selectedRowsAreConfirmedOnlyOnceAndALocalTaskNeedsThemLocked() {
        // Row 101 starts at 70, row 102 at 30, and the task type is 2, so both selected rows fail.
        // Row 103 is not selected and keeps 60.
        given("itc_taxdata", 101L, "bizstatus", "70", "itc_taxtask", 1001L, "taxtasktype", "2",
            "itc_taxdata", 102L, "bizstatus", "30");
        List<String> out = run("step70", "select 101 102", "click btn_taxconfirm", "answer ok");
        has(out, "open sitbp_operationresult addnew caption=确认 params={\"messages\":[\"F001 张三：个税数据已确认。\","
            + "\"F002 李四：个税数据未锁定，不允许确认。\"],\"title\":\"确认操作完成，共2条，成功0条，失败2条\"}");
        assertEquals("60", field("itc_taxdata", 103, "bizstatus"));
    }

    @Test
    void rollbackDeclareOfTheChosenUnitUnmarksItsData() {
        given();
        // The picker lists both units and returns unit 11. Only that unit's data and declare
        // status are rolled back, while unit 12 and row 103 keep their loaded values.
        List<String> out = run("step70", "click btn_rollbackdeclare", "return 11");
        has(out, "open itc_selecttaxunit addnew params={\"description\":\"请选择要撤销标记申报的纳税单位\","
            + "\"taxUnitMap\":\"{12:\\\"乙公司\\\",11:\\\"甲公司\\\"}\"}", "success: 撤销标记申报操作完成，成功1条。");
        assertEquals("40", field("itc_taxdata", 101, "bizstatus"));
        assertEquals(null, field("itc_taxdata", 101, "reportoprecord"));
        assertEquals("0", declareStatus(11));
        assertEquals("1", declareStatus(12));
        assertEquals("60", field("itc_taxdata", 103, "bizstatus"));
    }

    @Test
    void rollbackDeclareRefusesAUnitWithConfirmedDataOrNoDeclaredData() {
        given("itc_taxdata", 101L, "bizstatus", "70");
        // Unit 11 holds a row at 70, so its rollback is refused. Unit 12 is then accepted, which
        // sets its status to 0 and returns row 103 to 40.
        List<String> out = run("step70", "click btn_rollbackdeclare", "return 11", "click btn_rollbackdeclare",
            "return 12");
        has(out, "error: 当前纳税单位中存在已确认的个税数据，不允许撤销标记申报。");
        assertEquals("1", declareStatus(11));
        assertEquals("0", declareStatus(12));
        assertEquals("40", field("itc_taxdata", 103, "bizstatus"));

        // A fresh given clears row 101's report record, so the step80 list has no declared row for
        // unit 11.
        given("itc_taxdata", 101L, "reportoprecord", null);
        out = run("step80", "click btn_rollbackdeclare", "return 11");
        has(out, "error: 所选纳税单位在当前列表中无记录。");
    }

    @Test
    void aSingleDeclaredUnitIsRolledBackOnTheConfirm() {
        given();
        DynamicObject task = Store.get().find("itc_taxtask", 1001L);
        // With the first unit entry set to 0, only one unit remains declared, so the rollback asks
        // a confirm question instead of opening the unit picker.
        task.getDynamicObjectCollection("taxtaskunitentry").get(0).set("declarestatus", "0");
        Store.get().save(task);
        List<String> out = run("step80", "click btn_rollbackdeclare", "answer yes");
        has(out, "confirm[confirm:rollbackdeclare]: 确认执行撤销标记申报操作吗？", "success: 撤销标记申报操作完成，成功1条。");
        assertEquals("40", field("itc_taxdata", 103, "bizstatus"));
        assertEquals("0", declareStatus(12));
        assertEquals("0", field("itc_taxtask", 1001, "endstatus"));
    }

    @Test
    void theDifferenceReportShowsTaxCalculatedAndDifferenceAndExports() throws Exception {
        given();
        // Exporting twice must write two log rows with different file paths. The first log's file
        // is then opened to check the difference header at column 5 and its value 10, which
        // matches rp_42_d in the listed row (100 minus 90).
        List<String> out = run("step70", "click btn_viewdifreport", "show", "click btn_exportdiffreport",
            "click btn_exportdiffreport", "click btn_showdrexportresult", "show");
        has(out, "open itc_taxdatadiffreport list caption=个税差值  params={\"defTab\":\"gp31\",\"hasLock\":true,"
                + "\"stepCode\":\"step70\",\"taxTaskId\":1001}",
            "columns [customseq, taxfile.number, taxfile.person.name, taxcategory.name, incomeitem, rp_42_t, rp_42_c, "
                + "rp_42_d, rp_43_t, rp_43_c, rp_43_d]",
            "row 101: {customseq=1, taxfile.number=F001, taxfile.person.name=张三, taxcategory.name=正常工资薪金, "
                + "incomeitem=收入额, rp_42_t=100, rp_42_c=90, rp_42_d=10, rp_43_t=50, rp_43_c=50, rp_43_d=0}",
            "list bos_exportlog rows=2");
        DynamicObject log = Store.get().rows("bos_exportlog").get(0);
        assertNotEquals(log.getString("url"), Store.get().rows("bos_exportlog").get(1).getString("url"));
        assertEquals("itc_taxdatadiffreport1001", log.getString("bizobject"));
        assertEquals("1", log.getString("status"));
        try (Workbook book = new XSSFWorkbook(new FileInputStream(log.getString("url")))) {
            Row header = book.getSheetAt(0).getRow(0);
            Row row = book.getSheetAt(0).getRow(1);
            assertEquals("应纳税额-差值", header.getCell(5).getStringCellValue());
            assertEquals("F001", row.getCell(0).getStringCellValue());
            assertEquals(10, row.getCell(5).getNumericCellValue(), 0);
        }
    }

    @Test
    void aTaskWithoutDifferencesHasNoReport() {
        // Setting hasdifference to 0 on row 101 is enough here for the report to be refused.
        given("itc_taxdata", 101L, "hasdifference", "0");
        has(run("step70", "click btn_viewdifreport"), "error: 当前个税任务没有差值。");
    }

    @Test
    void endingAConfirmedTaskEndsItsDataAndRollingBackUnendsBoth() {
        given("itc_taxdata", 101L, "bizstatus", "70", "itc_taxdata", 102L, "bizstatus", "70",
            "itc_taxdata", 103L, "bizstatus", "70");
        // The countdown dialog returns true to finish ending the task. The rollback then asks
        // twice, and answering yes both times restores endstatus 0 and returns row 102 from 80 to
        // 70.
        List<String> out = run("step80", "click btn_end", "return true");
        has(out, "open sitbp_countdown addnew caption=结束个税任务", "success: 个税任务已结束。");
        assertEquals("1", field("itc_taxtask", 1001, "endstatus"));
        assertEquals("80", field("itc_taxdata", 102, "bizstatus"));
        out = run("step80", "click btn_rollbackend", "answer yes", "answer yes");
        has(out, "confirm[confirm:end]: 个税任务撤销结束成功。是否对个税任务中的所有个税记录，结束状态标记为未结束？",
            "success: 个税记录标记成功。");
        assertEquals("0", field("itc_taxtask", 1001, "endstatus"));
        assertEquals("70", field("itc_taxdata", 102, "bizstatus"));
    }

    @Test
    void rollbackEndNeedsAnEndedTaskAndNoKeepsTheDataEnded() {
        given();
        has(run("step80", "click btn_rollbackend", "answer yes"), "error: 个税任务未结束，不允许撤销结束。");
        // Answering no to the second question undoes the task's end but leaves row 101 at 80.
        given("itc_taxtask", 1001L, "endstatus", "1", "itc_taxdata", 101L, "bizstatus", "80");
        run("step80", "click btn_rollbackend", "answer yes", "answer no");
        assertEquals("0", field("itc_taxtask", 1001, "endstatus"));
        assertEquals("80", field("itc_taxdata", 101, "bizstatus"));
    }

    @Test
    void aLocalTaskRollsBackItsConfirmToLocked() {
        // A task of type 2 hides the declare rollback and takes row 101 from 70 back to 40. The
        // later given calls show the button hidden for the default task type, and a tip for a type
        // 2 task when no row is at 70.
        given("itc_taxtask", 1001L, "taxtasktype", "2", "itc_taxdata", 101L, "bizstatus", "70");
        List<String> out = run("step80", "click btn_rollbacktaxconfirm", "answer yes");
        has(out, "visible btn_rollbackdeclare = false", "success: 撤销确认操作完成，成功1条。");
        assertEquals("40", field("itc_taxdata", 101, "bizstatus"));
        assertEquals("60", field("itc_taxdata", 103, "bizstatus"));
        given();
        has(run("step80"), "visible btn_rollbacktaxconfirm = false");
        given("itc_taxtask", 1001L, "taxtasktype", "2");
        has(run("step80", "click btn_rollbacktaxconfirm", "answer yes"), "tip: 当前没有已确认的个税数据。");
    }

    @Test
    void unconfirmedDataStopTheEndAndViewMoreListsThem() {
        given("itc_taxdata", 103L, "bizstatus", "70");
        // With only row 103 confirmed, two rows are unconfirmed, so the end is refused. The
        // following return false on the result dialog leads to the itc_taxdata list opening with
        // those two rows.
        List<String> out = run("step80", "click btn_end", "return true", "return false", "show");
        has(out, "open sitbp_operationresult addnew caption=结束 params={\"messages\":[\"F001 张三：未确认\",\"F002 李四：未确认\"],"
            + "\"title\":\"存在2条未确认的个税数据，不允许结束个税任务。\"}",
            "open itc_taxdata list params={\"taxTaskId\":1001}", "list itc_taxdata rows=2");
        assertEquals("0", field("itc_taxtask", 1001, "endstatus"));
    }

    @Test
    void theEndListStillShowsItsRowsWhenTheTaskIsDeletedMeanwhile() {
        given();
        run("step80");
        // The task is deleted after the list has opened, and filtering on unit 11 must still show
        // that unit's rows.
        Store.get().delete("itc_taxtask", 1001L);
        host.runAll("filter taxunit.id [11]", "show");
        List<String> out = host.output();
        has(out, "list itc_taxdatastep3 rows=2");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 101:")));
    }
}
