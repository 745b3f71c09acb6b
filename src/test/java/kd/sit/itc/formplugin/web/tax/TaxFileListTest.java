/*
 * Checks the tax file list on the i3-taxfile data: its default filter and pickers, the version
 * lookup, opening a file by its link, audit with the lapsed-date confirm and licence checks, stop
 * tax through its date dialog, abandon, submit, delete, salary file and certificate links, and
 * Excel import. run, has and status are shared with TaxFileEditTest. Each run starts a new job
 * from the data line, and assertions read the output lines and Store rows.
 */
package kd.sit.itc.formplugin.web.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.sit.itc.formplugin.web.Jobs;
import standin.Store;

/** The tax file list: filters, versions, opening a file, audit, stop tax, the other list operations and import. */
class TaxFileListTest {
    /**
     * The first script line that loads the data set; run prepends it to every script.
     */
    static final String DATA = "data src/test/resources/data/i3-taxfile.json";

    static List<String> run(String... lines) {
        return Jobs.run(DATA, lines);
    }

    /**
     * True when any output line starts with the prefix, for lines whose trailing params vary.
     */
    static boolean has(List<String> out, String prefix) {
        return out.stream().anyMatch(l -> l.startsWith(prefix));
    }

    /**
     * Reads a file's status letter, such as A, B or E, from the store.
     */
    static String status(long id) {
        return Store.get().find("itc_taxfile", id).getString("status");
    }

    @Test
    void listShowsEveryOrgWithPickersLimitedAndOpensAFileByItsLink() {
        // Show prints the list rows. The two f7 lines print the filters of the column pickers, and
        // the link opens file 21.
        List<String> out = run("open itc_taxfile list", "show", "f7 empgroup.name", "f7 position.company.name", "link number 21");
        assertTrue(out.contains("list itc_taxfile rows=5"), "the default org 总部 is cleared");
        assertTrue(out.contains("columns [number(fixed), person.name(fixed), person.number(fixed), status]"));
        // The four id filters together leave only group 501 for this picker.
        assertTrue(out.contains("f7 empgroup.name hrcs_empgroup filters=[id in [501, 502], id in [501], id in [501, 502], id in [501]]"));
        assertTrue(has(out, "f7 position.company.name null filters=[adminorgtype.adminorgtypest.id != 1040]"));
        // The link opens the file's container itc_taxbase in view (editStatus 2) for person 11,
        // and then the file itself in view.
        assertTrue(has(out, "open itc_taxbase addnew params={\"appId\":\"itc\",\"editStatus\":2,\"isOnlyView\":\"false\",\"personid\":\"11\""));
        assertTrue(has(out, "open itc_taxfile view pk=21 "));
        assertTrue(out.contains("image personheadsculpture = /images/p11.png"));
    }

    @Test
    void aVersionLookupShowsTheVersionColumnNewestFirst() {
        // The taxfileid and taxfileboid params turn the list into a version lookup, which adds the
        // hisversion column.
        List<String> out = run("open itc_taxfile list param.taxfileid=21 param.taxfileboid=21", "show");
        assertTrue(out.contains("columns [number(fixed), person.name(fixed), person.number(fixed), status, hisversion]"));
        // The row right after the columns line is the first row shown, so version V2 of file 23 is
        // listed first.
        assertEquals("row 23: {number=TF003, person.name=王五, person.number=P003, status=A, hisversion=V2}",
                out.get(out.indexOf("columns [number(fixed), person.name(fixed), person.number(fixed), status, hisversion]") + 1));
    }

    @Test
    void auditAsksForLapsedFilesAndChecksLicences() {
        // The first audit has no selection and gets a tip. File 23 has a lapse date that triggers
        // the confirm, and yes reruns the audit, which the licence check then stops. File 22 also
        // fails on licences, and its audit is cancelled as the last line.
        List<String> out = run("open itc_taxfile list", "op audit", "select 23", "op audit", "answer yes", "select 22", "op audit");
        assertTrue(out.contains("tip: 请选中操作数据。"));
        assertTrue(out.contains("confirm[confirm_callback_audit]: 档案失效日期不晚于今日的，档案状态将更新为已失效，请确认是否继续？"));
        assertEquals("A", status(23), "yes runs the audit again, and the licence check stops it");
        assertTrue(out.contains("error: 许可数量不足：需要1个，可用0个。"));
        assertEquals("cancel audit", out.get(out.size() - 1));
    }

    @Test
    void auditOfAFileOutsideTheLicensedCountryNeedsNoLicence() {
        // File 25 is outside the licensed country, so its audit passes without a licence.
        List<String> out = run("open itc_taxfile list", "select 25", "op audit");
        assertTrue(out.contains("success: 审核成功"));
    }

    @Test
    void stopTaxAsksForTheDateAndShowsTheResults() {
        // The first OK has no date and is refused. The second OK stops tax on files 21 and 22 with
        // the chosen date.
        List<String> out = run("open itc_taxfile list", "select 21 22", "op quittax", "click btnok",
                "set bsed \"2024-06-30\"", "click btnok");
        // The selected ids are passed to the dialog as a JSON array inside a string.
        assertTrue(out.contains("open itc_quittaxconfirm addnew caption=操作确认 params={\"taxFileIds\":\"[21,22]\"}"));
        assertTrue(out.contains("error: 请维护停止算税日期。"));
        assertTrue(out.contains("log bos_list: 停止算税: 操作成功。"));
        assertTrue(out.contains("success: 操作成功。"));
        assertEquals("2024-06-30", standin.Values.format(Store.get().find("itc_taxfile", 22L).getDate("bsed")));
        assertEquals("0", Store.get().find("itc_taxfile", 22L).getString("taxstatus"), "tax is stopped");

        // File 23 is not audited, so it fails while 21 succeeds. The result form lists the failure
        // with counts of 2, 1 and 1, instead of showing an error tip.
        out = run("open itc_taxfile list", "select 21 23", "op quittax", "set bsed \"2024-07-31\"", "click btnok");
        assertTrue(out.contains("open sitbp_operationresult addnew caption=保存 params={\"messages\":[\"TF003：数据未审核，不能修改后保存。\"],"
                + "\"title\":\"停止算税操作完成，共2条，成功1条，失败1条\"}"));
        assertFalse(out.contains("error: TF003：数据未审核，不能修改后保存。"), "the result form lists the failure");
        // The failed file keeps no stop date and keeps taxstatus "1".
        assertNull(Store.get().find("itc_taxfile", 23L).getDate("bsed"));
        assertEquals("1", Store.get().find("itc_taxfile", 23L).getString("taxstatus"));

        // With one file selected, the log line names the file number.
        out = run("open itc_taxfile list", "select 21", "op quittax", "set bsed \"2024-08-31\"", "click btnok");
        assertTrue(out.contains("log bos_list: 停止算税: TF001操作成功。"));
    }

    @Test
    void theDialogsCancelReturnsItsAnswerWhenClosed() {
        // Cancel returns the dialog's values, and closing it saves no file.
        List<String> out = run("open itc_taxfile list", "select 21", "op quittax", "set bsed \"2024-09-30\"", "click btncancel", "close");
        assertTrue(has(out, "return {\"bsed\":") && has(out, "close itc_quittaxconfirm"));
        assertFalse(has(out, "store save itc_taxfile"), "cancel stops nothing");
        assertEquals("1", Store.get().find("itc_taxfile", 21L).getString("taxstatus"));
    }

    @Test
    void abandonDeleteSubmitAndTheLicenceOperations() {
        // Abandoning 24 alone gives a tip; abandoning 23 with 24 gives an error for 24 and
        // abandons 23 to E. Submitting 25 moves it to B, and deleting 24 removes it from the
        // store.
        List<String> out = run("open itc_taxfile list", "select 24", "op abandon", "select 23 24", "op abandon",
                "select 25", "op submit", "select 24", "op donothing_delete");
        assertTrue(out.contains("tip: TF004: 数据已为废弃状态！"));
        assertTrue(out.contains("error: TF004：数据已为废弃状态！"));
        assertEquals("E", status(23));
        assertEquals("B", status(25));
        assertTrue(out.contains("success: 删除成功。"));
        assertNull(Store.get().find("itc_taxfile", 24L));

        // Linking salary files with no selection gives a tip. File 21 links. Files 21, 22 and 23
        // each give an error, and these are the last three lines.
        out = run("open itc_taxfile list", "op relatesalaryfile", "select 21", "op relatesalaryfile", "select 21 22 23", "op relatesalaryfile");
        // Script lines echo as "> " plus the line, and indexOf finds the first one, which is the
        // run with no selection.
        assertEquals("tip: 请选择要执行的数据。", out.get(out.indexOf("> op relatesalaryfile") + 1));
        assertTrue(has(out, "store save hsas_salarytaxfilerel") && out.contains("success: 关联成功。"));
        assertEquals(21L, Store.get().rows("hsas_salarytaxfilerel").get(0).getLong("taxfile.id"));
        assertEquals(List.of("error: 薪资档案SF001已关联该个税档案。", "error: 同一管理属地下，E002(DE002)存在多个人员薪资档案，请手工关联人员个税档案。",
                "error: 王五()的岗位()不存在已审核的人员薪资档案，无法关联个税档案。"), out.subList(out.size() - 3, out.size()));

        // With no selection, a tip. Files 21 and 25: 21 links, and row 5, whose person is missing,
        // fails.
        out = run("open itc_taxfile list", "op personcert", "select 21 25", "op personcert");
        assertTrue(out.contains("tip: 请选择要关联的档案数据"));
        // Person 11 had no index id, so linking sets it to the person's own id.
        assertEquals(11L, Store.get().find("hrpi_person", 11L).getLong("personindexid"), "an empty index id is the person's");
        assertTrue(out.contains("message: 第5,行数据关联失败！"), "file 25's person is not there");

        // File 23 is abandoned, then linked, then its certificate detail 71 is deleted.
        out = run("open itc_taxfile list", "select 23", "op abandon", "select 23", "op personcert", "op delcertdetail");
        assertTrue(out.contains("tip: 数据关联成功！"));
        assertTrue(out.contains("store delete sitbs_certdetail 71"));
        assertTrue(out.contains("tip: 删除许可成功！"));
    }

    @Test
    void importReadsTheExcelRowsIntoTaxFiles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("files.xlsx");
        // The header marks person as required. P005 imports; P003 lacks an id number; P009 does
        // not exist. The messages number rows from 1 with the header as row 1, so the failures are
        // rows 3 and 4.
        String[][] rows = {{"number", "*person", "org"}, {"TF101", "P005", "HQ"}, {"TF102", "P003", "HQ"}, {"TF103", "P009", "HQ"}};
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream o = Files.newOutputStream(file)) {
            XSSFSheet sheet = wb.createSheet();
            // Every cell is written as a string, header row included.
            for (int i = 0; i < rows.length; i++) {
                XSSFRow r = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    r.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(o);
        }
        // The first OK has no file and gives a tip. After the upload, the second OK runs the
        // import.
        List<String> out = run("open itc_taxfile list", "op import_data", "click btnok", "upload btnupload " + file, "click btnok");
        assertTrue(out.contains("open itc_file_importstart addnew params={\"BillFormId\":\"itc_taxfilebill\",\"ImportPlugin\":"
                + "\"kd.sit.itc.business.taxfile.imports.TaxFileBatchImportPlugin\",\"RealPermissionEntityId\":\"itc_taxfilebill\"}"));
        assertTrue(out.contains("tip: 请上传引入文件。"));
        assertTrue(out.contains("message: 引入完成：成功1条，失败2条。\n3: 人员P003的证件号码未维护，请先维护报税人信息。\n4: person：P009不存在"));
        kd.bos.dataentity.entity.DynamicObject imported = Store.get().rows("itc_taxfile").stream()
                .filter(r -> "TF101".equals(r.getString("number"))).findFirst().get();
        assertEquals("中国", imported.getString("taxregion.name"), "the country of the list's application");
        // An imported file is its own first version, so boid equals its primary key.
        assertEquals(imported.getPkValue(), imported.get("boid"));
        assertEquals("A", imported.getString("status"));
    }
}
