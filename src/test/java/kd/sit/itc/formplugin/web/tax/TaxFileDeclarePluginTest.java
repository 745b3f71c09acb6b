/*
 * Checks the person declaration table on step 10 of the tax task guide: export by template, with
 * or without marking persons as declared, unmarking, and updating persons. Each test builds its
 * script with step10 and runs it through TaxTaskGuideTest.run. Returning an id from the template
 * form (501, 502, 503 or 999) chooses the export template. Results are read from the output lines,
 * from the workbook or zip named by the "download " line (read with sheet), and from
 * itc_taxdatabasic and itc_persondeclarerecord rows in Store.
 */
package kd.sit.itc.formplugin.web.tax;

import static kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10ListTest.sheet;
import static kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10ListTest.step10;
import static kd.sit.itc.formplugin.web.taskguide.TaxTaskGuideTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

/** The person declaration table of step 10: exported by template (and marked), unmarked, updated. */
class TaxFileDeclarePluginTest {

    /**
     * Reads one field of an itc_taxdatabasic row by id, as a string.
     */
    private static String basic(long id, String field) {
        return Store.get().find("itc_taxdatabasic", id).getString(field);
    }

    /**
     * The prefix "download " is 9 characters long, so substring(9) leaves just the file path. get
     * throws if no download line was output.
     */
    private static String download(List<String> out) {
        return out.stream().filter(l -> l.startsWith("download ")).findFirst().get().substring(9);
    }

    @Test
    void exportAndMarkWritesTheTemplatesColumnsAndMarksTheChosenPerson() throws Exception {
        // Person 101 is selected, export-and-mark is confirmed with yes and template 501 is
        // chosen. The export log list is then opened from the declaration list, and show prints
        // its row as the last output line.
        List<String> out = run(step10("select 101", "op exportdeclareandmark", "answer yes", "return 501",
                "focus itc_persondeclare", "op exportdetails_declare", "show"));
        assertTrue(out.contains("confirm[event_export_declare]: 导出人员报送表的同时，会将人员报送状态标记为“已报送”，"
                + "报送月份更新为当前个税任务所在月份，请确认是否继续？"));
        assertTrue(out.contains("open sitbs_usetaxtemplate addnew params={\"msg\":\"将按最新个税人员数据导出。\",\"scene\":\"1\"}"));
        assertTrue(out.contains("success: 导出报送表并标记操作完成，成功1条。"));
        String file = download(out);
        assertTrue(file.endsWith("北京单位.xlsx"));
        // The header row comes from template 501's columns, and only the selected person 101 is
        // exported.
        assertEquals("[[证件号码, 姓名, 变动类型, 任职受雇日期], [TF001, 张三, 新增, 2020-03-01]]", sheet(file).toString());
        // Only the selected person is marked "1"; person 102 keeps "0".
        assertEquals("1", basic(101, "declarestatus"));
        assertEquals("0", basic(102, "declarestatus"));
        // The record is found by its link to person 101. Its month, 2024-01-01, is the first day
        // of the task's period 202401.
        DynamicObject record = Query.load("itc_persondeclarerecord", new QFilter[] {new QFilter("taxdatabasicid.id", "=", 101L)}, null).get(0);
        assertEquals("[5001, 1, 1, 0, 2024-01-01]", "[" + record.getLong("taxfile.id") + ", " + record.getString("changetype") + ", "
                + record.getString("declarestatus") + ", " + record.getString("declareway") + ", "
                + new java.text.SimpleDateFormat("yyyy-MM-dd").format(record.getDate("declaremonth")) + "]");
        assertTrue(out.contains("open bos_exportlog list caption=人员报送表导出结果"));
        String log = out.get(out.size() - 1);
        assertTrue(log.contains("bizobject=人员报送表") && log.contains("status=1") && log.contains("count=1"), log);
    }

    @Test
    void exportingAllUpdatesThePersonsFirstAndZipsOneWorkbookPerTaxUnit() throws Exception {
        List<String> out = run(step10("op exportdeclare", "return 501"));
        // The person update's progress form closes before the export's progress form opens, so the
        // update runs first.
        assertTrue(out.indexOf("close sitbp_process") < out.indexOf("open sitbp_process addnew caption=导出进度 params="
                + "{\"callback\":\"downloadClose\",\"labelVal\":{\"title\":\"正在导出人员报送表，完成后将自动下载\"}}"));
        assertTrue(out.contains("success: 仅导出报送表操作完成，成功2条。"));
        List<String> entries = new ArrayList<>();
        // With no selection, both tax units are exported, one workbook each, named after the unit.
        // Entries are sorted so the check does not depend on zip order.
        try (ZipFile zip = new ZipFile(download(out))) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        entries.sort(null);
        assertEquals("[上海单位.xlsx, 北京单位.xlsx]", entries.toString());
        // Export without marking leaves person 101 at "0".
        assertEquals("0", basic(101, "declarestatus"), "exporting only leaves the marks");
    }

    @Test
    void anExportWithNothingLeftRefreshesAfterTheUpdateInsteadOfRerunningTheLastExport() {
        // The second export, run on the unchanged tab filtered to unit 12, finds nothing to
        // export.
        List<String> out = run(step10("op exportdeclare", "return 501", "focus itc_persondeclare", "tab unchangedtab",
                "filter taxunit.id [12]", "op exportdeclare", "return 501"));
        // The subList starts at the "data updated, nothing to export" tip, so only output from
        // that point on is checked.
        List<String> last = out.subList(out.indexOf("tip: 数据有更新，暂无数据可以导出。"), out.size());
        assertEquals("success: 更新个税人员操作完成，成功3条。", last.get(last.size() - 1));
        // After that tip, only the update's success follows, with no export progress form, so the
        // earlier export is not run again.
        assertTrue(last.stream().noneMatch(l -> l.contains("导出进度")), String.join("\n", last));
    }

    @Test
    void aTemplateWithoutFieldsOrADeletedOneEndsTheExportWithItsError() {
        // Template 502 has no export fields and template 999 does not exist; each ends its export
        // with an error and nothing is downloaded.
        List<String> out = run(step10("select 101", "op exportdeclare", "return 502", "focus itc_persondeclare",
                "op exportdeclare", "return 999"));
        assertTrue(out.contains("error: 模板“空模板”没有需要导出的字段，请修改模板再试。"));
        assertTrue(out.contains("error: 导出模板已被删除：999"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("download ")));
    }

    @Test
    void aPageThatFailsToLoadFailsTheExportInsteadOfLeavingItsRowsOut() {
        // Template 503 names a field that itc_taxdatabasic lacks, so loading the page fails. The
        // whole export reports that error, with no success line and no download.
        List<String> out = run(step10("select 101", "op exportdeclare", "return 503"));
        assertTrue(out.contains("error: 实体itc_taxdatabasic不存在属性nosuchfield"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("success: ") || l.startsWith("download ")));
    }

    @Test
    void unmarkingClearsTheChangedPersonsMarkAndThisMonthsRecordButRefusesTheUnchanged() {
        // Persons 102 and 103 are unmarked together: one is refused because its record is not from
        // this period, and the other is cleared.
        List<String> out = run(step10("tab alltab", "select 102 103", "op unmarkdeclarestatus", "answer yes"));
        assertTrue(out.contains("confirm[event_unmark_declarestatus]: 撤销标记报送，本期变动记录的报送月份将清空，"
                + "非本期变动的记录不允许在本期撤销标记报送。确认继续？"));
        assertTrue(out.contains("error: TF002：非本期变动的记录不允许在本期撤销标记报送。"));
        assertEquals("0", basic(103, "declarestatus"));
        // Record 41 has both its declare month and its status cleared by the unmark.
        DynamicObject record = Store.get().find("itc_persondeclarerecord", 41L);
        assertNull(record.getDate("declaremonth"));
        assertEquals("0", record.getString("declarestatus"));
        // Unmarking only person 103 ends with the success message as the last line.
        out = run(step10("select 103", "op unmarkdeclarestatus", "answer yes"));
        assertEquals("success: 撤销标记报送成功。", out.get(out.size() - 1));
    }

    @Test
    void updatingThePersonsReportsHowManyWereUpdated() {
        // The update counts the same 3 persons as the update that runs before an export.
        List<String> out = run(step10("op updatepersonfile"));
        assertEquals("success: 更新个税人员操作完成，成功3条。", out.get(out.size() - 1));
    }
}
