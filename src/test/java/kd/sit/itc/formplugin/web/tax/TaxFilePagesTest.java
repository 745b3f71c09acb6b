/*
 * Checks the pages inside a tax file's container itc_taxbase, opened from the i4-taxfile list the
 * way a user opens them. It covers saving and cancelling pages, hiding delete, clearing with its
 * lock and permission checks, the bank card, employment, overseas, special and contact pages with
 * their dependent fields and division pickers, and the side panel of linked salary files. file
 * returns the live Host so a test can add lines after changing store context. after and has pick
 * output lines after an echoed script line or by prefix.
 */
package kd.sit.itc.formplugin.web.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import standin.Host;
import standin.Session;
import standin.Store;

/** The sub-pages of a tax file, opened from the tax file list in the file's container as a user opens them. */
class TaxFilePagesTest {
    /**
     * The data line loaded by file and by the tests that build their own Host.
     */
    private static final String DATA = "data src/test/resources/data/i4-taxfile.json";

    /** Opens the file (editStatus 1: to write, 2: its pages in view, 0: read only), then runs the lines. */
    private static Host file(int id, int editStatus, String... lines) {
        // run returns whether the data loaded; the assert stops the test early if it did not.
        Host host = new Host();
        assertTrue(host.run(DATA));
        // editStatus goes to the list as a param, and the link opens file id in its container,
        // which opens every page of the file.
        host.runAll("open itc_taxfile list param.editStatus=" + editStatus, "link number " + id);
        host.runAll(lines);
        return host;
    }

    private static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    /**
     * Echoed script lines start with "> ", so after on such a line returns what that step output.
     * lastIndexOf picks the last repeat, and a missing line gives -1, which returns the whole
     * output.
     */
    private static List<String> after(List<String> out, String line) {
        return out.subList(out.lastIndexOf(line) + 1, out.size());
    }

    @Test
    void savingAPageReopensItRefreshesTheFilesKeyInfoAndReleasesTheEditLock() {
        List<String> out = file(21, 1, "focus itc_investor", "set investamount 12000", "op save").output();
        List<String> saved = after(out, "> op save");
        // The order after a save is: the store save, then the page reopened in view, then the
        // success tip.
        assertEquals("store save itc_investor 701", saved.get(0));
        assertTrue(saved.get(1).startsWith("open itc_investor view pk=701 params={"));
        assertEquals("success: 保存成功", saved.get(2));
        // The container caches the file's key info as JSON keyed by entity.field, and the save
        // updates it to the new amount.
        String keyInfo = Session.find("itc_taxbase").getPageCache().get("relateFileKeyInfo");
        assertTrue(keyInfo.contains("\"itc_investor.investamount\":12000"));
        // require succeeding shows the page's edit lock on investor 701 was released by the save.
        assertTrue(MutexServiceHelper.require("itc_investor", "701", "edit").isSuccess());
    }

    @Test
    void aNewPageTakesTheFileFromTheContainerAndCancelGivesWayToTheBlankPage() {
        // A new overseas page is opened inside the container with the page key and number that a
        // null page also uses.
        String open = "open itc_overseasperson in=itc_taxbase param.pageKey=\"overseasap\" param.pageNumber=\"itc_overseasperson\"";
        // The first new page is cancelled and the blank null page takes its place. The second is
        // saved. Investor 701 is changed and cancelled, and show prints it.
        List<String> out = file(21, 1, open, "set otheridnumber \"X1\"", "click advbar_cancel",
                open, "set otheridnumber \"X2\"", "op save", "focus itc_investor", "set investamount 1", "click advbar_cancel", "show").output();
        assertTrue(out.contains("open sitbp_nullpage addnew params={\"pageKey\":\"overseasap\",\"pageNumber\":\"itc_overseasperson\"}"));
        assertTrue(out.contains("update overseasap = {\"collapsible\":true}"));
        assertEquals(21L, Store.get().find("itc_overseasperson", 2147483648L).getLong("taxfile.id"));
        assertTrue(has(out, "open itc_overseasperson view pk=2147483648"));
        // The cancelled change to 1 is not kept, so the page shows the stored 10000.
        assertTrue(out.contains("form itc_investor view pk=701") && out.contains("  investamount = 10000"));
    }

    @Test
    void deleteIsHiddenOnAPageUnderReviewAndOnReadOnlyPages() {
        // In file 22, only bank card 502 is under review. Its delete button is hidden on the line
        // right after its open, and no other page hides delete.
        List<String> out = file(22, 1).output();
        assertEquals("visible advbar_delete = false", out.get(out.indexOf(out.stream()
                .filter(l -> l.startsWith("open itc_bankcard edit pk=502")).findFirst().get()) + 1));
        assertEquals(1, out.stream().filter("visible advbar_delete = false"::equals).count());
        List<String> readOnly = file(21, 0).output();
        // With editStatus 0, every page hides delete right after it opens.
        for (String page : new String[] {"employment view pk=601", "bankcard view pk=501", "investor view pk=701",
                "specialinfo view pk=801", "taxcontact view pk=901"}) {
            assertEquals("visible advbar_delete = false", readOnly.get(readOnly.indexOf(readOnly.stream()
                    .filter(l -> l.startsWith("open itc_" + page)).findFirst().get()) + 1));
        }
    }

    @Test
    void clearingAPageIsRefusedWhileAnotherUserEditsItAndOtherwiseConfirmedWithPermission() {
        // File 23's investor page is being edited by another user, so clearing gives a tip and
        // cancels the operation.
        List<String> locked = file(23, 1, "focus itc_investor", "click advbar_clear").output();
        assertEquals(List.of("tip: “投资者信息”正在被用户王五编辑，请稍后再试。", "cancel clear_donothing"), after(locked, "> click advbar_clear"));

        // Clearing confirmed on file 21 deletes both investor rows and logs the clear. A null page
        // then replaces the page, and its panel collapses.
        Host host = file(21, 1, "focus itc_investor", "click advbar_clear", "answer yes");
        List<String> done = after(host.output(), "> answer yes");
        assertEquals(List.of("store delete itc_investor 701", "store delete itc_investor 702",
                "log itc_investor: 清空: TF001，投资者信息清空成功。", "success: 删除成功。"), done.subList(0, 4));
        assertTrue(done.get(4).startsWith("open sitbp_nullpage addnew params={"));
        assertEquals("update investorap = {\"collapsible\":true}", done.get(5));

        host = file(21, 1, "focus itc_investor", "click advbar_clear");
        // An empty permission list for itc_investor removes the user's modify right, so the
        // confirmed clear fails with a permission error.
        Store.get().context().put("permItems", JSON.parseObject("{\"itc_investor\": []}"));
        host.runAll("answer yes", "click advbar_clear");
        // The next echoed line follows the error directly, so the failed clear output nothing
        // else.
        assertEquals(List.of("error: 您没有”投资者信息“的”修改“操作的功能权限。", "> click advbar_clear"), after(host.output(), "> answer yes"));
    }

    @Test
    void theBankCardPageShowsPicksAndClearsTheCard() {
        List<String> view = file(21, 2, "focus itc_bankcard", "show").output();
        assertTrue(view.contains("  provincename = 广东省"));
        // Clicking username opens a picker of the file's cards, 31 and 32 only. Returning 32 fills
        // the four card fields, and clearing the username clears the other three.
        List<String> out = file(21, 1, "focus itc_bankcard", "click username", "show", "return 32", "set username \"\"").output();
        assertTrue(out.contains("open sitbs_perbankcardf7 list caption=请选择银行卡"));
        assertTrue(has(out, "row 31:") && has(out, "row 32:") && !has(out, "row 33:"));
        assertTrue(after(out, "> return 32").containsAll(List.of("set perbankcard = 6222000032", "set perbankcardvid = 3201",
                "set provincename = 湖南省", "set username = 张三工资卡")));
        assertEquals(List.of("set username = ", "set perbankcard = null", "set perbankcardvid = null", "set provincename = null"),
                after(out, "> set username \"\""));
    }

    @Test
    void theBankCardListShowsEachCardsProvinceForOneFile() {
        Host host = new Host();
        // With taxfileid the list holds file 21's one card. Its row is two lines after the count,
        // because the columns line comes between. Without the param, card 502 is listed too.
        host.runAll(DATA, "open itc_bankcard list param.taxfileid=21L", "show", "open itc_bankcard list", "show");
        List<String> out = host.output();
        assertEquals("row 501: {username=张三, perbankcard.id=31, provincename=广东省}", out.get(out.indexOf("list itc_bankcard rows=1") + 2));
        assertTrue(out.contains("row 502: {username=李四, perbankcard.id=33, provincename=广东省}"));
    }

    @Test
    void employmentSituationIsOpenOnlyForEmployeeTypesFromTheStartDate() {
        // A start date of 2018-06-01 disables and clears employment situation, 2021-06-01 enables
        // it, and type 1040 disables it again.
        List<String> out = file(21, 1, "focus itc_employment", "set empdate \"2018-06-01\"", "set empdate \"2021-06-01\"",
                "set emptype 1040").output();
        assertEquals(List.of("set empdate = 2018-06-01", "enable empsituation = false", "set empsituation = null"),
                after(out, "> set empdate \"2018-06-01\"").subList(0, 3));
        // Index 1 skips the set echo at index 0 and reads the enable line that follows it.
        assertEquals("enable empsituation = true", after(out, "> set empdate \"2021-06-01\"").get(1));
        assertEquals("enable empsituation = false", after(out, "> set emptype 1040").get(1));
    }

    @Test
    void changingTheTypeToEmployeeInTheSameYearShowsThePromptAndAnExportedFileLocksTheType() {
        // Changing file 21's type to 1010 prompts to check this year's declared income and leaves
        // the type editable.
        List<String> out = file(21, 1, "focus itc_employment", "set taxpayertype 1010").output();
        assertTrue(out.contains("tip: 人员类型由其他改为雇员，请确认本年已申报的收入。"));
        assertFalse(out.contains("enable taxpayertype = false"));
        // With bsed set to 2025-02-01 before the change, no tip appears.
        out = file(21, 1, "focus itc_employment", "set bsed \"2025-02-01\"", "set taxpayertype 1010").output();
        assertFalse(has(out, "tip: "));
        // File 22's type is locked, and its page keeps bsed 2024-03-01.
        out = file(22, 1, "open itc_employment in=itc_taxbase", "show").output();
        assertTrue(out.contains("enable taxpayertype = false"));
        assertTrue(out.contains("  bsed = 2024-03-01"));
    }

    @Test
    void aResidencePermitHolderMustGiveTheOverseasFieldsAndTheTravelPermit() {
        // For file 22, the new overseas page marks six fields mandatory, and the id type picker
        // adds id 1030. For file 21, neither happens.
        List<String> out = file(22, 1, "open itc_overseasperson in=itc_taxbase", "f7 otheridtype").output();
        assertEquals(List.of("mandatory taxreason = true", "mandatory birthplace = true", "mandatory firstentrydate = true",
                "mandatory departdate = true", "mandatory otheridtype = true", "mandatory otheridnumber = true",
                "> f7 otheridtype", "f7 otheridtype sitbs_credentialstype filters=[enable = '1' AND (id = 1030)]"),
                after(out, "open itc_overseasperson addnew"));
        out = file(21, 1, "open itc_overseasperson in=itc_taxbase", "f7 otheridtype").output();
        assertEquals(List.of("> f7 otheridtype", "f7 otheridtype sitbs_credentialstype filters=[enable = '1']"),
                after(out, "open itc_overseasperson addnew"));
    }

    @Test
    void addressPickersNeedTheUpperLevelOfferItsDivisionsAndCascade() {
        // The city picker refuses until a province is chosen. The province picker lists 2 rows, 51
        // and 52, and 51 is returned. The city picker then lists 511 and 512, and 511 is returned.
        // Setting province 52 then clears the city.
        List<String> out = file(21, 1, "open itc_overseasperson in=itc_taxbase", "f7 addresscity", "f7 address", "show",
                "return 51", "f7 addresscity", "show", "return 511", "set address 52", "show").output();
        int first = out.indexOf("> f7 addresscity");
        assertEquals(List.of("tip: 请先选择上级行政区划。", "cancel f7 addresscity"), out.subList(first + 1, first + 3));
        assertTrue(out.contains("open bd_admindivision list") && out.contains("list bd_admindivision rows=2"));
        assertTrue(has(out, "row 51:") && has(out, "row 52:") && has(out, "row 511:") && has(out, "row 512:"));
        assertTrue(out.containsAll(List.of("set address = 广东省", "set addresscity = 深圳市", "set address = 湖南省")));
        assertTrue(after(out, "> set address 52").containsAll(List.of("set addresscity = null", "  addresscity = null", "  bsed = 2024-01-01")));
    }

    @Test
    void specialNumbersFollowTheirCheckboxesAndAnExportedFileLocksTheFlags() {
        // Both number fields start disabled. The martyrs family number follows its checkbox, and
        // unticking clears it.
        List<String> out = file(21, 1, "open itc_specialinfo in=itc_taxbase", "set martyrsfamily true", "set martyrsfamilynum \"M9\"",
                "set martyrsfamily false", "show").output();
        assertEquals(List.of("enable disabilitynum = false", "enable martyrsfamilynum = false"), after(out, "open itc_specialinfo addnew").subList(0, 2));
        assertEquals("enable martyrsfamilynum = true", after(out, "> set martyrsfamily true").get(1));
        assertEquals("enable martyrsfamilynum = false", after(out, "> set martyrsfamily false").get(1));
        assertTrue(out.contains("  martyrsfamilynum = null") && out.contains("  bsed = 2024-01-01"));
        // File 22 locks the three special flags.
        out = file(22, 1).output();
        assertTrue(out.containsAll(List.of("enable disability = false", "enable martyrsfamily = false", "enable oldandloney = false")));
    }

    @Test
    void anIdCardHoldersTaxpayerNumberIsLockedAndResidenceDivisionsCascade() {
        // File 22 leaves the taxpayer number editable, while file 21's contact page locks it.
        assertFalse(file(22, 1).output().contains("enable taxpayernum = false"));
        // The residence province clears its city and county. The city picker refuses without a
        // province. The registered residence picker opens, its f7 event is cancelled, and
        // returning 51 sets the province.
        List<String> out = file(21, 1, "focus itc_taxcontact", "set habitres 52", "f7 regpermrescity", "f7 regpermres", "return 51").output();
        assertTrue(out.contains("enable taxpayernum = false"));
        assertEquals(List.of("set habitres = 湖南省", "set habitrescity = null", "set habitrescounty = null"), after(out, "> set habitres 52").subList(0, 3));
        assertEquals(List.of("tip: 请先选择上级行政区划。", "cancel f7 regpermrescity"), after(out, "> f7 regpermrescity").subList(0, 2));
        assertEquals(List.of("open bd_admindivision list", "cancel f7 regpermres"), after(out, "> f7 regpermres").subList(0, 2));
        assertTrue(out.contains("set regpermres = 广东省"));
    }

    @Test
    void clearingASubInfoListChecksDataPermissionAndLocksAndTheOpenPageSeesItGone() {
        // Clearing the list of file 21 is confirmed and empties it. A second clear finds nothing.
        // Then the list closes and the still-open investor page reports that its data may be gone.
        Host host = file(21, 1, "open itc_investor list param.taxfileid=21L", "click tblclear", "answer yes", "show", "click tblclear",
                "close", "focus itc_investor", "click advbar_modifyafteraudit");
        List<String> out = host.output();
        assertEquals("confirm[deleteConfirm]: 将清空“投资者信息”的数据，确认继续？", out.get(out.indexOf("> click tblclear") + 1));
        assertEquals(List.of("store delete itc_investor 701", "store delete itc_investor 702", "success: 删除成功。"),
                out.subList(out.indexOf("> answer yes") + 1, out.indexOf("> answer yes") + 4));
        assertTrue(out.contains("list itc_investor rows=0"));
        assertEquals("tip: 没有需要清空的数据。", after(out, "> click tblclear").get(0));
        assertEquals("tip: 当前档案信息可能被删除，请检查。", after(out, "> click advbar_modifyafteraudit").get(0));

        // The list of file 22 is locked by another user, so its clear gives a tip. With the
        // permission removed, the clear gives the permission error.
        host.runAll("open itc_investor list param.taxfileid=22L", "click tblclear");
        assertEquals("tip: “投资者信息”正在被用户王五编辑，请稍后再试。", after(host.output(), "> click tblclear").get(0));
        Store.get().context().put("permItems", JSON.parseObject("{\"itc_investor\": []}"));
        host.run("click tblclear");
        assertEquals("error: 您没有”投资者信息“的”修改“操作的功能权限。", after(host.output(), "> click tblclear").get(0));
    }

    @Test
    void theSidePanelShowsTheLinkedSalaryFilesWithOrWithoutStoppedPayroll() {
        // The side panel lists 2 linked salary files with stopped payroll shown, and 1 with it
        // hidden.
        List<String> out = file(21, 1, "focus hsas_salaryfileextendnew", "show", "focus itc_taxfileside", "set isshowstoppayroll false",
                "focus hsas_salaryfileextendnew", "show").output();
        assertTrue(out.contains("list hsas_salaryfileextendnew rows=2") && out.contains("list hsas_salaryfileextendnew rows=1"));
        assertTrue(after(out, "> set isshowstoppayroll false").contains("row 71: {number=SF001, name=张三薪资档案, paystatus=1}"));
        Host host = new Host();
        // With status E, the side panel disables delete, new and modify-after-audit.
        host.runAll(DATA, "open itc_taxfileside param.taxfileid=21L param.status=\"E\"");
        assertTrue(host.output().containsAll(List.of("enable tbldelete = false", "enable tblnew = false", "enable tblmodifyafteraudit = false")));
    }

    @Test
    void salaryFilesAreLinkedReplacedAndUnlinkedThroughThePayrollService() {
        // Modify and delete with no selection give tips. New offers files 73 and 75, and 73 is
        // linked after a confirm. Selecting 71, modify replaces it with 75, and selecting 73,
        // delete unlinks it.
        List<String> out = file(21, 1, "focus itc_taxfileside", "click tblmodifyafteraudit", "click tbldelete", "click tblnew", "show",
                "return 73", "answer yes", "focus hsas_salaryfileextendnew", "select 71", "focus itc_taxfileside",
                "click tblmodifyafteraudit", "return 75", "answer yes", "focus hsas_salaryfileextendnew", "select 73",
                "focus itc_taxfileside", "click tbldelete", "answer yes").output();
        assertEquals("tip: 请选择要执行的数据。", out.get(out.indexOf("> click tblmodifyafteraudit") + 1));
        assertEquals("tip: 请选择要执行的数据。", out.get(out.indexOf("> click tbldelete") + 1));
        assertTrue(out.contains("list hsas_salaryfilef7 rows=2") && has(out, "row 73:") && has(out, "row 75:"));
        assertEquals("confirm[tblnew]: 同一时间点下关联的薪资档案已经存在，是否要增加新的薪资档案？", after(out, "> return 73").get(1));
        // The first confirmed answer saves the new link for 73.
        assertEquals("store save hsas_salarytaxfilerel 2147483648", out.get(out.indexOf("> answer yes") + 1));
        assertTrue(after(out, "> click tbldelete").contains("confirm[tbldelete]: 删除选择的1条记录后将无法恢复，确定要删除该记录吗？"));
        // The last confirmed answer deletes that same link.
        assertEquals("store delete hsas_salarytaxfilerel 2147483648", after(out, "> answer yes").get(0));
        // File 21 ends linked to 72 and 75, since 71 was replaced and 73 removed.
        assertEquals(List.of(72L, 75L), Store.get().rows("hsas_salarytaxfilerel").stream().filter(r -> r.getLong("taxfile.id") == 21L)
                .map(r -> r.getLong("salaryfile.id")).sorted().collect(Collectors.toList()));
    }

    @Test
    void theServicesRefusalIsShownAndUnlinkingTheLastFileWarnsAndEmptiesThePanel() {
        // On file 22, linking 71 is refused by the service, because 71 is linked elsewhere.
        // Unlinking 74, the only link, warns first.
        List<String> out = file(22, 1, "focus itc_taxfileside", "click tblnew", "return 71", "answer yes",
                "focus hsas_salaryfileextendnew", "select 74", "focus itc_taxfileside", "click tbldelete", "answer yes").output();
        // The service's refusal is the line right after the first confirmed answer.
        assertEquals("error: 薪资档案SF001已关联其他个税档案。", out.get(out.indexOf("> answer yes") + 1));
        assertEquals("confirm[tbldelete]: 删除该记录后，当前个税档案将不再关联任何薪资档案，是否继续？", after(out, "> click tbldelete").get(0));
        List<String> done = after(out, "> answer yes");
        assertEquals("store delete hsas_salarytaxfilerel 83", done.get(0));
        // Removing the last link shows the abandon null page and the empty-panel flex.
        assertTrue(done.get(1).startsWith("open sitbp_abandonnullpage addnew"));
        assertTrue(done.contains("visible flexempty = true"));
    }
}
