/*
 * Checks step 40 of task 71's guide, where source data is referred into tax data, references and
 * locks are rolled back, and reports and lists are exported. Every test runs a script through
 * TaxPrepareDataListTest.run, which loads the guide data fresh, opens the guide on the given task
 * and tab, and returns all output lines. After the script, find reads records straight from Store
 * to confirm the stored statuses and amounts. row picks the latest printed line for an id, so a
 * row listed by several show commands is checked in its final state.
 */
package kd.sit.itc.formplugin.web.taskguide;

import static kd.sit.itc.formplugin.web.taskguide.TaxPrepareDataListTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Referring source data (step 40 of a tax task's guide): TaxDataForStep40List on the shared step list TaxDataForStepsList. */
class TaxDataForStep40ListTest {
    /**
     * Tab key of step 40, passed to every run.
     */
    private static final String STEP = "step40tabpageap";

    /**
     * reduce keeps the last matching line, or gives null if the id was never listed; the trailing
     * ": " keeps id 14 from matching row 141.
     */
    private static String row(List<String> out, String id) {
        return out.stream().filter(l -> l.startsWith("row " + id + ": ")).reduce((a, b) -> b).orElse(null);
    }

    private static DynamicObject find(String entity, long id) {
        return Store.get().find(entity, id);
    }

    @Test
    void rowsShowTheirSourceRowsUntilCollapsed() {
        // Shows the list, follows row 141's source count link, shows again, filters to data status
        // "3", shows, then follows the file link of source row -134.
        List<String> out = run(71, STEP, "show", "link srcrefnum 141", "show", "filter datastatus \"3\"", "show",
                "link taxfile_number -134");
        // A negative source row still opens its tax file, here pk 23.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open itc_taxfile view pk=23 ")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("update tabap") && l.contains("{\"key\":\"ct1002\",\"name\":\"全年一次性奖金\"")));
        assertTrue(out.contains("visible btn_referspecialsalaryda1 = true"));
        assertTrue(out.contains("columns [customseq(fixed), srcrefnum(fixed), taxfile.number, taxfile.name, taxunit.name, "
                + "taxcategory.name, incomeitem, datastatus, it_2101, it_2102, it_2201, it_2202]"));
        // first is the first four-row listing; row 141 sits three lines below it and its source
        // row -134 follows directly.
        int first = out.indexOf("list itc_taxdatastep1 rows=4");
        assertTrue(out.get(first + 3).startsWith("row 141: {customseq=2, srcrefnum=2, taxfile.number=TF003"));
        // A source row takes a dotted sequence under its parent's (2.1 under 2) and has no source
        // count of its own.
        assertEquals("row -134: {customseq=  2.1, srcrefnum=null, taxfile.number=TF003, taxfile.name=王五, taxunit.name=乙公司, "
                + "taxcategory.name=正常工资薪金, incomeitem=本期收入, datastatus=2, it_2101=90, it_2102=null, it_2201=null, "
                + "it_2202=null}", out.get(first + 4));
        assertTrue(out.contains("list itc_taxdatastep1 rows=2"));
        // In the last listing that includes 141, its source count reads 1.
        assertTrue(row(out, "141").contains("srcrefnum=1"));
        // The single-row listing comes after the status filter and holds row 142.
        int last = out.indexOf("list itc_taxdatastep1 rows=1");
        assertTrue(out.get(last + 2).startsWith("row 142: {customseq=1, srcrefnum=null, taxfile.number=TF002"));
    }

    @Test
    void referringChosenSourceDataSumsThemIntoTheirTaxData() {
        // Opens the raw data picker, shows it, returns raw rows 131 and 132, then shows the step
        // list again.
        List<String> out = run(71, STEP, "click btn_referspecialsalaryda1", "show", "return [131,132]", "show");
        assertTrue(out.contains("open itc_taxrawdata list params={\"taxCategoryId\":1001,\"taxTaskId\":71}"));
        assertTrue(out.contains("list itc_taxrawdata rows=5"));
        assertTrue(out.contains("success: 引用指定税源数据操作完成，成功1条。"));
        DynamicObject src = find("itc_taxrawdata", 131);
        // Both raw rows must point at one tax data record, reached here through 131's taxdata
        // field.
        DynamicObject taxData = find("itc_taxdata", src.getLong("taxdata"));
        assertEquals("30", src.getString("bizstatus"));
        assertEquals(src.getLong("taxdata"), find("itc_taxrawdata", 132).getLong("taxdata"));
        assertEquals(21L, taxData.getLong("taxfile.id"));
        // The second entry's calvalue must equal 350; compareTo ignores scale, so 350.00 also
        // passes.
        assertEquals(0, taxData.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("calvalue").compareTo(
                new java.math.BigDecimal(350)));
        assertTrue(row(out, String.valueOf(taxData.getPkValue())).contains("srcrefnum=2"));
        // Referring sets source status 1 on basic record 91.
        assertEquals("1", find("itc_taxdatabasic", 91).getString("srcstatus"));
    }

    @Test
    void referringAsksForMissingCategoriesFirst() {
        // Raw row 136 has a category task 71 lacks, so a confirm opens first; the next return
        // supplies the categories to add, which opens the task for editing, and "finish" returns
        // from it.
        List<String> out = run(71, STEP, "click btn_referspecialsalaryda1", "return [136]",
                "return {\"taxTaskId\":71,\"addTaxCategoryIds\":[3000001003]}", "return \"finish\"");
        assertTrue(out.contains("open sitbp_confirm addnew params={\"btnCancelShow\":false,\"btnCustom\":true,\"btnOkMeta\":"
                + "{\"text\":{\"localeValue\":\"前往添加\"}},\"callbackContent\":\"{\\\"taxTaskId\\\":71,\\\"addTaxCategoryIds\\\":"
                + "[3000001003]}\",\"message\":\"待导入的个税源数据还有当前个税任务中未选择的个税种类，请在个税任务中添加个税种类。\"}"));
        assertTrue(out.contains("open itc_taxtask edit pk=71 params={\"addTaxCategoryIds\":[3000001003]}"));
        assertEquals(2, out.stream().filter(l -> l.startsWith("open sitbp_confirm")).count());
        // Task 72 refers all its raw data after a yes answer, leaving raw row 137 at status 30.
        out = run(72, STEP, "click btn_referallsalarydata", "answer yes");
        assertTrue(out.contains("visible btn_referallsalarydata = true"));
        assertTrue(out.contains("confirm[confirm:referallsalarydata]: 确认执行引用全部税源数据操作吗？"));
        assertEquals("30", find("itc_taxrawdata", 137).getString("bizstatus"));
    }

    @Test
    void rollingBackReferringFreesTheSourceDataAndRecomputesOrDeletesTheTaxData() {
        // Row 142 alone is refused as locked; rows 141 and 142 together ask whether to roll back
        // the one that can be.
        List<String> out = run(71, STEP, "select 142", "click btn_rollbackrefersalarybyperson", "select 141 142",
                "click btn_rollbackrefersalarybyperson", "answer yes");
        assertTrue(out.contains("tip: 个税数据已锁定。"));
        assertTrue(out.contains("confirm[confirm:rollbackrefersalarybyperson]: 所选数据中有1条不能撤销引用，是否继续撤销其余1条？"));
        // The rolled-back tax data 141 is deleted.
        assertTrue(out.contains("store delete itc_taxdata 141"));
        assertEquals("20", find("itc_taxrawdata", 135).getString("bizstatus"));
        assertNull(find("itc_taxdatabasic", 93).getString("srcstatus"));
        // A fresh run rolls back by payroll task: the picker offers tasks 111 and 112, and
        // returning 111 frees raw row 134 while 135 stays on tax data 141, whose first itemvalue
        // becomes 1000.
        out = run(71, STEP, "click btn_rollbackrefersalarybytask", "return \"111\"");
        assertTrue(out.contains("open itc_selectrawcaltask addnew params={\"opEnum\":\"ROLLBACK_REFER_SRC_DATA_BY_TASK\","
                + "\"rawCalTaskIds\":[111,112]}"));
        assertEquals(0L, find("itc_taxrawdata", 134).getLong("taxdata"));
        assertEquals(141L, find("itc_taxrawdata", 135).getLong("taxdata"));
        assertEquals(0, find("itc_taxdata", 141).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("itemvalue")
                .compareTo(new java.math.BigDecimal(1000)));
    }

    @Test
    void rollingBackALockByPersonReturnsTheDataToReferred() {
        // The yes on 142 unlocks it; 141 is not locked, so it gets only a tip.
        List<String> out = run(71, STEP, "select 142", "click btn_rollbacklockbyperson", "answer yes", "select 141",
                "click btn_rollbacklockbyperson");
        assertTrue(out.contains("confirm[confirm:rollbacklockbyperson]: 确认对正常工资薪金下所选记录做撤销锁定操作吗？"));
        assertTrue(out.contains("success: 按人员撤销锁定操作完成，成功1条。"));
        assertEquals("30", find("itc_taxdata", 142).getString("bizstatus"));
        assertEquals("30", find("itc_taxrawdata", 138).getString("bizstatus"));
        assertTrue(out.contains("tip: 个税数据未锁定。"));
    }

    @Test
    void rollingBackALockByPayrollTaskFreesOnlyThatTasksLockedData() {
        // Payroll task 112 has no locked tax data and gets a tip; task 111 unlocks one record.
        List<String> out = run(71, STEP, "click btn_rollbacklockbytask", "return \"112\"", "click btn_rollbacklockbytask",
                "return \"111\"");
        assertTrue(out.contains("tip: 所选薪资核算任务没有已锁定的个税数据。"));
        assertTrue(out.contains("success: 按计算任务撤销锁定操作完成，成功1条。"));
        assertEquals("30", find("itc_taxdata", 142).getString("bizstatus"));
    }

    @Test
    void exportingTheReportWritesTheTemplatesColumnsAndLocksTheData() throws Exception {
        // Confirms the export, sees the template picker for scene 2, then returns template
        // 3000000172.
        List<String> out = run(71, STEP, "click btn_exportreport", "answer yes", "return 3000000172");
        assertTrue(out.contains("confirm[confirm:exportreport]: 确认执行导出申报表操作吗？"));
        assertTrue(out.contains("open sitbs_usetaxtemplate addnew params={\"scene\":\"2\"}"));
        assertTrue(out.contains("success: 导出申报表并锁定操作完成，成功2条。"));
        // The path follows the nine-character "download " prefix.
        String file = out.stream().filter(l -> l.startsWith("download ")).findFirst().get().substring(9);
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            // The second row of the first sheet holds TF003 and 120.
            assertEquals("TF003|120", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue() + "|"
                    + book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
        // Status 40 on the tax data and its raw row shows both were locked by the export.
        assertEquals("40", find("itc_taxdata", 141).getString("bizstatus"));
        assertEquals("40", find("itc_taxrawdata", 135).getString("bizstatus"));
    }

    @Test
    void exportByListAndTheCalculationReportList() {
        // Exports on ct1002, then again on ct1001 with rows 141 and -134 selected; one export ends
        // in the no-data tip and the log lists the other with one record.
        List<String> out = run(71, STEP, "tab ct1002", "show", "click btn_exportbylist", "tab ct1001", "select 141 -134",
                "click btn_exportbylist", "click btn_showexportresult", "show", "close", "click btn_viewcalreport", "show");
        assertTrue(out.contains("columns [customseq(fixed), srcrefnum(fixed), taxfile.number, taxfile.name, taxunit.name, "
                + "taxcategory.name, incomeitem, datastatus, it_2101]"));
        assertTrue(out.stream().anyMatch(l -> l.contains("bizobject=itc_taxdata71") && l.contains("total=1")
                && l.contains("个税数据_TT01.xlsx")));
        assertTrue(out.contains("tip: 暂无数据可以导出。"));
        assertTrue(out.contains("list itc_taxcalreport rows=2"));
    }
}
