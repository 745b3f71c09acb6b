/*
 * Undoes references from tax source data to tax data. queryData selects source data at REFER
 * status or beyond, either by tax data id or, when rawCalTaskId is set, by tax file id limited to
 * that calculation task. The inherited group call fills srcDataOfUnit, so queryData must run
 * before handleUnit. For each unit, handleUnit requires the tax data to still be at REFER. It then
 * detaches the source rows and rebuilds the tax data from the rows still pointing at it, or
 * deletes it when none remain. It clears the person's reference flag once the person has no tax
 * data left in the task.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalUnit;

/**
 * 撤销引用税源数据：按人员时 id 为个税数据，按薪资核算任务（rawCalTaskId 非0）时为个税档案，只撤销来自该任务的税源数据。
 * 撤销的税源数据回到未引用；个税数据按余下的税源数据重算，没有余下的则删除
 */
public class TaskGuideRawDataReferRollbackTask extends TaskGuideRawDataReferTask {

    /**
     * Null or 0 means the ids are tax data ids. Any other value means the ids are tax file ids,
     * and only source data whose basic record came from this calculation task is rolled back.
     */
    private final Long rawCalTaskId;

    public TaskGuideRawDataReferRollbackTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Long rawCalTaskId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.rawCalTaskId = rawCalTaskId;
    }

    @Override
    protected List<TaxCalUnit> queryData(String key, List<?> ids) {
        List<QFilter> filters = new ArrayList<>(10);
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(filters, taxTaskEntity);
        // Unlike the parent, which takes only NEW rows, this keeps rows at REFER and any later
        // status. handleUnit then rejects units whose tax data has moved past REFER.
        filters.add(new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.REFER.getCode()));
        if (rawCalTaskId == null || rawCalTaskId == 0L) {
            filters.add(new QFilter("taxdata", "in", ids));
        } else {
            TaxTaskGuideServiceHelper.packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, filters);
            filters.add(new QFilter("taxfile.id", "in", ids));
            filters.add(new QFilter("taxdatabasic.rawcaltask.id", "=", rawCalTaskId));
        }
        return group(TaxTaskGuideServiceHelper.loadTaxSrcData(filters, "id"));
    }

    @Override
    protected String handleUnit(TaxCalUnit unit, List<DynamicObject> srcDatas, HRBaseServiceHelper taxDataHelper) {
        DynamicObject taxData = taxDataOf(unit);
        // Tax data that is missing (deleted, or outside the task filters) is reported with the
        // same locked message as tax data past REFER.
        if (taxData == null || !TaxDataBizStatusEnum.REFER.getCode().equals(taxData.getString("bizstatus"))) {
            return ResManager.loadKDString("个税数据已锁定，不能撤销引用。", "TaskGuideRawDataReferRollbackTask_0",
                "sit-itc-business");
        }
        // The source rows get tax data id 0, status NEW and a null reference record. The null
        // srcStatus marks their basic records as unreferenced and clears the fetch date.
        markSrcData(srcDatas, 0L, TaxDataBizStatusEnum.NEW, null, "refoprecord", null);
        // This runs after markSrcData has saved the rows, so the rolled-back rows no longer point
        // at this tax data and only the other referenced rows are summed.
        List<DynamicObject> rest = srcDataOf(taxData.getLong("id"));
        if (rest.isEmpty()) {
            taxDataHelper.deleteOne(taxData.getLong("id"));
        } else {
            sumItems(taxData, rest);
            taxDataHelper.saveOne(taxData);
        }
        // This checks every category of the person. The basic record keeps its referenced flag
        // while any tax data of the person remains in the task.
        if (TaxTaskGuideServiceHelper.loadTaxData(TaxTaskGuideServiceHelper.taxDataFilters(taxTaskEntity, null,
            new QFilter("taxfile.id", "=", unit.getTaxFileId()))).isEmpty()) {
            markBasic(unit.getTaxFileId(), null);
        }
        return null;
    }
}
