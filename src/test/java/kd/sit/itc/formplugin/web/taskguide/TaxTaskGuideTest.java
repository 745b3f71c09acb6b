/*
 * Checks the tax task guide that opens from the task list, its step pages and the mutex lock it
 * holds on task 1001, plus the tax unit picker. Each test replays user lines, such as open, link,
 * tab, focus, close and answer, against the i6-guide data set. It then asserts on the recorded
 * output lines, on rows in Store and on the lock state in MutexServiceHelper. The lock is shared
 * state between the guide and the tests: a test can take it first to simulate another holder, and
 * locked probes it afterwards.
 */
package kd.sit.itc.formplugin.web.taskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.itc.formplugin.web.Jobs;
import standin.Host;
import standin.Store;

/** The guide of a tax task opened from the task list, its steps and lock, and the tax unit picker. */
public class TaxTaskGuideTest {
    /**
     * The first script line that loads the data set; run and the Host tests both start from it,
     * and TaxFileDeclarePluginTest reuses it through run.
     */
    public static final String DATA = "data src/test/resources/data/i6-guide.json";

    /**
     * Prepends the data line to the given lines, runs them all in one job and returns every output
     * line in order.
     */
    public static List<String> run(String... lines) {
        return Jobs.run(DATA, lines);
    }

    /**
     * Params is matched as a substring, so a fragment of the JSON such as "\"hasLock\":false" is
     * enough to identify the opened form.
     */
    public static boolean opened(List<String> out, String form, String params) {
        return out.stream().anyMatch(l -> l.startsWith("open " + form) && l.contains(params));
    }

    /**
     * The probe reports true when require fails for task 1001 under this operation key, which
     * means some other holder has the lock.
     */
    private static boolean locked(String opKey) {
        boolean free = MutexServiceHelper.require("itc_taxtask", "1001", opKey).isSuccess();
        MutexServiceHelper.release("itc_taxtask", "1001", opKey);
        return !free;
    }

    @Test
    void theGuideTakesTheLockShowsTheStepAndRefreshesTheTaskListWhenClosed() {
        Host host = new Host();
        // Linking number 1001 opens the guide form, and the tab line switches it to the step 10
        // page, which opens the person declaration list with hasLock true.
        host.runAll(DATA, "open itc_taxtask list", "link number 1001", "tab step10tabpageap");
        List<String> out = host.output();
        assertTrue(out.contains("open itc_taxtaskguide addnew caption=个税任务 - 202401 params={\"taxTaskId\":1001}"));
        assertTrue(out.contains("tab stepstabap = step10tabpageap"));
        assertTrue(opened(out, "itc_persondeclare list", "\"hasLock\":true,\"stepCode\":\"step10\",\"taxTaskId\":1001"));
        assertTrue(locked("calculateguide"));
        // The task is renamed in the store while the guide is still open, so the later row check
        // can only pass if closing the guide reloads the list.
        DynamicObject task = Store.get().find("itc_taxtask", 1001L);
        task.set("name", "改名");
        Store.get().save(task);
        // Show on the refocused task list prints its rows, including row 1001 with its current
        // name.
        host.runAll("focus itc_taxtaskguide", "close", "focus itc_taxtask", "show");
        out = host.output();
        assertTrue(out.contains("close itc_taxtaskguide"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 1001:") && l.contains("name=改名")), "the task list was refreshed");
        // After the guide closes, the lock can be taken again, so the guide released it.
        assertFalse(locked("calculateguide"));
    }

    @Test
    void anotherGuideHoldingTheLockGivesATipAndTheStepHasNoLock() {
        Host host = new Host();
        host.run(DATA);
        // The lock is taken under the same operation key the guide uses, so the guide cannot
        // acquire it and only shows a tip.
        MutexServiceHelper.require("itc_taxtask", "1001", "calculateguide");
        host.runAll("open itc_taxtask list", "link number 1001", "tab step10tabpageap", "focus itc_taxtaskguide", "close");
        List<String> out = host.output();
        assertTrue(out.contains("tip: 数据正在进行“calculateguide”操作，已被锁定，请稍后再试。"));
        assertTrue(opened(out, "itc_persondeclare list", "\"hasLock\":false"));
        // Without the lock, the step page disables the export-and-mark operation.
        assertTrue(out.contains("enable exportdeclareandmark = false"));
        assertTrue(locked("calculateguide"), "a guide without the lock leaves it to its holder");
    }

    @Test
    void anotherOperationHoldingTheLockAsksAndClosesTheGuide() {
        Host host = new Host();
        host.run(DATA);
        // The lock is held under a different operation key ("modify"), so the guide asks a confirm
        // with the closeCurrentMainTab callback instead of a tip; "answer ok" confirms it and the
        // guide closes.
        MutexServiceHelper.require("itc_taxtask", "1001", "modify");
        host.runAll("open itc_taxtask list", "link number 1001", "answer ok");
        List<String> out = host.output();
        assertTrue(out.contains("confirm[closeCurrentMainTab]: 数据正在进行“modify”操作，已被锁定，请稍后再试。"));
        assertTrue(out.contains("close itc_taxtaskguide"));
    }

    @Test
    void aPreparedLocalTaskOpensItsGuideOnStep40AndADeletedTaskShowsItsError() {
        // Task 1002 opens the local-calculation variant of the guide on step 40. The last line
        // opens a guide for id 9999, which is absent from the data, so its error must be the final
        // output line.
        List<String> out = run("open itc_taxtask list", "link number 1002", "open itc_taxtaskguide param.taxTaskId=9999");
        assertTrue(out.contains("open itc_taxtaskguide_localcal addnew caption=个税任务 - 202401 params={\"taxTaskId\":1002}"));
        assertTrue(out.contains("tab stepstabap = step40tabpageap"));
        assertEquals("error: 个税任务已被删除。", out.get(out.size() - 1));
    }

    @Test
    void theTaxUnitPickerOffersTheGivenUnitsAndReturnsTheChosenOne() {
        // taxUnitMap is passed as a JSON string mapping unit id to name. The first confirm has
        // nothing picked and only gives a tip; after "12" is set, the second confirm returns it
        // and closes the picker.
        List<String> out = run("open itc_selecttaxunit param.taxUnitMap=\"{\\\"11\\\":\\\"北京单位\\\",\\\"12\\\":\\\"上海单位\\\"}\""
                + " param.description=请选择纳税单位", "op confirm", "set taxunit \"12\"", "op confirm");
        assertTrue(out.contains("items taxunit = [11:北京单位, 12:上海单位]"));
        assertTrue(out.contains("caption taxunit = 请选择纳税单位"));
        assertTrue(out.contains("tip: 请选择纳税单位。"));
        assertTrue(out.contains("return \"12\""));
        assertEquals("close itc_selecttaxunit", out.get(out.size() - 1));
    }
}
