package kd.sit.itc.business.taxtask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.enums.TaxTaskCheckTypeEnum;

/**
 * 个税任务已产生业务数据的检查（决定哪些内容不可再修改）
 */
public class TaxTaskCheckTypeHelper {

    private TaxTaskCheckTypeHelper() {
    }

    /**
     * 任务的检查结果；null表示没有
     */
    public static TaxTaskCheckTypeEnum checkInfoOfTask(DynamicObject taxTask) {
        throw new UnsupportedOperationException("not yet: TaxTaskCheckTypeHelper.checkInfoOfTask");
    }

    /**
     * 任务id -> 检查结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkInfoOfTaskList(List<DynamicObject> taxTasks) {
        throw new UnsupportedOperationException("not yet: TaxTaskCheckTypeHelper.checkInfoOfTaskList");
    }

    /**
     * 个税种类id -> 检查结果
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkInfoOfCategory(DynamicObject taxTask,
        List<DynamicObject> categoryEntries) {
        throw new UnsupportedOperationException("not yet: TaxTaskCheckTypeHelper.checkInfoOfCategory");
    }
}
