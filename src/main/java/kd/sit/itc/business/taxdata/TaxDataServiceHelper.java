/*
 * Saves tax data rows together with their tax raw data rows, stamping an operation record field on
 * both. loadSrcDataMap builds the map from tax data id to raw data that saveTaxData expects as
 * srcDataMap; saveTaxData then saves the rows, adds them to the result and runs the callbacks.
 */
package kd.sit.itc.business.taxdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.CustomFunction;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税数据（itc_taxdata）的保存
 */
public class TaxDataServiceHelper {

    /** 操作 -> 记录该操作的字段（个税数据和计税流水上相同）；撤销的操作清空该字段 */
    private static final Map<TaxTaskGuideOpEnum, String> OP_RECORD_FIELDS = new HashMap<>(8);

    static {
        // Each operation and its rollback share one field, so the rollback clears what the
        // operation set; declare has no rollback entry here.
        OP_RECORD_FIELDS.put(TaxTaskGuideOpEnum.FEEDBACK, "feedbackoprecord");
        OP_RECORD_FIELDS.put(TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK, "feedbackoprecord");
        OP_RECORD_FIELDS.put(TaxTaskGuideOpEnum.IMPORT, "importoprecord");
        OP_RECORD_FIELDS.put(TaxTaskGuideOpEnum.ROLLBACK_IMPORT, "importoprecord");
        OP_RECORD_FIELDS.put(TaxTaskGuideOpEnum.DECLARE, "reportoprecord");
    }

    private TaxDataServiceHelper() {
    }

    /**
     * 保存个税数据并记录到任务操作记录；callbacks 在同一事务中于保存后执行。
     * 个税数据和其计税流水（srcDataMap：个税数据id -> 计税流水）的操作记录字段指向 taxTaskRecord
     * （撤销操作时清空）；checkVersion 时已被删除的个税数据保存失败
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult,
        TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, DynamicObject taxTaskRecord,
        Map<Long, List<DynamicObject>> srcDataMap, boolean checkVersion, CustomFunction... callbacks) {
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(taxTaskRecord.getString("optype"));
        String field = OP_RECORD_FIELDS.get(opEnum);
        // Any operation whose code starts with "rollback" writes null; every other operation
        // writes the record itself.
        Object value = opEnum.getCode().startsWith("rollback") ? null : taxTaskRecord;
        BatchResult<DynamicObject> result = new BatchResult<>(true, null);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        List<DynamicObject> taxDatas = new ArrayList<>();
        List<DynamicObject> srcDatas = new ArrayList<>();
        for (DynamicObject taxData : taxDataResult.getSuccessResult()) {
            // With checkVersion each row costs one existence query by id; a row no longer stored
            // goes to the fail list and is neither stamped nor saved, and neither are its raw data
            // rows.
            if (checkVersion && !helper.isExists(new QFilter("id", "=", taxData.getLong("id")))) {
                result.addFailItem(taxData, ResManager.loadKDString("个税数据已被删除。", "TaxDataServiceHelper_0",
                    "sit-itc-business"));
                continue;
            }
            taxData.set(field, value);
            taxDatas.add(taxData);
            // A tax data id absent from srcDataMap simply has no raw rows to stamp.
            for (DynamicObject srcData : srcDataMap.getOrDefault(taxData.getLong("id"), new ArrayList<>(0))) {
                srcData.set(field, value);
                srcDatas.add(srcData);
            }
        }
        // Tax data are saved in one batch, then all collected raw rows in a second; the callbacks
        // run only after both saves, in the order given.
        helper.save(taxDatas.toArray(new DynamicObject[0]));
        new HRBaseServiceHelper("itc_taxrawdata").save(srcDatas.toArray(new DynamicObject[0]));
        result.addSuccessResult(taxDatas);
        for (CustomFunction callback : callbacks) {
            callback.apply();
        }
        return result;
    }

    /**
     * 个税数据的有效计税流水：个税数据id -> 计税流水
     */
    public static Map<Long, List<DynamicObject>> loadSrcDataMap(Collection<Long> taxDataIds) {
        Map<Long, List<DynamicObject>> srcDataMap = new HashMap<>(taxDataIds.size());
        // Raw rows with status E are left out; an id with no remaining raw rows gets no key in the
        // map.
        QFilter[] filters = {new QFilter("taxdata", "in", taxDataIds), new QFilter("status", "!=", "E")};
        for (DynamicObject srcData : new HRBaseServiceHelper("itc_taxrawdata").query("taxdata", filters)) {
            srcDataMap.computeIfAbsent(srcData.getLong("taxdata"), k -> new ArrayList<>(1)).add(srcData);
        }
        return srcDataMap;
    }
}
