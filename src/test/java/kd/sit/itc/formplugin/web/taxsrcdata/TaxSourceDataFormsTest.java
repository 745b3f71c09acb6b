/*
 * Runs task 71's guide at one step tab through the run helper and DATA from
 * TaxPrepareDataListTest, then checks the source data list opened from that step. The tests also
 * cover the export log kept per task, the guide list's handling of a posted selection, the tax
 * item picker on a source record, and the payroll task picker dialogs. Some tests change stored
 * records with Store between host runs, so the order of loading, saving and running matters.
 */
package kd.sit.itc.formplugin.web.taxsrcdata;

import static kd.sit.itc.formplugin.web.taskguide.TaxPrepareDataListTest.DATA;
import static kd.sit.itc.formplugin.web.taskguide.TaxPrepareDataListTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/** The source data list and form, and the payroll task pickers of a tax task's guide. */
class TaxSourceDataFormsTest {
    /**
     * Every guide script in this class enters the guide at this tab before using its buttons.
     */
    private static final String STEP = "step40tabpageap";

    @Test
    void sourceDataListShowsItemColumnsDescriptionAndTheUpperStatusFilter() {
        // The status filter narrows the list, record 131 is exported, and the export log is shown
        // afterwards.
        List<String> out = run(71, STEP, "click btn_referspecialsalaryda1", "filter datastatus \"1\"", "show", "select 131",
                "click btn_exportbylist", "click btn_exportlog", "show");
        assertTrue(out.contains("visible btn_returndata = true"));
        // The tax file number column is fixed, and the item columns it_2101 to it_2202 follow the
        // plain fields.
        assertTrue(out.contains("columns [taxfile.number(fixed), taxfile.name, taxcategory.name, datastatus, "
                + "taxdatabasic.rawcaltask.name, remark, it_2101, it_2102, it_2201, it_2202]"));
        // With datastatus "1" the list shows two rows.
        assertTrue(out.contains("list itc_taxrawdata rows=2"));
        assertTrue(out.contains("row 131: {taxfile.number=TF001, taxfile.name=张三, taxcategory.name=正常工资薪金, datastatus=1, "
                + "taxdatabasic.rawcaltask.name=1月工资核算, remark=月度工资, it_2101=290, it_2102=null, it_2201=null, it_2202=null}"));
        // The export log ties an export to the list through a bizobject of the entity name plus
        // task id 71.
        assertTrue(out.stream().anyMatch(l -> l.contains("bizobject=itc_taxrawdata71") && l.contains("count=1")));
        DynamicObject task = Store.get().find("itc_taxtask", 71);
        task.set("taxtasktype", "2");
        // Setting task type 2 should hide the return data button.
        Store.get().save(task);
        Host host = new Host();
        host.runAll(DATA);
        // Loading DATA again resets the stored task, so the changed task is saved a second time
        // after the load and before the guide opens.
        Store.get().save(task);
        host.runAll("open itc_taxtaskguide param.taxTaskId=71", "tab " + STEP, "click btn_referspecialsalaryda1");
        assertTrue(host.output().contains("visible btn_returndata = false"));
    }

    @Test
    void exportLogShowsThisTasksExportsOnly() {
        Host host = new Host();
        host.runAll(DATA, "open itc_taxtaskguide param.taxTaskId=71", "tab " + STEP, "click btn_referspecialsalaryda1",
                "select 131", "click btn_exportbylist");
        // Giving the first log row a zero key and another entity's bizobject puts a log for
        // itc_taxdata71 in the store, and the log list must still show only one row for this list.
        DynamicObject other = Store.get().rows("bos_exportlog").get(0);
        other.setPkValue(0L);
        other.set("bizobject", "itc_taxdata71");
        Store.get().save(other);
        host.runAll("click btn_exportlog", "show");
        assertTrue(host.output().contains("list bos_exportlog rows=1"));
    }

    @Test
    void sourceDataListGivesItsGridViewForTheKey() {
        Host host = new Host();
        host.runAll(DATA, "open itc_taxtaskguide param.taxTaskId=71", "tab " + STEP, "click btn_referspecialsalaryda1");
        assertTrue(host.view().getControl("gridview") instanceof ListGridView);
    }

    @Test
    void guideListDropsSourceRowsFromASelection() {
        Host host = new Host();
        host.runAll(DATA, "open itc_taxtaskguide param.taxTaskId=71", "tab " + STEP);
        BillList list = ((ListView) host.view()).getBillList();
        Map<String, Object> post = new HashMap<>();
        // The post lists rows 1, 2 and 0 with keys 141, -134 and 142.
        post.put("selRows", new ArrayList<>(Arrays.asList(1, 2, 0)));
        post.put("selDatas", new ArrayList<>(Arrays.asList(Arrays.asList("141"), Arrays.asList("-134"), Arrays.asList("142"))));
        list.postBack(post);
        // The row with the negative key -134 is dropped, leaving 141 and 142 in posted order.
        assertEquals(Arrays.asList(141L, 142L), Arrays.asList(list.getSelectedRows().getPrimaryKeyValues()));
        assertEquals(true, list.getEntryState().get("needNest"));
        // An entry row click clears needNest without changing the two selected rows.
        list.entryRowClick(0);
        assertEquals(false, list.getEntryState().get("needNest"));
        assertEquals(2, list.getSelectedRows().size());
    }

    @Test
    void taxItemPickerNeedsACategoryAndIsFilteredByIt() {
        Host host = new Host();
        // The first pick is filtered by the record's category 1001; after the category is cleared,
        // the second pick shows a tip and is cancelled.
        host.runAll(DATA, "open itc_taxrawdata pk=131", "f7 taxitem row=0", "set taxcategory null", "f7 taxitem row=0");
        assertTrue(host.output().contains("f7 taxitem sitbs_taxitem filters=[taxcategories.fbasedataid_id = 1001]"));
        assertTrue(host.output().contains("tip: 请先录入个税种类。"));
        assertTrue(host.output().contains("cancel f7 taxitem"));
    }

    @Test
    void payrollTaskPickersOfferTheTasksAndReturnTheChoice() {
        // The first confirm has no task chosen and only shows a tip, and the second returns the
        // chosen task "112".
        List<String> out = run(71, STEP, "click btn_rollbacklockbytask", "op confirm", "set rawcaltask \"112\"", "op confirm");
        assertTrue(out.contains("open itc_selectrawcaltask addnew caption=撤销锁定操作确认 params={\"opEnum\":\"ROLLBACK_LOCK_BY_TASK\","
                + "\"rawCalTaskIds\":[111,112]}"));
        assertTrue(out.contains("items rawcaltask = [111:1月工资核算, 112:1月奖金核算]"));
        assertTrue(out.contains("caption confirmmsg = 确认对所选薪资核算任务下所有符合条件的记录做撤销锁定操作吗？"));
        assertTrue(out.contains("tip: 请选择薪资核算任务"));
        assertTrue(out.contains("return \"112\""));
        Host host = new Host();
        // The feedback variant returns the chosen task and option together as one JSON object.
        host.runAll(DATA, "open itc_selectrawcaltask_rf param.rawCalTaskIds=[111] param.opEnum=\"ROLLBACK_FEEDBACK\"",
                "set rawcaltask \"111\"", "set option \"2\"", "op confirm");
        assertTrue(host.output().contains("items rawcaltask = [111:1月工资核算]"));
        assertTrue(host.output().contains("return {\"caltask\":\"111\",\"option\":\"2\"}"));
    }
}
