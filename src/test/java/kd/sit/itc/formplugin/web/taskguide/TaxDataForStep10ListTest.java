/*
 * Drives step 10 of task 1001's guide, the person declaration tab, through a scripted host and
 * checks the echoed output lines. Each test builds its script with step10, which puts the three
 * commands that reach the tab in front of its own, and passes it to TaxTaskGuideTest.run.
 * Assertions locate commands by their "> command" echo lines and measure output positions from
 * them. sheet reads an exported workbook back as strings so the export test can compare it cell by
 * cell.
 */
package kd.sit.itc.formplugin.web.taskguide;

import static kd.sit.itc.formplugin.web.taskguide.TaxTaskGuideTest.opened;
import static kd.sit.itc.formplugin.web.taskguide.TaxTaskGuideTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import standin.Host;
import standin.Session;
import standin.Store;

/** Step 10 of the guide, person declaration: its tabs, filters, tax file link, list export and close. */
public class TaxDataForStep10ListTest {
    /**
     * These commands run in this order: the task list, then task 1001's number link, then the
     * step10 tab.
     */
    static final String[] STEP10 = {"open itc_taxtask list", "link number 1001", "tab step10tabpageap"};

    /**
     * Returns a new array of STEP10 followed by the given lines, so step10("show") yields four
     * commands; with no arguments it is just STEP10.
     */
    public static String[] step10(String... lines) {
        List<String> all = new ArrayList<>(Arrays.asList(STEP10));
        all.addAll(Arrays.asList(lines));
        return all.toArray(new String[0]);
    }

    /**
     * Reads every row of the first sheet in order, each row as a list of its cells' string values;
     * getStringCellValue throws on a numeric cell, so this only suits workbooks whose cells are
     * all text, as the export test's are.
     */
    public static List<List<String>> sheet(String file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(new FileInputStream(file))) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // Row.forEach visits only cells that exist, so a blank column is skipped rather
                // than kept as an empty string.
                row.forEach(c -> cells.add(c.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void theTabsListTheirChangesWithTheirButtonsAndTheLinkOpensTheTaxFileReadOnly() {
        List<String> out = run(step10("show", "tab unchangedtab", "show", "tab alltab", "show", "link taxfile.number 101"));
        // The two tab echoes split the output: lines before unchanged come from the default tab,
        // lines after it from unchangedtab and then alltab.
        int unchanged = out.indexOf("> tab unchangedtab");
        int all = out.indexOf("> tab alltab");
        assertTrue(out.contains("columns [taxunit.name, taxfile.number, person.name, changetype, personstatus, declarestatus]"));
        assertTrue(out.subList(0, unchanged).contains("row 103: {taxunit.name=上海单位, taxfile.number=TF003, person.name=王五,"
                + " changetype=2, personstatus=1, declarestatus=1}"));
        assertTrue(out.subList(0, unchanged).contains("visible btn_exportdeclare = false"));
        // The unchangedtab listing starts six lines after its echo, with its columns line at +7
        // and its first row at +8.
        assertEquals(unchanged + 6, out.indexOf("list itc_persondeclare rows=1"));
        assertTrue(out.get(unchanged + 8).startsWith("row 102:"));
        assertEquals("columns [taxunit.name, taxfile.number, person.name, personstatus, declarestatus]", out.get(unchanged + 7),
                "the change type is shown on the changed tab only");
        assertTrue(out.lastIndexOf("visible exportdeclareandmark = false") > all);
        assertTrue(out.lastIndexOf("visible btn_exportdeclare = true") > all);
        assertTrue(out.contains("list itc_persondeclare rows=3"));
        // The tax file link must open itc_taxbase with editStatus 0 and isOnlyView "true".
        assertTrue(opened(out, "itc_taxbase", "\"editStatus\":0,\"isOnlyView\":\"true\""));
        // The person declaration page keeps the opened file's id 101 in its page cache, under a
        // key that ends with the file's id 5001.
        String page = Session.find("itc_persondeclare").getPageId();
        assertEquals("101", new PageCache(page).get("taxDataBasicForOpenTaxFile5001"));
    }

    @Test
    void theSchemeFilterKeepsOnlyTheTasksTaxUnits() {
        List<String> out = run(step10("tab alltab", "filter taxunit.id [12]", "show", "filter taxunit.id [13]", "show"));
        // Unit 12 belongs to the task, so its search yields one row two lines after the filter
        // echo; unit 13 does not, so its filter is dropped and all three rows come back.
        assertEquals(out.indexOf("> filter taxunit.id [12]") + 2, out.indexOf("list itc_persondeclare rows=1"));
        assertEquals(out.indexOf("> filter taxunit.id [13]") + 2, out.indexOf("list itc_persondeclare rows=3"),
                "a unit outside the task is dropped from the search, which then limits nothing");
    }

    @Test
    void withoutATaskTheListIsEmptyAndASearchKeepsItSo() {
        // Opening itc_persondeclare without following a task link leaves the list with no task.
        List<String> out = run("open itc_taxtask list", "open itc_persondeclare list in=itc_taxtask", "filter taxunit.id [12]", "show");
        // The second-to-last line is the row count from the final show.
        assertEquals("list itc_persondeclare rows=0", out.get(out.size() - 2));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("error: ")));
    }

    @Test
    void theGroupPickerKeepsTheAppsGroupsAndTheListTheFilesOfPermittedOrgs() {
        List<String> out = run(step10("f7 taxfile.empgroup.name"));
        assertTrue(out.contains("f7 taxfile.empgroup.name itc_taxfile filters=[id in [81, 82], id in [81, 82]]"));
        Host host = new Host();
        host.run(TaxTaskGuideTest.DATA);
        // The second run uses a non-super user permitted only org 100, and file 5001 is moved into
        // org 100 before the guide opens.
        Store.get().context().put("superUser", false);
        Store.get().context().put("permOrgs", JSON.parseArray("[100]"));
        DynamicObject file = Store.get().find("itc_taxfile", 5001L);
        file.set("org", 100L);
        Store.get().save(file);
        host.runAll(step10("f7 taxfile.empgroup.name", "f7 taxfile.number", "show"));
        out = host.output();
        // With the narrower permission, the group picker's filters carry [81] next to the app's
        // groups [81, 82].
        assertTrue(out.contains("f7 taxfile.empgroup.name itc_taxfile filters=[id in [81, 82], id in [81], id in [81, 82], id in [81]]"));
        assertTrue(out.contains("f7 taxfile.number itc_taxfile filters=[org.id in [100]]"));
        assertTrue(out.contains("list itc_persondeclare rows=1"));
        // The last line is the single listed row, person 101.
        assertTrue(out.get(out.size() - 1).startsWith("row 101:"));
    }

    @Test
    void closeClosesTheGuideAndRefreshesTheTaskList() {
        List<String> out = run(step10("op donothing_close"));
        assertEquals("close itc_taxtaskguide", out.get(out.size() - 1));
    }

    @Test
    void theListExportWritesTheShownColumnsAndItsLogIsListedForTheTab() throws Exception {
        // Exports on unchangedtab and closes its log, then selects row 101 on changedtab, exports
        // it and opens that tab's export log.
        List<String> out = run(step10("tab unchangedtab", "op exportdetails", "close", "tab changedtab", "select 101",
                "op exportlistbyselectfields", "op exportdetails", "show"));
        // The standard export operation is cancelled, yet a log row and a workbook still result,
        // as the lines below check.
        assertTrue(out.contains("cancel exportlistbyselectfields"));
        assertTrue(out.contains("open bos_exportlog list caption=本期变动"));
        // The first export log row is found by its id prefix.
        String log = out.stream().filter(l -> l.startsWith("row 21474836")).findFirst().get();
        assertTrue(log.contains("bizobject=itc_taxdatabasic1001changedtab") && log.contains("total=1") && log.contains("status=1"));
        // Cuts the file path from after "url=" up to and including ".xlsx"; sheet then opens it
        // locally.
        String url = log.substring(log.indexOf("url=") + 4, log.indexOf(".xlsx") + 5);
        assertTrue(url.endsWith("/本期变动_T1001.xlsx"), url);
        assertEquals("[[taxunit.name, taxfile.number, person.name, changetype, personstatus, declarestatus],"
                + " [北京单位, TF001, 张三, 新增, 正常, 未报送]]", sheet(url).toString());
        assertTrue(out.contains("list bos_exportlog rows=1"), "only this task's and tab's exports are listed");
        // Task 1002's step-10 export stops with the no-data tip as the second-to-last line.
        out = run("open itc_taxtask list", "link number 1002", "tab step10tabpageap", "op exportlistbyselectfields");
        assertEquals("tip: 暂无数据可以导出。", out.get(out.size() - 2));
    }
}
