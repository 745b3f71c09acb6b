/*
 * Links unreferenced tax source data to tax data. queryData loads NEW source rows for the given
 * ids and group splits them into units of one tax file and one tax category, keeping each unit's
 * rows in srcDataOfUnit. handleData then calls handleUnit for every unit. handleUnit checks the
 * category, the person and the lock state, then creates the tax data or reuses it, sums the item
 * values of old and new rows into it, and saves it. Next it points the source rows at it and flags
 * the source and person basic records as referenced. The static helpers are shared with the
 * reference rollback and lock rollback tasks.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 引用税源数据：所给的未引用税源数据按人员和个税种类汇总到个税数据（没有时新建），税源数据记下所引用的个税数据
 */
public class TaskGuideRawDataReferTask extends AbstractTaxTaskGuideTask<TaxCalUnit> {

    /** 每个计算单元（个税档案、个税种类）待引用的税源数据 */
    protected final Map<TaxCalUnit, List<DynamicObject>> srcDataOfUnit = new ConcurrentHashMap<>();

    public TaskGuideRawDataReferTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
    }

    @Override
    protected List<TaxCalUnit> queryData(String key, List<?> ids) {
        List<QFilter> filters = new ArrayList<>(8);
        // The ids go to the helper together with the task, so which field they match is decided
        // there, not here.
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(filters, taxTaskEntity, ids.toArray());
        filters.add(new QFilter("bizstatus", "=", TaxDataBizStatusEnum.NEW.getCode()));
        return group(TaxTaskGuideServiceHelper.loadTaxSrcData(filters, "id"));
    }

    /** 按人员和个税种类分组，记下各组的税源数据 */
    protected List<TaxCalUnit> group(DynamicObject[] srcDatas) {
        // The LinkedHashMap keeps units in the order their first source row was read. Each
        // file/category pair is built only once, so all of its rows land in the same srcDataOfUnit
        // list.
        Map<String, TaxCalUnit> units = new LinkedHashMap<>();
        for (DynamicObject srcData : srcDatas) {
            long taxFileId = srcData.getLong("taxfile.id");
            long categoryId = srcData.getLong("taxcategory.id");
            // The key joins both ids. For example, file 12 with category 3 gives "12_3", so a
            // second row of that pair reuses the same unit object.
            TaxCalUnit unit = units.computeIfAbsent(taxFileId + "_" + categoryId, k -> new TaxCalUnit(taxFileId, categoryId));
            srcDataOfUnit.computeIfAbsent(unit, k -> new ArrayList<>()).add(srcData);
        }
        return new ArrayList<>(units.values());
    }

    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        // The result starts as a success. A unit that fails is only added as a fail item, and the
        // other units of the batch still run.
        BatchResult<TaxCalUnit> result = new BatchResult<>(true, null);
        HRBaseServiceHelper taxDataHelper = new HRBaseServiceHelper("itc_taxdata");
        for (TaxCalUnit unit : dataBatch.getDataList()) {
            String error = handleUnit(unit, srcDataOfUnit.get(unit), taxDataHelper);
            if (error == null) {
                result.addSuccessResult(Collections.singletonList(unit));
            } else {
                result.addFailItem(unit, error);
            }
        }
        return result;
    }

    /** 引用一个计算单元的税源数据；不能引用的原因，引用了时为null */
    protected String handleUnit(TaxCalUnit unit, List<DynamicObject> srcDatas, HRBaseServiceHelper taxDataHelper) {
        // This is the person's basic record in this task, ignoring records with status "E".
        // Without one, the person is reported as not in the task.
        DynamicObject basic = new HRBaseServiceHelper("itc_taxdatabasic").queryOne("id", new QFilter[] {
            new QFilter("taxtask.id", "=", taxTaskEntity.getId()), new QFilter("taxfile.id", "=", unit.getTaxFileId()),
            new QFilter("status", "!=", "E")});
        DynamicObject taxData = taxDataOf(unit);
        String error = null;
        // Checks run in this order: the category must belong to the task, then the person, then
        // the lock. Only the first failing check is reported.
        if (taxTaskEntity.getTaxCategory(unit.getTaxCategoryId()) == null) {
            error = ResManager.loadKDString("个税任务中没有该个税种类。", "TaskGuideRawDataReferTask_0", "sit-itc-business");
        } else if (basic == null) {
            error = ResManager.loadKDString("人员不在个税任务中。", "TaskGuideRawDataReferTask_1", "sit-itc-business");
        } else if (taxData != null && !TaxDataBizStatusEnum.REFER.getCode().equals(taxData.getString("bizstatus"))) {
            error = ResManager.loadKDString("个税数据已锁定，不能引用税源数据。", "TaskGuideRawDataReferTask_2", "sit-itc-business");
        }
        if (error != null) {
            return error;
        }
        // This is a copy, so adding the earlier referenced rows does not change srcDatas.
        // markSrcData later receives only the newly referenced rows.
        List<DynamicObject> referred = new ArrayList<>(srcDatas);
        if (taxData == null) {
            // The first source row supplies the tax unit. If its own taxunit.id is 0, the tax unit
            // of its tax file is used instead.
            DynamicObject first = srcDatas.get(0);
            taxData = taxDataHelper.generateEmptyDynamicObject();
            taxData.set("taxtask", taxTaskEntity.getId());
            taxData.set("taxfile", unit.getTaxFileId());
            taxData.set("taxdatabasic", basic.getLong("id"));
            taxData.set("taxunit", first.getLong("taxunit.id") != 0L ? first.getLong("taxunit.id") : first.getLong("taxfile.taxunit.id"));
            taxData.set("taxcategory", unit.getTaxCategoryId());
            taxData.set("yearmonth", taxTaskEntity.yearMonth());
            taxData.set("status", "C");
            taxData.set("bizstatus", TaxDataBizStatusEnum.REFER.getCode());
        } else {
            // Rows already linked are included so the totals cover old and new rows together. For
            // example, an old row with item value 100 and a new row with 50 save as 150.
            referred.addAll(srcDataOf(taxData.getLong("id")));
        }
        sumItems(taxData, referred);
        taxData.set("refoprecord", taxTaskRecord);
        taxDataHelper.saveOne(taxData);
        // The source rows are linked to the id of the tax data saved just before. The reference
        // record is written to their refoprecord.
        markSrcData(srcDatas, taxData.getLong("id"), TaxDataBizStatusEnum.REFER, "1", "refoprecord", taxTaskRecord);
        markBasic(unit.getTaxFileId(), "1");
        return null;
    }

    /** 任务中人员该个税种类的有效个税数据 */
    protected DynamicObject taxDataOf(TaxCalUnit unit) {
        // Returns the first tax data found for the file and category within the task filters, or
        // null when there is none.
        List<DynamicObject> taxDatas = TaxTaskGuideServiceHelper.loadTaxData(TaxTaskGuideServiceHelper.taxDataFilters(
            taxTaskEntity, null, new QFilter("taxfile.id", "=", unit.getTaxFileId())
                .and(new QFilter("taxcategory.id", "=", unit.getTaxCategoryId()))));
        return taxDatas.isEmpty() ? null : taxDatas.get(0);
    }

    /** 引用了该个税数据的税源数据 */
    protected static List<DynamicObject> srcDataOf(long taxDataId) {
        // These are source rows pointing at the tax data, excluding status "E". They are returned
        // as a new mutable list.
        return new ArrayList<>(java.util.Arrays.asList(new HRBaseServiceHelper("itc_taxrawdata").loadDynamicObjectArray(
            new QFilter[] {new QFilter("taxdata", "=", taxDataId), new QFilter("status", "!=", "E")})));
    }

    /** 个税数据的各项目值为所给税源数据同一项目的合计 */
    protected static void sumItems(DynamicObject taxData, Collection<DynamicObject> srcDatas) {
        // Totals are kept per tax item id in first-seen order: slot 0 holds itemvalue and slot 1
        // holds calvalue. For example, rows with item 7 at (10, 8) and (5, 4) give one entry, 15
        // and 12.
        Map<Long, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject srcData : srcDatas) {
            for (DynamicObject entry : srcData.getDynamicObjectCollection("entryentity")) {
                BigDecimal[] sum = sums.computeIfAbsent(entry.getLong("taxitem.id"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(entry.getBigDecimal("itemvalue"));
                sum[1] = sum[1].add(entry.getBigDecimal("calvalue"));
            }
        }
        DynamicObjectCollection entries = taxData.getDynamicObjectCollection("entryentity");
        // The old entries are cleared, so items no longer present in any row disappear. An empty
        // row list leaves the tax data with no entries.
        entries.clear();
        sums.forEach((itemId, sum) -> {
            DynamicObject entry = entries.addNew();
            entry.set("taxitem", itemId);
            entry.set("itemvalue", sum[0]);
            entry.set("calvalue", sum[1]);
        });
    }

    /** 税源数据记下引用它的个税数据、业务状态和操作记录（recordField，撤销时为null），其税源数据基础记下引用状态（null为未引用） */
    protected static void markSrcData(List<DynamicObject> srcDatas, long taxDataId, TaxDataBizStatusEnum status, String srcStatus,
        String recordField, DynamicObject record) {
        // The rows are changed and saved first. Then the basic record of each row is loaded by id
        // and given srcStatus.
        List<Object> basicIds = new ArrayList<>(srcDatas.size());
        for (DynamicObject srcData : srcDatas) {
            srcData.set("taxdata", taxDataId);
            srcData.set("bizstatus", status.getCode());
            srcData.set(recordField, record);
            basicIds.add(srcData.getLong("taxdatabasic.id"));
        }
        new HRBaseServiceHelper("itc_taxrawdata").save(srcDatas.toArray(new DynamicObject[0]));
        HRBaseServiceHelper basicHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
        markSrcStatus(basicHelper, basicHelper.loadDynamicObjectArray(basicIds.toArray()), srcStatus);
    }

    /** 人员在任务中的引用状态（null为未引用） */
    protected void markBasic(long taxFileId, String srcStatus) {
        // This marks every basic record of the person in the task, including status "E", unlike
        // the lookup in handleUnit.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        markSrcStatus(helper, helper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("taxtask.id", "=", taxTaskEntity.getId()), new QFilter("taxfile.id", "=", taxFileId)}), srcStatus);
    }

    /** 记下引用状态（null为未引用）及取数时间，并保存 */
    private static void markSrcStatus(HRBaseServiceHelper helper, DynamicObject[] basics, String srcStatus) {
        for (DynamicObject basic : basics) {
            basic.set("srcstatus", srcStatus);
            // The fetch date is set to now when a status is given and cleared when srcStatus is
            // null.
            basic.set("caltaskgetdate", srcStatus == null ? null : new Date());
        }
        helper.save(basics);
    }

    @Override
    protected Long resultKey(TaxCalUnit unit) {
        // The key is the tax file id, so the units of two categories of one person share one
        // result key.
        return unit.getTaxFileId();
    }

    @Override
    protected DynamicObject resultData(TaxCalUnit unit) {
        // The first source row of the unit represents it. This assumes group has filled
        // srcDataOfUnit for the unit.
        return srcDataOfUnit.get(unit).get(0);
    }
}
