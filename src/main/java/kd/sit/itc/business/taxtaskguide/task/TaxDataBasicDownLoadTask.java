/*
 * Exports the basic tax records of the given people, with their special additional deduction
 * items, to one workbook. Callers add id lists with addData and may set the deduction items with
 * setDeductionItems before the run. beforePrepareDataBatch creates the export. For each batch,
 * queryData loads the basic records and the people's deduction data and builds one text row per id
 * in list-column order. handleData writes the rows, and afterHandleDataBatch finishes the export
 * before calling the parent.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.ItcCommConstants;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 导出人员基础信息（含专项附加扣除项目）
 */
public class TaxDataBasicDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    private final String exportType;

    /**
     * When this is null or empty, no column is read from deduction data, and every column comes
     * from the basic record.
     */
    private TaxItemEntity[] deductionItems;

    public TaxDataBasicDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList, String exportType) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.exportType = exportType;
    }

    public void setDeductionItems(TaxItemEntity[] deductionItems) {
        this.deductionItems = deductionItems;
    }

    /**
     * 以 dataKey 为名加入要导出的数据id，每批 batchSize 条，同时处理 parallel 批
     */
    public void addData(String dataKey, int batchSize, List<Object> ids, int parallel) {
        // The id count is the item's total, split into batches of batchSize.
        dataItemMap.put(dataKey, new DataItem<>(dataKey, ids.size(), batchSize, parallel, ids));
    }

    private GuideListExport export;

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // The export is logged under "itc_taxpreparedata" plus the task id, with the request trace
        // id as its last argument.
        export = new GuideListExport(billList, "itc_taxpreparedata" + taxTaskEntity.getId(),
            ResManager.loadKDString("数据准备", "TaxDataBasicDownLoadTask_0", "sit-itc-business") + "_" + taxTaskEntity.getNumber(),
            dataItemMap.values(), RequestContext.get().getTraceId());
        return BaseResult.success(null);
    }

    /** 人员的列表列，专项附加扣除项目列（ti_）取所给扣除项目的值 */
    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> ids) {
        Map<Object, DynamicObject> basics = new HashMap<>();
        for (DynamicObject basic : new HRBaseServiceHelper("itc_taxdatabasic").loadDynamicObjectArray(ids.toArray())) {
            basics.put(basic.getPkValue(), basic);
        }
        Map<Long, Map<String, Object>> deductions = TaxDataBasicInitTask.queryDeductionData(taxTaskEntity,
            ItcCommConstants.NORMAL_SALARY_INCOME_ID, Collections.singletonList(new QFilter("taxdatabasic.id", "in", ids)));
        Set<String> itemKeys = new HashSet<>();
        for (TaxItemEntity item : deductionItems == null ? new TaxItemEntity[0] : deductionItems) {
            itemKeys.add(TaxDataBasicInitTask.keyFromItemNumber(item.getNumber()));
        }
        List<Map<String, Object>> rows = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // The id passes through a String so a number or a text id both become the Long used as
            // the key. Ids whose record was not loaded produce no row.
            DynamicObject basic = basics.get(Long.valueOf(String.valueOf(id)));
            if (basic == null) {
                continue;
            }
            Map<String, Object> deduction = deductions.getOrDefault(basic.getLong("taxfile.boid"), Collections.emptyMap());
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] column : export.columns()) {
                // A deduction column takes the itemvalue of the matching deduction entry, or null
                // when the person has none. Any other column reads the basic record's field.
                Object value = itemKeys.contains(column[0])
                    ? deduction.get(column[0]) == null ? null : ((DynamicObject) deduction.get(column[0])).get("itemvalue")
                    : basic.get(column[0]);
                row.put(column[0], GuideListExport.text(value, basic.getDataEntityType().getProperty(column[0])));
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        return export.write(dataBatch);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        // The export is finished before the parent's handling runs.
        export.finish(finalResult, dealNum());
        return super.afterHandleDataBatch(status);
    }
}
