/*
 * Checks step 20, data preparation, of a tax task's guide: the people list with one column per
 * deduction item, marking and unmarking preparation, importing and clearing special additional
 * deductions, export and updating person files. run is also used by the step-40 tests: each call
 * builds a new Host, loads the shared JSON data, opens the guide for a task id, switches to a tab
 * and runs the given commands, returning every output line. Assertions then read stored records
 * through value, Store or Query.
 */
package kd.sit.itc.formplugin.web.taskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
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

/** Data preparation (step 20 of a tax task's guide): TaxPrepareDataList through the guide. */
public class TaxPrepareDataListTest {
    /**
     * Data command run before each script.
     */
    public static final String DATA = "data src/test/resources/data/i7-guide.json";

    /** The guide of the task on the given step, then the lines. */
    public static List<String> run(long taskId, String step, String... lines) {
        Host host = new Host();
        // Fails at once if the data file cannot be loaded.
        assertTrue(host.run(DATA));
        host.runAll("open itc_taxtaskguide param.taxTaskId=" + taskId, "tab " + step);
        host.runAll(lines);
        return host.output();
    }

    /**
     * Task 71 on the step-20 tab.
     */
    static List<String> run(String... lines) {
        return run(71, "step20tabpageap", lines);
    }

    /**
     * Reads one field of a stored record as a string.
     */
    private static String value(String entity, long id, String field) {
        return Store.get().find(entity, id).getString(field);
    }

    @Test
    void listShowsTheTasksPeopleWithOneColumnPerDeductionItem() {
        List<String> out = run("show", "link taxfile_number 92");
        assertTrue(out.contains("enable btn_importsad = true"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open itc_taxfile view pk=22 ")));
        assertTrue(out.contains("list itc_taxpreparedata rows=3"));
        assertTrue(out.contains("row 91: {taxfile.number=TF001, taxfile.name=张三, taxunit.name=甲公司, preparestatus=0, "
                + "taxfile.boid=21, ti_sad01=1000, ti_sad02=1500}"));
        // A deduction column is null where the person has no value for that item.
        assertTrue(out.contains("row 92: {taxfile.number=TF002, taxfile.name=李四, taxunit.name=甲公司, preparestatus=1, "
                + "taxfile.boid=22, ti_sad01=2000, ti_sad02=null}"));
        Host host = new Host();
        // Opening the list directly for task 79 reports the task as deleted.
        host.runAll(DATA, "open itc_taxpreparedata list param.taxTaskId=79");
        assertTrue(host.output().contains("error: 个税任务已被删除"));
    }

    @Test
    void markingPreparedPreparesTheTaskAndUnmarkingRefusesReferredOrUnpreparedPeople() {
        List<String> out = run("select 91 92", "click btn_sadprepared", "answer yes");
        assertTrue(out.contains("confirm[sadprepared]: 确认将所选人员标记为数据准备完成吗？"));
        assertTrue(out.contains("success: 操作成功。"));
        // Marking people prepared moves task 71 to status 3.
        assertEquals("3", value("itc_taxtask", 71, "taskstatus"));
        // 92 and 93 already have imported salary data, so both fail in a result dialog; after
        // closing it, 91 is not prepared and gets an error.
        out = run("select 92 93", "click btn_rollbackprepared", "answer yes", "close",
                "select 91", "click btn_rollbackprepared", "answer yes");
        assertTrue(out.contains("open sitbp_operationresult addnew caption=撤销数据准备完成 params={\"messages\":"
                + "[\"TF002李四：已导入算薪数据，无法撤销数据准备。\",\"TF003王五：已导入算薪数据，无法撤销数据准备。\"],"
                + "\"title\":\"成功0条，失败2条，存在下列数据未通过校验：\"}"));
        assertTrue(out.contains("error: TF001张三：数据准备状态为未完成，无法撤销数据准备。"));
        assertEquals("1", value("itc_taxdatabasic", 92, "preparestatus"));
        // Clicking with nothing selected gives a tip before the later selection reaches the
        // confirm.
        out = run("click btn_sadprepared", "select 92", "click btn_rollbackprepared");
        assertTrue(out.contains("tip: 请选择要操作的数据。"));
        assertTrue(out.contains("confirm[rollbackprepared]: 确认撤销所选人员的数据准备完成吗？"));
    }

    @Test
    void importedDeductionsComeFromTheChosenTemplateAndFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sad.xlsx");
        // Writes a workbook with a header row and one row for TF003 with two amounts.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet();
            String[][] rows = {{"档案编号", "子女教育", "住房租金"}, {"TF003", "3000", "800"}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            book.write(out);
        }
        // Opens the import, looks up templates, sets tax unit 32, uploads the file and confirms.
        List<String> out = run("click btn_importsad", "f7 taxtemplate", "set taxunit 32", "upload btnuploadexcel " + file, "click btnok");
        // The template lookup keeps enabled templates of scene 4.
        assertTrue(out.contains("f7 taxtemplate sitbs_taxtemplate filters=[enable = '1' AND (taxgroup.id = 0) AND (scene = '4')]"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open itc_importtaxresult addnew")
                && l.contains("\"entityid\":\"itc_taxdeduct\"")));
        // Basic record 93, TF003, gets a deduction whose second entry holds 800.
        DynamicObject deduct = Query.load("itc_taxdeduct", new QFilter[] {new QFilter("taxdatabasic.id", "=", 93)}, null).get(0);
        assertEquals(0, deduct.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("itemvalue").compareTo(BigDecimal.valueOf(800)));
    }

    @Test
    void rollingBackImportedDeductionsDeletesTheUnreferredOnes() {
        // Clearing 91 and 92 deletes 101 and fails for 92, whose deduction is referenced; 92 alone
        // then has nothing to clear, and the by-unit clear finds nothing.
        List<String> out = run("select 91 92", "click btn_rollbackimportsad", "answer yes", "close", "select 92",
                "click btn_rollbackimportsad", "answer yes", "click btn_rollbackimportsadbytaxunit");
        assertTrue(out.contains("confirm[rollbackimportsad]: 确认执行清除专项附加扣除操作吗？"));
        assertTrue(out.contains("store delete itc_taxdeduct 101"));
        assertTrue(out.contains("open sitbp_operationresult addnew caption=清除专项附加扣除 params={\"messages\":"
                + "[\"TF002 李四：专项附加扣除已被引用，不能清除。\"],\"title\":\"清除专项附加扣除操作完成，共2条，成功1条，失败1条\"}"));
        assertTrue(out.contains("tip: 所选人员没有可清除专项附加扣除的数据。"));
        assertTrue(out.contains("tip: 当前没有可操作的数据"));
        assertNull(Store.get().find("itc_taxdeduct", 101));
        assertTrue(Store.get().exists("itc_taxdeduct", 102));
        Host host = new Host();
        assertTrue(host.run(DATA));
        // Moves deduction 102 to unit 32 and marks it unreferenced so the by-unit clear can take
        // it.
        DynamicObject deduct = Store.get().find("itc_taxdeduct", 102L);
        deduct.set("taxunit", 32L);
        deduct.set("refstatus", "0");
        Store.get().save(deduct);
        host.runAll("open itc_taxtaskguide param.taxTaskId=71", "tab step20tabpageap", "click btn_rollbackimportsadbytaxunit",
                "return \"32\"", "answer yes");
        out = host.output();
        assertTrue(out.contains("confirm[rollbackimportsadbytaxunit]: 确认执行按纳税单位清除专项附加扣除操作吗？"));
        assertTrue(out.contains("store delete itc_taxdeduct 102"));
        // Clearing unit 32 leaves 101.
        assertTrue(Store.get().exists("itc_taxdeduct", 101));
        // A second by-unit clear, answered yes without a unit return, removes 101 as well.
        host.runAll("click btn_rollbackimportsadbytaxunit", "answer yes");
        assertNull(Store.get().find("itc_taxdeduct", 101));
    }

    @Test
    void exportByListWritesTheListToTheTasksExportLog() {
        // Exporting one selected row writes one log entry whose business object is
        // itc_taxpreparedata plus the task id 71.
        List<String> out = run("select 91", "click exportlistbyselectfields", "click exportlog", "show");
        assertTrue(out.contains("list bos_exportlog rows=1"));
        assertTrue(out.stream().anyMatch(l -> l.contains("bizobject=itc_taxpreparedata71") && l.contains("status=1")
                && l.contains("数据准备_TT01.xlsx") && l.contains("count=1")));
        // Updating person files sets status C on all three basic records.
        out = run("select 91", "click btn_sadprepared", "answer yes", "op updatepersonfile", "click btn_close");
        assertTrue(out.contains("success: 更新个税人员操作完成，成功3条。"));
        assertEquals("3", value("itc_taxtask", 71, "taskstatus"));
        for (long id = 91; id <= 93; id++) {
            assertEquals("C", value("itc_taxdatabasic", id, "status"));
        }
        assertTrue(out.contains("close itc_taxtaskguide"));
    }
}
