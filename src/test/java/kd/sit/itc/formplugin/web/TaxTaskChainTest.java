/*
 * Drives one tax task through every guide step in a single Host session and checks what was
 * stored. The test writes a bureau workbook of id numbers and tax due, and creates task E1 through
 * the list. It attaches the payroll source rows to the task directly in the Store, then runs the
 * guide from export-and-mark through end. Last, it checks the success messages, the download name,
 * the task and basic statuses, each tax data's business status, every operation record and the
 * imported values.
 */
package kd.sit.itc.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Query;
import standin.Store;

/** A new tax task run through its whole guide, from person declaration to its end, as one user would. */
class TaxTaskChainTest {

    private static List<DynamicObject> rows(String entity, long taskId) {
        // Loads an entity's rows belonging to the task in id order, so index-based checks are
        // stable.
        return Query.load(entity, new QFilter[] {new QFilter("taxtask.id", "=", taskId)}, "id asc");
    }

    @Test
    void aNewTaskGoesFromItsPeopleToItsEnd(@TempDir Path dir) throws Exception {
        String bureau = dir.resolve("bureau.xlsx").toString();
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(bureau)) {
            Sheet sheet = book.createSheet();
            // A header row plus two people: F001 owes 300 and F002 owes 90, as text cells for the
            // import step.
            String[][] cells = {{"*证件号码", "*应纳税额"}, {"F001", "300"}, {"F002", "90"}};
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(cells[i][0]);
                row.createCell(1).setCellValue(cells[i][1]);
            }
            book.write(out);
        }
        Host host = new Host();
        // Creates task E1 with tax unit 11 and tax category 1001, the same id ItcCommConstants
        // holds for normal salary income.
        assertTrue(host.runAll("data src/test/resources/data/e2e-chain.json", "open itc_taxtask list", "op new",
            "set number \"E1\"", "set taxtasktype \"1\"", "set createorg 100", "set taxperiod 51",
            "click addnewtaxunit", "return [11]", "click addnewtaxcategory", "return [1001]", "op save", "close"));
        // Finds the new task by its number E1.
        long task = Query.load("itc_taxtask", new QFilter[] {new QFilter("number", "=", "E1")}, null).get(0)
            .getLong("id");
        StringBuilder people = new StringBuilder("select");
        // Builds one select command naming every basic row of the task, reused to select all
        // people in steps 10 and 20.
        rows("itc_taxdatabasic", task).forEach(basic -> people.append(' ').append(basic.getPkValue()));
        // payroll pushes its calculated source data to the task
        for (DynamicObject src : Store.get().rows("itc_taxrawdata")) {
            // Source rows are moved to the new task directly in the store before the guide opens,
            // so the later steps find them.
            src.set("taxtask", task);
            Store.get().save(src);
        }
        // Each dialog is answered in order right after the command that opens it. The returned ids
        // and the bureau workbook uploaded for tax unit 11 feed the export, reference, report and
        // import steps.
        assertTrue(host.runAll("link number " + task,
            "tab step10tabpageap", people.toString(), "op exportdeclareandmark", "answer yes", "return 601",
            "focus itc_taxtaskguide", "tab step20tabpageap", people.toString(), "click btn_sadprepared", "answer yes",
            "focus itc_taxtaskguide", "tab step40tabpageap", "click btn_referspecialsalaryda1", "return [201,202]",
            "click btn_exportreport", "answer yes", "return 3000000602",
            "focus itc_taxtaskguide", "tab step60tabpageap", "click btn_importtaxresult",
            "upload btnuploadexcel " + bureau, "set taxunit 11", "click btnok", "close", "focus itc_taxdatastep2",
            "click btn_declare", "answer ok", "click btn_feedback", "answer ok",
            "focus itc_taxtaskguide", "tab step70tabpageap", "click btn_taxconfirm", "answer ok",
            "focus itc_taxtaskguide", "tab step80tabpageap", "click btn_end", "return true"));
        List<String> out = host.output();
        // Every operation must report success for both people, in the exact localized text the
        // host printed.
        for (String line : new String[] {"success: 保存成功", "success: 导出报送表并标记操作完成，成功2条。", "success: 操作成功。",
            "success: 引用指定税源数据操作完成，成功2条。", "success: 导出申报表并锁定操作完成，成功2条。", "caption successcount = 2",
            "success: 标记申报操作完成，成功2条。", "success: 推送算薪操作完成，成功2条。", "success: 确认操作完成，成功2条。",
            "success: 个税任务已结束。"}) {
            assertTrue(out.contains(line), () -> "missing: " + line + " in\n" + String.join("\n", out));
        }
        // The report file name is the template name, an underscore and the task number, as
        // TaxReportExportTask builds it.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("download ") && l.endsWith("/申报表_E1.xlsx")));
        DynamicObject taxTask = Store.get().find("itc_taxtask", task);
        // Joins end status, task status and the first unit's declare status into one string, so
        // one assert covers all three.
        assertEquals("1|3|1", taxTask.getString("endstatus") + "|" + taxTask.getString("taskstatus") + "|"
            + taxTask.getDynamicObjectCollection("taxtaskunitentry").get(0).getString("declarestatus"));
        for (DynamicObject basic : rows("itc_taxdatabasic", task)) {
            assertEquals("1|1|1", basic.getString("changetype") + "|" + basic.getString("declarestatus") + "|"
                + basic.getString("preparestatus"));
        }
        List<DynamicObject> taxDatas = rows("itc_taxdata", task);
        assertEquals(2, taxDatas.size());
        for (DynamicObject row : taxDatas) {
            // Every tax data must end in business status 80.
            assertEquals("80", row.getString("bizstatus"));
        }
        // every operation left its record on the tax data and on the source data it rests on
        taxDatas.addAll(rows("itc_taxrawdata", task));
        for (DynamicObject row : taxDatas) {
            StringBuilder records = new StringBuilder();
            // Each prefix names a record field, e.g. lockoprecord.optype must be exportreport. The
            // expected string lists the optypes in ref, lock, import, report, feedback order, with
            // a trailing space.
            for (String op : new String[] {"ref", "lock", "import", "report", "feedback"}) {
                records.append(row.getString(op + "oprecord.optype")).append(' ');
            }
            assertEquals("referspecialsalarydata exportreport importtaxresult declare feedback ", records.toString());
        }
        // taxDatas now also holds the source rows, but index 0 is still the first tax data in id
        // order, here F001. Its second entry must hold the imported 300 as item value and 10 as
        // difference.
        DynamicObject tax = taxDatas.get(0).getDynamicObjectCollection("entryentity").get(1);
        assertEquals("F001 300 10", taxDatas.get(0).getString("taxfile.number") + " "
            + tax.getBigDecimal("itemvalue").intValue() + " " + tax.getBigDecimal("diffvalue").intValue());
    }
}
