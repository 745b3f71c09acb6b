/*
 * Items are pairs of a person's basic record and one of their `itc_taxdeduct` rows imported into
 * this task. `handleData` replaces the base flow, so `check`, `change` and `save` are not used
 * here. Each referenced deduction fails, and each other one is deleted at once. `resultKey` and
 * `resultData` let the base summary key results by the person's id while reading the taxfile
 * number and name from the deduction row. A person with several deductions yields several items
 * with the same key, so that id can appear more than once in the status lists.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 清除导入的专项附加扣除：所给人员（itc_taxdatabasic id）在任务中导入的、未被引用的专项附加扣除数据删除
 */
public class RollbackImportSADTask extends AbstractTaxTaskGuideTask<Pair<DynamicObject, DynamicObject>> {

    public RollbackImportSADTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
    }

    /** 人员和他的一条专项附加扣除数据 */
    @Override
    protected List<Pair<DynamicObject, DynamicObject>> queryData(String key, List<?> ids) {
        // Limited to the current task and to the given basic-record ids, so deductions of other
        // tasks are never touched.
        DynamicObject[] deducts = new HRBaseServiceHelper("itc_taxdeduct").loadDynamicObjectArray(new QFilter[] {
            new QFilter("taxtask.id", "=", taxTaskEntity.getId()), new QFilter("taxdatabasic.id", "in", ids)});
        List<Pair<DynamicObject, DynamicObject>> pairs = new ArrayList<>(deducts.length);
        for (DynamicObject deduct : deducts) {
            // The basic record is kept only to give the result its key.
            pairs.add(new Pair<>(deduct.getDynamicObject("taxdatabasic"), deduct));
        }
        return pairs;
    }

    @Override
    protected BatchResult<Pair<DynamicObject, DynamicObject>> handleData(
        DataBatch<Pair<DynamicObject, DynamicObject>> dataBatch) {
        BatchResult<Pair<DynamicObject, DynamicObject>> result = new BatchResult<>(true, null);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdeduct");
        for (Pair<DynamicObject, DynamicObject> pair : dataBatch.getDataList()) {
            // A deduction whose `refstatus` is YES fails with a message and is kept.
            if (YesOrNoEnum.isYes(pair.getSecond().getString("refstatus"))) {
                result.addFailItem(pair, ResManager.loadKDString("专项附加扣除已被引用，不能清除。", "RollbackImportSADTask_0",
                    "sit-itc-business"));
                continue;
            }
            // Deleted one row at a time, so deletions done before an exception stay in effect.
            helper.deleteOne(pair.getSecond().getPkValue());
            result.addSuccessResult(Collections.singletonList(pair));
        }
        return result;
    }

    @Override
    protected Long resultKey(Pair<DynamicObject, DynamicObject> pair) {
        // The key is the basic-record id, matching the ids the task was given.
        return pair.getFirst().getLong("id");
    }

    @Override
    protected DynamicObject resultData(Pair<DynamicObject, DynamicObject> pair) {
        // The deduction row feeds the failure message's taxfile number and person name.
        return pair.getSecond();
    }
}
