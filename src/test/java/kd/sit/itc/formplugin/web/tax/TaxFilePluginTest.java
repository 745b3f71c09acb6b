/*
 * Drives the tax file list through the scripted run helper from TaxFileListTest and checks the
 * container page of file 23 or 26 and the preview page. Each test slices the returned output
 * between the echoed "> command" lines, so an assertion only counts lines that one step produced.
 * The status helper reads the file's stored status after the run, so it shows whether an operation
 * really changed the record or was cancelled.
 */
package kd.sit.itc.formplugin.web.tax;

import static kd.sit.itc.formplugin.web.tax.TaxFileListTest.run;
import static kd.sit.itc.formplugin.web.tax.TaxFileListTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The tax file container (itc_taxbase) and its preview panel. */
class TaxFilePluginTest {

    @Test
    void theContainerShowsButtonsByStatusAndRunsTheFilesOperations() {
        // Submit, unsubmit and submit again leave the file submitted before the validation is
        // tried, so the later status check sees what the validation left.
        List<String> out = run("open itc_taxfile list", "link number 23", "focus itc_taxbase", "click bar_submit",
                "click bar_unsubmit", "click bar_submit", "click validatemap", "click bar_close");
        // Lines before the focus echo come from opening the file from the list, where the buttons
        // are set by the file's starting status.
        List<String> opened = out.subList(0, out.indexOf("> focus itc_taxbase"));
        assertTrue(opened.contains("visible bar_submit = true"));
        assertTrue(opened.contains("visible validatemap = false"));
        assertTrue(opened.contains("visible rightpanelap = false"));
        assertTrue(opened.contains("error: 人员无主任职，请检查人员信息。"));
        // indexOf finds the first submit echo, so only the first submit's lines are checked here
        // and the second submit is not.
        List<String> submitted = out.subList(out.indexOf("> click bar_submit"), out.indexOf("> click bar_unsubmit"));
        assertTrue(submitted.contains("store save itc_taxfile 23"));
        assertTrue(submitted.contains("visible bar_unsubmit = true"));
        // The slice ends at the close echo, so the licence error has to come from the validatemap
        // click itself.
        List<String> audited = out.subList(out.indexOf("> click validatemap"), out.indexOf("> click bar_close"));
        assertTrue(audited.contains("error: 许可数量不足：需要1个，可用0个。"));
        // After submit, unsubmit and submit the file is at B, and the failed licence check keeps
        // it there.
        assertEquals("B", status(23), "the licence check stops the audit: there is no licence to give");
        assertTrue(out.contains("close itc_taxbase"));
    }

    @Test
    void theOperationsNeedTheirPermissionAndTheValidationTheLicence() {
        // This data set takes away the submit permission, so the click is cancelled and file 23
        // keeps status A.
        List<String> out = run("data src/test/resources/data/i3-noperm.json", "open itc_taxfile list", "link number 23",
                "focus itc_taxbase", "click bar_submit");
        assertTrue(out.contains("error: 无“人员个税档案”的“提交”权限,请联系管理员。"));
        assertTrue(out.contains("cancel click bar_submit"));
        assertEquals("A", status(23));
        // For file 26 the validation is stopped by the licence check, its donothing_validate
        // operation is cancelled, and the status stays B.
        out = run("data src/test/resources/data/i3-noperm.json", "open itc_taxfile list", "link number 26",
                "focus itc_taxbase", "click validatemap");
        assertTrue(out.contains("error: 许可数量不足：需要1个，可用0个。"));
        assertTrue(out.contains("cancel donothing_validate"));
        assertEquals("B", status(26));
    }

    @Test
    void unsavedPagesStopSubmitAndAskBeforeOtherOperations() {
        // With param.editStatus=1 the page counts as changed, so submit is refused outright while
        // refresh and close ask for confirmation first.
        List<String> out = run("open itc_taxfile list param.editStatus=1", "link number 23", "focus itc_taxbase", "click bar_submit",
                "click bar_refresh", "answer no", "click bar_close", "answer yes", "answer yes");
        assertTrue(out.contains("tip: 个税档案页面没有保存，不能进行提交操作。"));
        assertEquals("A", status(23));
        assertTrue(out.contains("confirm[confirm_continue:donothing_refresh]: 检测到以下页面您有更改内容，是否不保存直接刷新？\r\n"
                + "若不保存，将丢失这些更改。 | 个税档案"));
        assertTrue(out.contains("confirm[confirm_continue:close]: 检测到以下页面您有更改内容，是否不保存直接关闭？\r\n"
                + "若不保存，将丢失这些更改。 | 个税档案"), "closing is an operation of its own");
        // The close must be the very last output line, after both yes answers.
        assertEquals("close itc_taxbase", out.get(out.size() - 1));
        // The close click echo directly follows the no answer, so refusing the refresh produced no
        // output.
        assertEquals(out.indexOf("> answer no") + 1, out.indexOf("> click bar_close"), "no leaves the page as it is");
    }

    @Test
    void thePreviewShowsThePersonOfTheFileAndNeedsAParentPage() {
        // Opening the preview on its own is cancelled because it has no parent page; opening it
        // from file 21's link shows that file's person and fields.
        List<String> out = run("open itc_taxfile_preview", "open itc_taxfile list", "link number 21", "focus itc_taxfile_preview", "show");
        assertTrue(out.contains("cancel open itc_taxfile_preview"));
        assertTrue(out.contains("image personheadsculpture = /images/p11.png"));
        assertTrue(out.contains("form itc_taxfile_preview view pk=21"));
        assertTrue(out.contains("  person = 张三"));
        assertTrue(out.contains("  bsed = 2024-01-01"));
        // File 22 gets the default head image path instead of a stored photo.
        assertTrue(run("open itc_taxfile list", "link number 22")
                .contains("image personheadsculpture = /images/pc/emotion/default_person_82_82.png"));
    }
}
