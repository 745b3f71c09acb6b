/*
 * Static helpers for building the basic tax records with their special additional deductions.
 * keyFromItemNumber turns an item number into a property key, and queryDeductionData uses the same
 * keys to index each person's deduction entries, so exports can match their columns against them.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
        // The number is lower-cased and every character other than a-z, 0-9 or _ becomes _. For
        // example, "A-01" gives "ti_a_01".
        return "ti_" + itemNumber.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * 个税档案bo id -> (属性名 -> 专项附加扣除数据，另含 refstatus)
     */
    public static Map<Long, Map<String, Object>> queryDeductionData(TaxTaskEntity taxTaskEntity, long taxCategoryId,
        List<QFilter> filters) {
        // 任务中的专项附加扣除数据，项目限于该个税种类的项目；每个人员的值以项目属性名为键，值为扣除明细行
        List<QFilter> qFilters = new ArrayList<>(filters);
        // This is a copy, so the caller's list is not changed by the added task filter.
        qFilters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        Set<Long> itemIds = new HashSet<>();
        taxTaskEntity.getTaxItemOfCat(taxCategoryId).forEach(item -> itemIds.add(item.getId()));
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject deduct : new HRBaseServiceHelper("itc_taxdeduct").loadDynamicObjectArray(qFilters.toArray(new QFilter[0]))) {
            // Records are grouped by tax file boid. A later record for the same person overwrites
            // refstatus and any entry with the same item key.
            Map<String, Object> values = result.computeIfAbsent(deduct.getLong("taxfile.boid"), k -> new HashMap<>());
            values.put("refstatus", deduct.get("refstatus"));
            for (DynamicObject entry : deduct.getDynamicObjectCollection("entryentity")) {
                if (itemIds.contains(entry.getLong("taxitem.id"))) {
                    values.put(keyFromItemNumber(entry.getString("taxitem.number")), entry);
                }
            }
        }
        return result;
    }
}
