/*
 * Tests step 60 of the tax task guide: marking data declared, importing bureau results from Excel,
 * and rolling back import, feedback and lock, all through a Host driven by text commands. open
 * loads i8-step60.json, lets a test change rows, and only then opens itc_taxdatastep2 for task
 * 1001 with the step code and lock flag. The row, set and item helpers read and write rows through
 * Store. xlsx builds workbooks in a temporary directory shared by the class, and okFile's rows
 * give one importable person, one invalid number and one person without a record.
 */
package kd.sit.itc.formplugin.web.taskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.list.ListGridView;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import standin.Host;
import standin.Store;

/** Step 60 of the tax task guide (itc_taxdatastep2): declare, import bureau results, feed back to payroll. */
class Step60ListTest {
    /**
     * Passes the parameters the guide would pass. 1001L and the quoted step code are written as
     * typed values in the command.
     */
    private static final String OPEN =
        "open itc_taxdatastep2 list param.taxTaskId=1001L param.hasLock=true param.stepCode=\"step60\"";

    /**
     * Static so the static helpers can write into it. All tests in the class share one directory,
     * so a file name such as ok.xlsx is rewritten on each call.
     */
    @TempDir
    static Path dir;

    /**
     * tweak runs after the data loads but before the list opens, so the list and its handlers see
     * the changed rows. Passing null skips it.
     */
    private static Host open(Runnable tweak) {
        Host host = new Host();
        assertTrue(host.run("data src/test/resources/data/i8-step60.json"));
        if (tweak != null) {
            tweak.run();
        }
        assertTrue(host.run(OPEN));
        return host;
    }

    private static DynamicObject row(String entity, long id) {
        return Store.get().find(entity, id);
    }

    /**
     * Saves at once, so changes made inside a tweak are stored before open shows the list.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject row = row(entity, id);
        row.set(field, value);
        Store.get().save(row);
    }

    /**
     * Scans the entries of one tax data row for the given tax item id and returns that entry's
     * field as BigDecimal. It returns null when no entry has that item.
     */
    private static BigDecimal item(long taxDataId, long itemId, String field) {
        for (DynamicObject entry : row("itc_taxdata", taxDataId).getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("taxitem.id") == itemId) {
                return (BigDecimal) entry.get(field);
            }
        }
        return null;
    }

    /** A workbook of rows, cells split by "|". */
    private static String xlsx(String name, String... rows) throws IOException {
        Path file = dir.resolve(name);
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = wb.createSheet();
            for (int i = 0; i < rows.length; i++) {
                // The -1 limit keeps trailing empty cells, so "F002|李四|abc|" splits into four
                // cells. Empty cells are then skipped and never created in the sheet.
                String[] cells = rows[i].split("\\|", -1);
                Row row = sheet.createRow(i);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
        }
        return file.toString();
    }

    private static String okFile() throws IOException {
        // The star marks the two required columns. The expected outcome is one success (F001), an
        // invalid number on F002 and no tax record for F009.
        return xlsx("ok.xlsx", "*证件号码|姓名|*应纳税额|已扣缴税额", "F001|张三|320|300", "F002|李四|abc|", "F009|某人|10|0");
    }

    @Test
    void theStepListGivesItsGridViewForTheKey() {
        assertTrue(open(null).view().getControl("gridview") instanceof ListGridView);
    }

    @Test
    void declareMarksTheChosenUnitsLockedDataAndTheUnitDeclared() {
        Host host = open(null);
        // The picker returns unit 11, the confirm is accepted, and true continues past the warning
        // that lists F002.
        host.runAll("click btn_declare", "return \"11\"", "answer ok", "return true");
        List<String> out = host.output();
        assertTrue(out.contains("confirm[confirm:declare]: 确认执行标记申报操作吗？"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open sitbp_operationconfirm") && l.contains("F002 李四：人员未报送。")));
        assertTrue(out.contains("success: 标记申报操作完成，成功2条。"));
        assertEquals("60", row("itc_taxdata", 101).getString("bizstatus"));
        assertEquals("declare", row("itc_taxdata", 102).getString("reportoprecord.optype"));
        assertEquals("40", row("itc_taxdata", 103).getString("bizstatus"));
        assertEquals("1", row("itc_taxtask", 1001).getDynamicObjectCollection("taxtaskunitentry").get(0).getString("declarestatus"));
    }

    @Test
    void aSingleUnitIsConfirmedWithoutThePickerAndDeclaredPersonsAskNothing() {
        // Marking basic row 82 and the second unit as declared leaves one unit to declare and no
        // unreported person, so the declare goes straight to a single confirm.
        Runnable oneUnit = () -> {
            set("itc_taxdatabasic", 82, "declarestatus", "1");
            DynamicObject task = row("itc_taxtask", 1001);
            task.getDynamicObjectCollection("taxtaskunitentry").get(1).set("declarestatus", "1");
            Store.get().save(task);
        };
        Host host = open(oneUnit);
        host.runAll("click btn_declare", "answer ok");
        List<String> out = host.output();
        assertFalse(out.stream().anyMatch(l -> l.startsWith("open itc_selecttaxunit") || l.startsWith("open sitbp_operationconfirm")));
        assertEquals(1, out.stream().filter(l -> l.startsWith("confirm[")).count(), "one confirm, as after the picker");
        assertTrue(out.contains("success: 标记申报操作完成，成功2条。"));
        // a local task also asks for people whose data preparation is not complete
        host = open(() -> {
            oneUnit.run();
            set("itc_taxtask", 1001, "taxtasktype", "2");
            set("itc_taxdatabasic", 81, "preparestatus", "1");
            set("itc_taxdata", 101, "importoprecord", 93L);
            set("itc_taxdata", 102, "importoprecord", 93L);
        });
        // Here the task is type 2, basic row 81 has preparestatus 1, and rows 101 and 102 carry
        // import records, so the last output line is a continuable warning naming F002.
        host.runAll("click btn_declare", "answer ok");
        assertTrue(host.output().get(host.output().size() - 1).startsWith("open sitbp_operationconfirm addnew caption=标记申报 "
            + "params={\"canContinue\":true,\"messages\":[\"F002 李四：算税数据未准备完成。\"],"
            + "\"title\":\"检测到部分人员未报送或算税数据未准备完成，将导致业务不完整，确认继续标记申报吗？\"}"));
    }

    @Test
    void declareTipsWhenNothingIsLockedOrALocalTaskHasNoBureauData() {
        // With all three rows set to 30, nothing is locked, so declaring only gives a tip.
        Host host = open(() -> {
            for (long id : new long[] {101, 102, 103}) {
                set("itc_taxdata", id, "bizstatus", "30");
            }
        });
        host.run("click btn_declare");
        assertTrue(host.output().contains("tip: 当前没有可操作的数据"));
        // A type 2 task whose row 103 has no import record hides feedback and refuses to declare
        // without bureau data.
        host = open(() -> {
            set("itc_taxtask", 1001, "taxtasktype", "2");
            set("itc_taxdata", 103, "importoprecord", null);
        });
        host.run("click btn_declare");
        assertTrue(host.output().contains("visible btn_feedback = false"));
        assertTrue(host.output().contains("tip: 未导入税局数据不可标记申报。"));
    }

    @Test
    void importWritesTheBureauValuesAndOffersTheFailedRows() throws IOException {
        Host host = new Host();
        // Opens the import through the guide tab this time. Unit 11 is chosen after the upload and
        // before OK.
        host.runAll("data src/test/resources/data/i8-step60.json", "open itc_taxtaskguide param.taxTaskId=1001L",
            "tab step60tabpageap", "click btn_importtaxresult", "upload btnuploadexcel " + okFile(), "set taxunit 11", "click btnok");
        List<String> out = host.output();
        assertTrue(out.contains("caption successcount = 1"));
        assertTrue(out.contains("caption failcount = 2"));
        assertTrue(out.contains("caption title = 导入完成"));
        // A diffvalue of 20 is stored beside the imported 320, and row 101 gets hasdifference 1.
        // F002's withheld-tax cell was empty, so item 43 on row 102 stays null.
        assertEquals(0, new BigDecimal("320").compareTo(item(101, 42, "itemvalue")));
        assertEquals(0, new BigDecimal("20").compareTo(item(101, 42, "diffvalue")));
        assertEquals(0, new BigDecimal("300").compareTo(item(101, 43, "itemvalue")));
        assertEquals("1", row("itc_taxdata", 101).getString("hasdifference"));
        assertEquals("importtaxresult", row("itc_taxrawdata", 201).getString("importoprecord.optype"));
        assertNull(item(102, 43, "itemvalue"));

        // A second OK on the result dialog downloads the failed rows. The file path is cut from
        // the download line by dropping 9 leading and 4 trailing characters.
        host.run("click btnok");
        out = host.output();
        String download = out.stream().filter(l -> l.startsWith("download ")).findFirst().get();
        List<String> errors = new ArrayList<>();
        try (InputStream in = new FileInputStream(download.substring(9, download.length() - 4));
             Workbook wb = WorkbookFactory.create(in)) {
            for (Row r : wb.getSheetAt(0)) {
                errors.add(r.getCell(0).getStringCellValue() + " " + r.getCell(4).getStringCellValue());
            }
        }
        assertEquals("[证件号码 错误信息, F002 “应纳税额”的值“abc”不是有效的数字。, F009 未找到对应的个税记录。]", errors.toString());
        assertTrue(out.get(out.size() - 3).startsWith("open itc_selectimporttpl"));
        // require on the calculateguide mutex of task 1001 fails while the import dialog is open
        // and succeeds once it has been closed.
        assertFalse(MutexServiceHelper.require("itc_taxtask", "1001", "calculateguide").isSuccess());
        host.runAll("close", "focus itc_importtaxresult", "close");
        assertTrue(host.output().contains("close itc_importtaxresult"));
        assertTrue(MutexServiceHelper.require("itc_taxtask", "1001", "calculateguide").isSuccess());
    }

    @Test
    void theTemplateDialogChecksTheFileAndTheUnit() throws IOException {
        // With item 43 disabled, the valid file fails on its withheld-tax column. Re-enabling the
        // item lets the next upload pass.
        Host host = open(() -> set("sitbs_taxitem", 43, "enable", "0"));
        // In order: pick a unit, click OK with no file, upload a file with wrong headers, upload
        // one with headers but no rows, then upload the valid file.
        host.runAll("click btn_importtaxresult", "f7 taxunit", "click btnok",
            "upload btnuploadexcel " + xlsx("bad.xlsx", "证件|姓名", "F001|张三"),
            "upload btnuploadexcel " + xlsx("empty.xlsx", "*证件号码|姓名|*应纳税额|已扣缴税额"),
            "upload btnuploadexcel " + okFile());
        set("sitbs_taxitem", 43, "enable", "1");
        // Deleting the upload sets filepath to null, and OK with no unit gives the choose-unit
        // error. The template download name ends in today's date as yyyyMMdd.
        host.runAll("upload btnuploadexcel " + okFile(), "click btndelete", "upload btnuploadexcel " + okFile(),
            "click btnok", "click btndownload", "click bntedittemplate");
        List<String> out = host.output();
        assertTrue(out.contains("f7 taxunit hbss_taxunit filters=[id in [11, 12]]"));
        assertTrue(out.contains("error: 请上传文件"));
        assertTrue(out.contains("error: 数据模板格式错误，请上传正确格式的数据模板。"));
        assertTrue(out.contains("error: 上传Excel中未包含任何有效数据，请检查文件内容是否正确后再试。"));
        assertTrue(out.contains("error: 已扣缴税额个税项目不是启用状态无法上传，如要上传需启用个税项目，如无需上传请修改导入导出方案配置模板。"));
        assertTrue(out.contains("set filepath = null"));
        assertTrue(out.contains("error: 请选择纳税单位"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("download ") && l.endsWith("/税局结果模板_" + java.time.LocalDate.now()
            .format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx")));
        assertTrue(out.contains("open sitbs_taxtemplateview edit pk=601"));
    }

    @Test
    void aTemplateItemOutsideTheTaskIsConfirmedBeforeImporting() throws IOException {
        Host host = open(() -> {
            // Adds a fifth template entry mapped to item 44, which the task lacks, so the import
            // asks before skipping that column.
            DynamicObject template = row("sitbs_taxtemplate", 601);
            template.getDynamicObjectCollection("entryentity").addNew().set("importfield", "减免税额");
            template.getDynamicObjectCollection("entryentity").get(4).set("taxitem", 44L);
            Store.get().save(template);
        });
        host.runAll("click btn_importtaxresult",
            "upload btnuploadexcel " + xlsx("more.xlsx", "*证件号码|姓名|*应纳税额|已扣缴税额|减免税额", "F001|张三|320|300|5"),
            "set taxunit 11", "click btnok", "answer yes");
        List<String> out = host.output();
        assertTrue(out.contains("confirm[TaxItemConfirm]: 导入模板中的个税项目“减免税额”不在当前个税任务中，这些列不会导入，是否继续？"));
        assertTrue(out.contains("caption successcount = 1"));
        assertNull(item(101, 44, "itemvalue"));
    }

    @Test
    void aFileThatCannotBeReadEndsTheImportWithItsError() throws IOException {
        Host host = open(null);
        String file = okFile();
        host.runAll("click btn_importtaxresult", "upload btnuploadexcel " + file, "set taxunit 11");
        // The file is overwritten after the upload but before OK, so reading it fails inside the
        // import itself.
        java.nio.file.Files.write(java.nio.file.Paths.get(file), "not a workbook".getBytes());
        host.run("click btnok");
        List<String> out = host.output();
        // Scans for the error message and expects the dialog to close two lines later. If no line
        // matches, the scan runs past the end and throws.
        int message = 0;
        while (!out.get(message).startsWith("message: 导入过程异常，请联系管理员：cannot read the Excel file")) {
            message++;
        }
        assertEquals("close itc_importtaxresult", out.get(message + 2));
    }

    @Test
    void rollbackImportRemovesTheOnlyImportedUnitsBureauValues() {
        Host host = open(null);
        // The two answers accept the confirm and then the result. Only row 103 loses its bureau
        // value, its calvalue of 30 stays, and the import records on row 103 and raw row 203 are
        // cleared.
        host.runAll("click btn_rollbackimport", "answer ok", "answer ok");
        assertTrue(host.output().contains("confirm[confirm:rollbackimport]: 确认执行撤销导入税局数据操作吗？"));
        assertTrue(host.output().contains("success: 撤销导入税局数据操作完成，成功1条。"));
        assertNull(item(103, 42, "itemvalue"));
        assertEquals(0, new BigDecimal("30").compareTo(item(103, 42, "calvalue")));
        assertNull(row("itc_taxdata", 103).get("importoprecord"));
        assertNull(row("itc_taxrawdata", 203).get("importoprecord"));
    }

    @Test
    void feedbackPushesThePersonsWhoseSourceDataIsReferredLockedAndImported() throws IOException {
        Host host = open(null);
        // Imports first so row 101 has bureau values, closes the result dialog, then feeds back
        // all rows. F002 fails because its income item was not imported.
        host.runAll("click btn_importtaxresult", "upload btnuploadexcel " + okFile(), "set taxunit 11", "click btnok",
            "close", "click btn_feedback", "answer ok");
        List<String> out = host.output();
        assertTrue(out.contains("confirm[confirm:feedback]: 将会对所有个税记录进行推送算薪操作，是否继续？"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open sitbp_operationresult") && l.contains(
            "F002（李四）：“收入额”未导入税局数据，无法推送算薪。") && l.contains("共3条，成功2条，失败1条")));
        assertEquals("feedback", row("itc_taxdata", 101).getString("feedbackoprecord.optype"));
        assertEquals("1", row("itc_taxrawdata", 203).getString("feedbackoprecord.result"));
        assertNull(row("itc_taxdata", 102).get("feedbackoprecord"));

        // Feeding back the selected row 101 again changes the confirm wording, and the row is
        // refused as already pushed.
        host.runAll("close", "select 101", "click btn_feedback", "answer ok");
        out = host.output();
        assertTrue(out.contains("confirm[confirm:feedback]: 将会对选中个税记录进行推送算薪操作，是否继续？"));
        assertTrue(out.get(out.size() - 1).contains("F001（张三）：已推送算薪，无需重复推送。"));
    }

    @Test
    void rollbackFeedbackOfAPayrollTaskSkipsPersonsInCalculationOrDeclared() {
        // All three rows and their raw rows get feedback record 94. Raw basic row 401 gets
        // srcstatus 2 and row 102 a report record, which yields one success and two failures.
        Host host = open(() -> {
            for (long id : new long[] {101, 102, 103}) {
                set("itc_taxdata", id, "feedbackoprecord", 94L);
                set("itc_taxrawdata", id + 100, "feedbackoprecord", 94L);
            }
            set("itc_taxrawdatabasic", 401, "srcstatus", "2");
            set("itc_taxdata", 102, "reportoprecord", 93L);
        });
        host.runAll("click btn_rollbackfeedback", "set rawcaltask \"501\"", "op confirm");
        String result = host.output().get(host.output().size() - 1);
        assertTrue(result.contains("共3条，成功1条，失败2条"));
        assertTrue(result.contains("个税任务关联的薪资核算任务：CAL011月工资正在计算中，请稍后再试。"));
        assertTrue(result.contains("F002（李四）正常工资薪金：已生成申报表，无法撤销推送算薪。"));
        assertNull(row("itc_taxdata", 101).get("feedbackoprecord"));
        assertNull(row("itc_taxrawdatabasic", 401).get("srcstatus"));
        assertEquals("1", row("itc_taxrawdata", 203).getString("feedbackoprecord.result"));
        // A second scenario puts srcstatus 3 on row 402, so row 102 is refused because its source
        // data is audited.
        host = open(() -> {
            set("itc_taxdata", 102, "feedbackoprecord", 94L);
            set("itc_taxrawdata", 202, "feedbackoprecord", 94L);
            set("itc_taxrawdatabasic", 402, "srcstatus", "3");
        });
        host.runAll("click btn_rollbackfeedback", "set rawcaltask \"501\"", "op confirm");
        assertTrue(host.output().get(host.output().size() - 1).contains("F002（李四）正常工资薪金：税源数据已审核，无法撤销推送算薪。"));
    }

    @Test
    void suspendingStopsTheImportBeforeTheNextRow() throws IOException {
        // The suspend key is put into the itc app cache before the import starts, so the import
        // stops before its first row. Nothing succeeds and item 42 on row 101 stays at 0.
        Host host = open(() -> AppCache.get("itc").put("IMPT_SUSPEND_itc_taxdata", "IMPT_SUSPEND_itc_taxdata"));
        host.runAll("click btn_importtaxresult", "upload btnuploadexcel " + okFile(), "set taxunit 11", "click btnok");
        List<String> out = host.output();
        assertTrue(out.contains("caption successcount = 0"));
        assertEquals(0, item(101, 42, "itemvalue").signum());
        assertTrue(out.contains("visible btnsuspend = false"));
    }

    @Test
    void rollbackLockByPersonAndByPayrollTaskUnlockTheLockedRows() {
        // Row 103 starts at 60. The first click has no selection and only gives a tip, then row
        // 101 alone is unlocked by person.
        Host host = open(() -> set("itc_taxdata", 103, "bizstatus", "60"));
        host.runAll("click btn_rollbacklockbyperson", "select 101", "click btn_rollbacklockbyperson", "answer ok");
        List<String> out = host.output();
        assertTrue(out.contains("tip: 请选择要操作的个税数据。"));
        assertTrue(out.contains("confirm[confirm:rollbacklockbyperson]: 确认对综合所得下所选记录做撤销锁定操作吗？"));
        assertTrue(out.contains("success: 按人员撤销锁定操作完成，成功1条。"));
        assertEquals("30", row("itc_taxdata", 101).getString("bizstatus"));
        assertEquals("40", row("itc_taxdata", 102).getString("bizstatus"));

        // Unlocking by payroll task 501 releases only row 102, while row 103 keeps 60. Repeating
        // the same command finds nothing locked.
        host.runAll("click btn_rollbacklockbytask", "set rawcaltask \"501\"", "op confirm");
        assertTrue(host.output().contains("success: 按计算任务撤销锁定操作完成，成功1条。"));
        assertEquals("30", row("itc_taxdata", 102).getString("bizstatus"));
        assertEquals("60", row("itc_taxdata", 103).getString("bizstatus"));
        host.runAll("click btn_rollbacklockbytask", "set rawcaltask \"501\"", "op confirm");
        assertTrue(host.output().contains("tip: 所选薪资核算任务没有已锁定的个税数据。"));
    }
}
