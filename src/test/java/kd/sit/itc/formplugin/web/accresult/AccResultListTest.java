/*
 * Tests the accumulator result list through the host helper shared with AccResultEditTest. It
 * checks value display, the modify and new guards, deletion, export in selection order, and import
 * of a workbook the test writes. Permission settings are put into Store.get().context() by the
 * test that needs them.
 */
package kd.sit.itc.formplugin.web.accresult;

import static kd.sit.itc.formplugin.web.accresult.AccResultEditTest.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Store;

/** The accumulator result list, its import (itc_accresultimport) and its export. */
class AccResultListTest {
    @Test
    void valuesShowInTheAccumulatorsScaleAndRounding() {
        List<String> out = host("open itc_accresult list", "show").output();
        // The three results show as 12345.68, 7.123 and 3, each with its own number of decimals.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 5000000001:") && l.endsWith("currency=人民币, resultvalue=12345.68}")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 5000000002:") && l.endsWith("resultvalue=7.123}")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 5000000003:") && l.endsWith("resultvalue=3}")));
    }

    @Test
    void modifyNeedsOneResultWhoseTaxFileStillCalculates() {
        // Modify with nothing selected and with two selected both give the one-row tip. 5000000002
        // is refused for its tax file's status, and 5000000001 alone opens for editing.
        List<String> out = host("open itc_accresult list", "op modify", "select 5000000001 5000000003", "op modify",
            "select 5000000002", "op modify", "select 5000000001", "op modify").output();
        assertEquals(2, out.stream().filter("tip: 请选择一条数据进行操作。"::equals).count());
        assertTrue(out.contains("error: 个税档案的算税状态为停止算税，不能修改累加结果。"));
        assertTrue(out.contains("open itc_accresult edit pk=5000000001"));
        assertTrue(out.contains("visible bar_save = true"));
    }

    @Test
    void newNeedsTheCreatePermission() {
        Host host = host("open itc_accresult list");
        // An empty permission list for itc_accresult removes the create right, so new is cancelled
        // before any form opens.
        Store.get().context().put("permItems", com.alibaba.fastjson.JSON.parse("{\"itc_accresult\":[]}"));
        host.run("op new");
        List<String> out = host.output();
        assertTrue(out.contains("error: 您没有“累加结果”的“创建累加实例”操作的功能权限。"));
        assertTrue(out.contains("cancel new"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("open itc_accresult")));
    }

    @Test
    void deleteIgnoresTheAccumulationDetails() {
        List<String> out = host("open itc_accresult list", "select 5000000001", "op delete").output();
        assertTrue(out.contains("store delete itc_accresult 5000000001"));
        // The accumulation detail row still exists after its result is deleted.
        assertTrue(Store.get().exists("itc_accdetail", 7000000001L));
    }

    @Test
    void exportWritesTheListsInstanceAndValueInSelectionOrder() throws Exception {
        // Selecting 5000000003 before 5000000001 must put 5000000003 first in the sheet.
        Host host = host("open itc_accresult list", "select 5000000003 5000000001", "op exportlist");
        String download = host.output().get(host.output().size() - 1);
        assertTrue(download.startsWith("download "));
        // The download line is "download " plus the path, so the path starts at index 9.
        File file = new File(download.substring(9));
        try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in)) {
            // Row 0 is the header. Column 3 holds the accumulator number, 5 the instance number
            // and 9 the value, all as text.
            Row first = wb.getSheetAt(0).getRow(1);
            Row second = wb.getSheetAt(0).getRow(2);
            assertEquals("ACC02", first.getCell(3).getStringCellValue());
            assertEquals("202402", first.getCell(5).getStringCellValue());
            assertEquals("3", first.getCell(9).getStringCellValue());
            assertEquals("202401", second.getCell(5).getStringCellValue());
            assertEquals("12345.68", second.getCell(9).getStringCellValue());
        }
        Files.delete(file.toPath());
    }

    @Test
    void importSavesTheRowsOfTheFileAndRefreshesTheList(@TempDir Path dir) throws Exception {
        Path xlsx = dir.resolve("import.xlsx");
        // A header plus one full row for TF002 and one row for TF009, a tax file not in the data,
        // with blank dates.
        String[][] rows = {{"taxfile", "accumulator", "instancenum", "startdate", "enddate", "resultvalue"},
            {"TF002", "ACC01", "202501", "2025-01-01", "2025-12-31 23:59:59", "88.5"}, {"TF009", "ACC01", "202501", "", "", "1"}};
        try (Workbook wb = new XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            try (java.io.OutputStream out = Files.newOutputStream(xlsx)) {
                wb.write(out);
            }
        }
        Host host = host("open itc_accresult list", "op import_data", "upload btnupload " + xlsx, "click btnok", "show");
        List<String> out = host.output();
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open itc_accresultimport addnew params=")
            && l.contains("\"BillFormId\":\"itc_accresult\"")));
        // Reports one success and one failure at sheet row 3: the header is row 1, TF002 row 2 and
        // TF009 row 3.
        assertTrue(out.contains("message: 引入完成：成功1条，失败1条。\n3: taxfile：TF009不存在"));
        // After the refresh the list has four rows, and the imported 88.5 shows as 88.50.
        assertTrue(out.contains("list itc_accresult rows=4"));
        assertTrue(out.stream().anyMatch(l -> l.contains("taxfile.number=TF002") && l.endsWith("resultvalue=88.50}")));
    }
}
