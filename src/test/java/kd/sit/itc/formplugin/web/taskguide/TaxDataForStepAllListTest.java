/*
 * Checks the guard shared by every step list of the guide: an open task must be chosen, an ended
 * or unavailable task refuses operations, buttons that need the calculate-guide lock stay off
 * without it, and a background operation's result is reported on close. step40 loads the guide
 * data into a new Host and opens a task's step-40 tab. afterProcess plants a JSON result under
 * dataOfPrevRequest in that list page's cache, runs afterprocessclose and returns only the lines
 * from that command on.
 */
package kd.sit.itc.formplugin.web.taskguide;

import static kd.sit.itc.formplugin.web.taskguide.TaxTaskGuideTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.mvc.cache.PageCache;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import standin.Host;
import standin.Session;

/** The guard every step list of the guide runs: the task, its end and lock, the operations it lets through. */
class TaxDataForStepAllListTest {

    /**
     * Returns the Host so a test can change caches or records before running more commands.
     */
    private static Host step40(long taskId) {
        Host host = new Host();
        host.runAll(TaxTaskGuideTest.DATA, "open itc_taxtask list", "link number " + taskId, "tab step40tabpageap");
        return host;
    }

    private static List<String> afterProcess(String cacheData) {
        Host host = step40(1001);
        // The page id comes from the open session, so the cache is written only after the tab is
        // open.
        new PageCache(Session.find("itc_taxdatastep1").getPageId()).put("dataOfPrevRequest", cacheData);
        host.run("op afterprocessclose");
        List<String> out = host.output();
        // Slicing from the echo drops the setup output.
        return out.subList(out.indexOf("> op afterprocessclose"), out.size());
    }

    @Test
    void anEndedTaskDisablesItsStepButtonsAndRefusesTheirOperationsAndUnknownOnes() {
        // Task 1002 has ended: its refer operation and the unknown "foo" are refused and
        // cancelled, while showexportresult still opens the export log.
        List<String> out = run("open itc_taxtask list", "link number 1002", "tab step40tabpageap", "op referallsalarydata",
                "op foo", "op showexportresult", "show");
        assertTrue(out.contains("enable btn_referallsalarydata = false"));
        assertTrue(out.contains("enable btn_taxconfirm = false"));
        assertTrue(out.contains("error: 个税任务结束后不允许进行引用全部税源数据操作"));
        assertTrue(out.contains("cancel referallsalarydata"));
        assertTrue(out.contains("error: 操作不被系统支持。"));
        assertTrue(out.contains("cancel foo"));
        assertEquals("open bos_exportlog list", out.get(out.size() - 4));
        assertEquals("list bos_exportlog rows=0", out.get(out.size() - 2), "another task's export is not listed");
        // Opening the step list without a task gives a tip and closes it.
        out = run("open itc_taxdatastep1 list");
        assertEquals(List.of("tip: 没有选中操作任务", "close itc_taxdatastep1"), out.subList(out.size() - 2, out.size()));
    }

    @Test
    void withoutTheLockTheLockedButtonsAreOffAndAnUnavailableTaskRefusesEveryOperation() {
        Host host = new Host();
        host.run(TaxTaskGuideTest.DATA);
        // The calculateguide lock on task 1001 is taken before the guide opens, so the guide runs
        // without it.
        MutexServiceHelper.require("itc_taxtask", "1001", "calculateguide");
        host.runAll("open itc_taxtask list", "link number 1001", "tab step40tabpageap");
        List<String> out = host.output();
        assertTrue(out.contains("enable btn_referallsalarydata = true"));
        assertTrue(out.contains("enable btn_more1 = false"));
        assertTrue(out.contains("enable btn_showexportresult3 = false"));
        // Task 1003 is unavailable, so even refresh is refused.
        out = run("open itc_taxtask list", "link number 1003", "tab step40tabpageap", "op refresh");
        assertEquals("error: 任务处于不可用状态。", out.get(out.size() - 2));
        assertEquals("cancel refresh", out.get(out.size() - 1));
    }

    @Test
    void aChangedTaskIsRefreshedOnceBeforeTheNextOperation() {
        Host host = step40(1001);
        // With the TASK_CHANGED flag set, clearcache gets exactly one tab update and refresh its
        // own one, and the flag is removed afterwards.
        AppCache.get("sitcs").put("TASK_CHANGED_1001", "1");
        host.runAll("op clearcache", "op refresh");
        List<String> out = host.output();
        int clear = out.indexOf("> op clearcache");
        int refresh = out.indexOf("> op refresh");
        assertEquals(1, out.subList(clear, refresh).stream().filter(l -> l.startsWith("update tabap")).count());
        assertEquals(1, out.subList(refresh, out.size()).stream().filter(l -> l.startsWith("update tabap")).count());
        assertNull(AppCache.get("sitcs").get("TASK_CHANGED_1001", String.class));
    }

    @Test
    void afterABackgroundOperationItsResultIsSummed() {
        List<String> out = afterProcess("{\"opName\":\"referallsalarydata\",\"toContinue\":true,\"statusIdMap\":{\"1\":[5001,5002]}}");
        assertTrue(out.contains("success: 引用全部税源数据操作完成，成功2条。"));
        assertTrue(out.contains("log bos_list: 引用全部税源数据: 引用全部税源数据操作完成，成功2条。"));
        // Worked example: keys 1 and 2 hold 5001 and 5002, key 3 holds 5003, giving 3 in all, 2
        // succeeded and 1 failed; 5003's message goes into the result dialog.
        out = afterProcess("{\"opName\":\"lock\",\"toContinue\":true,\"statusIdMap\":{\"1\":[5001],\"2\":[5002],\"3\":[5003]},"
                + "\"idMsgMap\":{\"5003\":\"TF003 王五：未引用\"}}");
        assertTrue(out.contains("log bos_list: 锁定: 锁定操作完成，共3条，成功2条，失败1条"));
        assertTrue(TaxTaskGuideTest.opened(out, "sitbp_operationresult addnew caption=锁定",
                "\"messages\":[\"TF003 王五：未引用\"],\"title\":\"锁定操作完成，共3条，成功2条，失败1条\""));
        // A failed declare opens the mark-declare failure dialog and writes no log line.
        out = afterProcess("{\"opName\":\"declare\",\"toContinue\":true,\"statusIdMap\":{\"3\":[5003]},\"idMsgMap\":{\"5003\":\"x\"}}");
        assertTrue(TaxTaskGuideTest.opened(out, "sitbp_operationresult", "\"title\":\"标记申报失败，1条记录不符合条件：\""));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("log ")));
        // With toContinue false, lock shows fatalMsg as a tip, while exportreport shows neither a
        // tip nor a success line.
        out = afterProcess("{\"opName\":\"lock\",\"toContinue\":false,\"fatalMsg\":\"没有可锁定的数据\"}");
        assertEquals("tip: 没有可锁定的数据", out.get(out.size() - 1));
        out = afterProcess("{\"opName\":\"exportreport\",\"toContinue\":false,\"fatalMsg\":\"x\"}");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("tip: ") || l.startsWith("success: ")));
    }
}
