/*
 * Checks the tax file form on the i3-taxfile data, reusing run and has from TaxFileListTest. It
 * covers a new file opened from the list, with its region, pickers and employee checks, and the
 * first save, which either opens the file's container or offers to refer the person's older file.
 * It also covers the licence checks that audit and save-after-audit run on an existing file.
 * Assertions read the output lines and the itc_taxfile, itc_employment and itc_taxcontact rows in
 * Store.
 */
package kd.sit.itc.formplugin.web.tax;

import static kd.sit.itc.formplugin.web.tax.TaxFileListTest.has;
import static kd.sit.itc.formplugin.web.tax.TaxFileListTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Store;

/** The tax file form: a new file from the list, and the licence checks of an open file. */
class TaxFileEditTest {

    @Test
    void aNewFileTakesItsApplicationsRegionAndChecksTheEmployee() {
        // The f7 lines only print each picker's filters, without picking anything. Of the three
        // employees set in turn, two are rejected with the errors checked below, and the accepted
        // one fills personversion and person.
        List<String> out = run("open itc_taxfile list", "op new", "f7 empgroup", "f7 taxunit", "f7 org",
                "set employee 34", "set employee 33", "set employee 35", "show");
        assertTrue(out.contains("open itc_taxfile addnew"));
        assertTrue(out.contains("update advconap = {\"collapsible\":false,\"s\":{\"m\":{\"t\":\"-30px\"}},\"text\":\"\"}"));
        assertTrue(out.contains("enable taxregion = false"));
        assertTrue(out.contains("  taxregion = 中国"));
        assertTrue(out.contains("mandatory emptypetmp = true"));
        // The employee group picker carries two id filters, so only group 501, which passes both,
        // can be offered.
        assertTrue(out.contains("f7 empgroup hrcs_empgroup filters=[id in [501], id in [501, 502]]"));
        assertTrue(out.contains("f7 taxunit hbss_taxunit filters=[id in [801]]"));
        assertTrue(out.contains("f7 org bos_org filters=[] params={\"range\":[100]}"));
        assertTrue(out.contains("error: 没有人员信息。"));
        assertTrue(out.contains("error: 人员P003的证件号码未维护，请先维护报税人信息。"));
        assertTrue(out.contains("set personversion = 7015"));
        assertTrue(out.contains("  person = 孙七"));
    }

    @Test
    void theFirstSaveOpensTheFileOrAsksToReferThePersonsOlderFile() {
        // Each save first checks the required fields: the first save names all three, and the
        // second names only the one still missing. Only the third save reaches the store.
        List<String> out = run("open itc_taxfile list", "op new", "op save", "set employee 35", "set taxpayertypetmp 91", "op save",
                "set emptypetmp 92", "op save");
        assertTrue(out.contains("tip: 请填写必录项：员工、纳税人类型、任职受雇从业类型。"));
        assertTrue(out.contains("tip: 请填写必录项：任职受雇从业类型。"));
        // Exactly one save of itc_taxfile shows that the saves with missing fields stopped before
        // the store.
        assertEquals(1, out.stream().filter(l -> l.startsWith("store save itc_taxfile")).count());
        assertTrue(out.contains("close itc_taxfile"));
        assertTrue(has(out, "open itc_taxbase addnew params={\"appId\":\"itc\",\"editStatus\":2,"));
        assertTrue(has(out, "open itc_employment view pk="), "the types entered make the file's employment row");

        // Employee 32 already has file 22 (TF002), so the first save asks to refer it; yes opens
        // the container with referOldFileId 22. The pages are then saved, and the file is saved
        // again.
        out = run("open itc_taxfile list", "op new", "set employee 32", "set taxpayertypetmp 91", "set emptypetmp 92",
                "op save", "answer yes", "focus itc_taxcontact", "op save", "focus itc_taxfile", "op save");
        List<kd.bos.dataentity.entity.DynamicObject> employments = Store.get().rows("itc_employment");
        // The employment row is written from the two types entered on the form, and the second
        // save of the file does not add another.
        assertEquals(1, employments.size(), "saving the file again writes no second row");
        assertEquals(91L, employments.get(0).getLong("taxpayertype.id"));
        assertEquals(92L, employments.get(0).getLong("emptype.id"));
        // Referring reopens the employment page that the new file already has for edit, while
        // pages the file lacks open as new with the old file's values.
        assertTrue(has(out, "open itc_employment edit pk=" + employments.get(0).getPkValue()), "referring fills only the pages the file lacks");
        assertTrue(has(out, "open itc_taxcontact addnew "), "a page the new file lacks opens as new with the old file's values");
        // Row index 1 is the second contact row, the copy saved for the new file. Its taxpayer
        // number comes from the old file, and its file id is above 22, so it belongs to the new
        // file.
        assertEquals("TPN-22", Store.get().rows("itc_taxcontact").get(1).getString("taxpayernum"));
        assertTrue(Store.get().rows("itc_taxcontact").get(1).getLong("taxfile.id") > 22L);
        assertTrue(out.contains("confirm[confirm_callback_refer_latest]: 是否要引用旧档案TF002的信息？"));
        assertTrue(has(out, "open itc_taxbase addnew params={\"appId\":\"itc\",\"editStatus\":1,\"isOnlyView\":\"false\",\"personid\":\"12\","
                + "\"referOldFileId\":22,"));
        assertTrue(has(out, "open itc_taxfile edit pk="), "a file opened to write opens its pages to edit");

        // Answering no opens the container without referOldFileId, as for a person with no older
        // file.
        out = run("open itc_taxfile list", "op new", "set employee 32", "set taxpayertypetmp 91", "set emptypetmp 92",
                "op save", "answer no");
        assertTrue(has(out, "open itc_taxbase addnew params={\"appId\":\"itc\",\"editStatus\":2,"));
        assertFalse(out.stream().anyMatch(l -> l.contains("referOldFileId")));
    }

    @Test
    void auditAndSaveAfterAuditCheckTheLicence() {
        // File 22 fails audit and save-after-audit on the licence count. Setting taxstatus "0"
        // lets save-after-audit through.
        List<String> out = run("open itc_taxfile list", "link number 22", "focus itc_taxfile", "op audit", "op saveafteraudit",
                "set taxstatus \"0\"", "op saveafteraudit");
        // Exactly two licence errors: one for audit, one for the first save-after-audit.
        assertEquals(2, out.stream().filter("error: 许可数量不足：需要1个，可用0个。"::equals).count());
        assertTrue(out.contains("cancel audit"));
        assertTrue(out.contains("cancel saveafteraudit"));
        assertEquals("0", Store.get().find("itc_taxfile", 22L).getString("taxstatus"), "a file not calculated needs no licence");

        out = run("open itc_taxfile list", "link number 21", "focus itc_taxfile", "set bsed \"2024-02-01\"", "op saveafteraudit");
        assertTrue(out.contains("store save itc_taxfile 21"));
        // The first 27 characters are exactly "open itc_taxfile view pk=21"; the params that
        // follow on the second-to-last line are not compared.
        assertEquals("open itc_taxfile view pk=21", out.get(out.size() - 2).substring(0, 27), "the page shows the saved file");
    }
}
