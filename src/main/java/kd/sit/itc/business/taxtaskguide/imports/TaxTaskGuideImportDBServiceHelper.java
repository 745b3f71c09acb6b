/*
 * Queries itc_taxdeduct rows of a tax task to collect distinct tax unit ids or person ids
 * (itc_taxdatabasic). A LinkedHashSet keeps first-seen order before the ids are returned as a
 * list.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 任务指引导入的数据查询
 */
public class TaxTaskGuideImportDBServiceHelper {

    private TaxTaskGuideImportDBServiceHelper() {
    }

    /**
     * 个税任务中按业务状态可操作的纳税单位id
     */
    public static List<Long> getTaxUnitIdByBizStatus(Long taxTaskId) {
        // 有未被引用（可清除）的专项附加扣除数据的纳税单位
        Set<Long> ids = new LinkedHashSet<>();
        // Only rows whose refstatus is not YES count, and a unit on several rows appears once;
        // rows for units 5, 7, 5 give [5, 7].
        for (DynamicObject deduct : new HRBaseServiceHelper("itc_taxdeduct").query("taxunit.id", new QFilter[] {
            new QFilter("taxtask.id", "=", taxTaskId), new QFilter("refstatus", "!=", YesOrNoEnum.YES.getCode())})) {
            ids.add(deduct.getLong("taxunit.id"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * 个税任务中一个纳税单位导入了专项附加扣除数据的人员（itc_taxdatabasic id）
     */
    public static List<Object> getTaxDataBasicIdsByTaxUnit(Long taxTaskId, Long taxUnitId) {
        Set<Object> ids = new LinkedHashSet<>();
        // Unlike the unit query, referenced rows are not filtered out here, so every person with
        // any deduction row for the unit is returned.
        for (DynamicObject deduct : new HRBaseServiceHelper("itc_taxdeduct").query("taxdatabasic.id", new QFilter[] {
            new QFilter("taxtask.id", "=", taxTaskId), new QFilter("taxunit.id", "=", taxUnitId)})) {
            ids.add(deduct.getLong("taxdatabasic.id"));
        }
        return new ArrayList<>(ids);
    }
}
