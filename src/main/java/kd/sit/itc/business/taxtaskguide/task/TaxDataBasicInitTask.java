package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * 人员基础信息（含专项附加扣除）的准备
 */
public class TaxDataBasicInitTask {

    private TaxDataBasicInitTask() {
    }

    /**
     * 个税项目编码对应的动态属性名
     */
    public static String keyFromItemNumber(String itemNumber) {
        return "ti_" + itemNumber.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * 个税档案bo id -> (属性名 -> 专项附加扣除数据，另含 refstatus)
     */
    public static Map<Long, Map<String, Object>> queryDeductionData(TaxTaskEntity taxTaskEntity, long taxCategoryId,
        List<QFilter> filters) {
        throw new UnsupportedOperationException("not yet: TaxDataBasicInitTask.queryDeductionData");
    }
}
