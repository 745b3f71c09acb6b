/*
 * Tells whether a tax task, or each of its tax categories, already has data in the tax data, raw
 * data or basic entities, checking them in a fixed order. Every check goes through exists, which
 * looks only at the given task's rows whose status is not E, plus any extra condition.
 */
package kd.sit.itc.business.taxtask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.TaxTaskCheckTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 个税任务已产生业务数据的检查（决定哪些内容不可再修改）
 */
public class TaxTaskCheckTypeHelper {

    private TaxTaskCheckTypeHelper() {
    }

    /**
     * 任务的检查结果；null表示没有。依次看个税数据、税源数据、已报送的人员（作废的不计）
     */
    public static TaxTaskCheckTypeEnum checkInfoOfTask(DynamicObject taxTask) {
        long taxTaskId = taxTask.getLong("id");
        // A task id of 0 makes no query and yields null.
        if (taxTaskId == 0L) {
            return null;
        }
        // The order sets priority: tax data comes before raw data, which comes before declared
        // basic rows. Only the first hit is returned.
        if (exists("itc_taxdata", taxTaskId, null)) {
            return TaxTaskCheckTypeEnum.EXIST_TAX_DATA;
        }
        if (exists("itc_taxrawdata", taxTaskId, null)) {
            return TaxTaskCheckTypeEnum.EXIST_TAX_RAW_DATA;
        }
        if (exists("itc_taxdatabasic", taxTaskId, new QFilter("declarestatus", "=", YesOrNoEnum.YES.getCode()))) {
            return TaxTaskCheckTypeEnum.EXIST_TAX_DATA_BASIC;
        }
        return null;
    }

    /**
     * 任务id -> 检查结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkInfoOfTaskList(List<DynamicObject> taxTasks) {
        Map<Long, TaxTaskCheckTypeEnum> result = new LinkedHashMap<>(taxTasks.size());
        for (DynamicObject taxTask : taxTasks) {
            TaxTaskCheckTypeEnum checkType = checkInfoOfTask(taxTask);
            // Tasks with no result are left out of the map rather than mapped to null.
            if (checkType != null) {
                result.put(taxTask.getLong("id"), checkType);
            }
        }
        return result;
    }

    /**
     * 个税种类id -> 检查结果：该种类下已有个税数据或税源数据
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkInfoOfCategory(DynamicObject taxTask,
        List<DynamicObject> categoryEntries) {
        Map<Long, TaxTaskCheckTypeEnum> result = new LinkedHashMap<>(categoryEntries.size());
        long taxTaskId = taxTask.getLong("id");
        for (DynamicObject entry : categoryEntries) {
            long categoryId = entry.getLong("taxcategory.id");
            QFilter category = new QFilter("taxcategory.id", "=", categoryId);
            // Per category, only tax data and raw data are checked; declared basic rows are not.
            if (exists("itc_taxdata", taxTaskId, category)) {
                result.put(categoryId, TaxTaskCheckTypeEnum.EXIST_TAX_DATA);
            } else if (exists("itc_taxrawdata", taxTaskId, category)) {
                result.put(categoryId, TaxTaskCheckTypeEnum.EXIST_TAX_RAW_DATA);
            }
        }
        return result;
    }

    private static boolean exists(String entity, long taxTaskId, QFilter more) {
        QFilter filter = new QFilter("taxtask.id", "=", taxTaskId);
        filter.and("status", "!=", "E");
        if (more != null) {
            filter.and(more);
        }
        return new HRBaseServiceHelper(entity).isExists(filter);
    }
}
