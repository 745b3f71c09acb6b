/*
 * Builds and maintains a tax task's per-person basic rows from the task's current tax files.
 * currentTaxFiles supplies a boid-keyed map of the current, status C, enabled files under the
 * task's tax units. confirmVersion compares that map with the task's basic rows that are not in
 * status E. It can re-point or void existing rows through assignCurrentFiles, then hands the
 * remaining new files to a multi-threaded InitTaxDataBasicTask. finishInit recounts persons per
 * unit and in total, and moves a task out of the initialising status.
 */
package kd.sit.itc.business.taxtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.InitTaxDataBasicTask;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * 个税任务人员基础信息（itc_taxdatabasic）的初始化
 */
public class InitTaxDataBasicHelper {

    private InitTaxDataBasicHelper() {
    }

    /**
     * 按当前个税档案确认任务的人员：新进任务纳税单位的档案初始化，已有人员换到档案的当前版本（update），
     * 不再属于任务的作废（status E）；最后重算各纳税单位人数，初始化中的任务置为初始化完成
     */
    public static void confirmVersion(TaxTaskEntity taxTaskEntity, IFormView view, boolean update) {
        Map<Long, DynamicObject> taxFiles = currentTaxFiles(taxTaskEntity);
        QFilter filter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
        filter.and("status", "!=", "E");
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").loadDynamicObjectArray(new QFilter[] {filter});
        // Reassignment has to run before the removal loop. Here, rows whose file has left the task
        // are set to status E; when update is false, rows keep their old file.
        if (update) {
            assignCurrentFiles(taxFiles, Arrays.asList(basics));
        }
        for (DynamicObject basic : basics) {
            // Removing every boid that already has a row leaves only files with no basic row yet.
            // Example: current boids 10, 20 and 30, with rows for 10 and 40, leave 20 and 30 to
            // initialise.
            taxFiles.remove(TaxFileServiceHelper.boId(basic.getDynamicObject("taxfile")));
        }
        if (taxFiles.isEmpty()) {
            // When there is nothing new to add, the task is finished right away and marked
            // successful.
            finishInit(taxTaskEntity.getId(), true);
            afterConfirm(view, basics.length);
            return;
        }
        List<Long> taxFileIds = new ArrayList<>(taxFiles.size());
        taxFiles.values().forEach(file -> taxFileIds.add(file.getLong("id")));
        InitTaxDataBasicTask task = new InitTaxDataBasicTask(taxTaskEntity, null);
        task.addData(500, taxFileIds);
        MultiThreadTaskExecutor.execute(task, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
            SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        // basics.length was taken before any row was set to status E, so in the example above the
        // total passed is 2 + 2 = 4.
        afterConfirm(view, basics.length + taxFileIds.size());
    }

    /**
     * 在界面上确认时：处理的人数放入页面缓存 totalNum，进度关闭时回调界面（afterprocessclose）
     */
    private static void afterConfirm(IFormView view, int total) {
        // With a null view, no page cache or progress form is touched.
        if (view == null) {
            return;
        }
        view.getPageCache().put("totalNum", String.valueOf(total));
        Map<String, Object> cond = new HashMap<>(2);
        cond.put("closeCallBack", new CloseCallBack((String) null, "afterprocessclose"));
        ProcessHandler handler = new BaseProcessHandler();
        handler.open(view, ResManager.loadKDString("更新个税人员", "InitTaxDataBasicHelper_0", "sit-itc-business"), cond);
        // The progress form is opened and closed at once with an empty result; its close callback,
        // afterprocessclose, is what reaches the page.
        handler.close(new HashMap<>(0));
    }

    /**
     * 需初始化的个税档案：任务各纳税单位下已审核、可用的当前版本档案，档案boid -> 档案id
     */
    public static Map<Long, Long> getInitedTaxFileIdMap(TaxTaskEntity taxTaskEntity) {
        Map<Long, Long> map = new LinkedHashMap<>(16);
        currentTaxFiles(taxTaskEntity).forEach((boId, file) -> map.put(boId, file.getLong("id")));
        return map;
    }

    /**
     * 按最新个税档案更新所给的人员基础信息，返回更新后的数据（含 id、status）
     */
    public static List<DynamicObject> updateAssignTaxDataBasicDys(IFormView view, TaxTaskEntity taxTaskEntity,
        List<DynamicObject> taxDataBasics) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        List<DynamicObject> basics = new ArrayList<>(taxDataBasics.size());
        for (List<DynamicObject> part : Lists.partition(taxDataBasics, 500)) {
            // Rows are reloaded by id in chunks of 500; ids that no longer load are simply absent
            // from the result.
            basics.addAll(Arrays.asList(helper.loadDynamicObjectArray(part.stream().map(dy -> dy.getLong("id")).toArray())));
        }
        return assignCurrentFiles(currentTaxFiles(taxTaskEntity), basics);
    }

    /**
     * 人员基础信息换到其档案的当前版本（taxFiles：档案boid -> 当前版本），档案已不在任务的纳税单位下（或已不可用）时作废；保存并返回
     */
    private static List<DynamicObject> assignCurrentFiles(Map<Long, DynamicObject> taxFiles, List<DynamicObject> basics) {
        for (DynamicObject basic : basics) {
            // The lookup uses the boid of the row's current file, so a row still pointing at an
            // older version finds that boid's current version.
            DynamicObject taxFile = taxFiles.get(TaxFileServiceHelper.boId(basic.getDynamicObject("taxfile")));
            if (taxFile == null) {
                basic.set("status", "E");
            } else {
                basic.set("taxfile", taxFile.getLong("id"));
                basic.set("taxunit", taxFile.getLong("taxunit.id"));
            }
        }
        // Every row is saved, including those just set to status E.
        new HRBaseServiceHelper("itc_taxdatabasic").save(basics.toArray(new DynamicObject[0]));
        return basics;
    }

    /**
     * 初始化结束：重算任务各纳税单位的人数和总人数；初始化中的任务成功时置为初始化完成，否则回到初始状态以便再次保存时重做，
     * 其他状态（如更新个税人员时）不变
     */
    public static void finishInit(Long taxTaskId, boolean success) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTask = taskHelper.loadSingle(taxTaskId);
        if (taxTask == null) {
            return;
        }
        QFilter filter = new QFilter("taxtask.id", "=", taxTaskId);
        filter.and("status", "!=", "E");
        Map<Long, Integer> counts = new HashMap<>(16);
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("id,taxunit", new QFilter[] {filter});
        for (DynamicObject basic : basics) {
            // Rows are counted per unit: units 5, 5 and 7 give 5 → 2 and 7 → 1. An entry for unit
            // 9 then gets 0, and the task total is 3.
            counts.merge(basic.getLong("taxunit.id"), 1, Integer::sum);
        }
        for (DynamicObject entry : taxTask.getDynamicObjectCollection("taxtaskunitentry")) {
            entry.set("taxfilenum", counts.getOrDefault(entry.getLong("taxunit.id"), 0));
        }
        taxTask.set("taxpersoncount", basics.length);
        // Only an initialising task changes status; on failure it goes back to DEFAULT.
        if (TaxTaskStatusEnum.INITING.match(taxTask.getString("taskstatus"))) {
            taxTask.set("taskstatus", (success ? TaxTaskStatusEnum.INIT_FINISH : TaxTaskStatusEnum.DEFAULT).getCode());
        }
        taskHelper.updateOne(taxTask);
    }

    private static Map<Long, DynamicObject> currentTaxFiles(TaxTaskEntity taxTaskEntity) {
        Map<Long, DynamicObject> taxFiles = new LinkedHashMap<>(16);
        Long[] taxUnitIds = taxTaskEntity.taxUnitIds();
        // With no tax units there is no query, and the map is empty.
        if (taxUnitIds.length == 0) {
            return taxFiles;
        }
        QFilter filter = new QFilter("taxunit.id", "in", Arrays.asList(taxUnitIds));
        filter.and("iscurrentversion", "=", "1");
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        for (DynamicObject taxFile : new HRBaseServiceHelper("itc_taxfile").query("id,boid,taxunit",
            new QFilter[] {filter}, "number asc")) {
            // Entries are keyed by boid in number order; if two current versions shared a boid,
            // the later one would replace the earlier.
            taxFiles.put(TaxFileServiceHelper.boId(taxFile), taxFile);
        }
        return taxFiles;
    }
}
