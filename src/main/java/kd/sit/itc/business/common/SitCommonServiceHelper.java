/*
 * Loads tax items from sitbs_taxitem into TaxItemEntity objects keyed by id, combining the
 * caller's filters with country, status and enable conditions.
 */
package kd.sit.itc.business.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.enums.DataPrecisionEnum;

/**
 * 个税通用数据的加载
 */
public class SitCommonServiceHelper {

    private SitCommonServiceHelper() {
    }

    /**
     * 国家、个税种类和计税组（0表示不限）下已审核、启用的全部个税项目：id -> 项目
     */
    public static Map<Long, TaxItemEntity> loadAllTaxItems(long countryId, long taxCategoryId, long taxGroupId,
        QFilter... filters) {
        // Copies the caller's filters into a growable list so the fixed conditions can be appended
        // without touching the passed array.
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("country.id", "=", countryId));
        all.add(new QFilter("status", "=", "C"));
        all.add(new QFilter("enable", "=", "1"));
        // A category or group id of 0 adds no condition, so 0 for both returns every audited,
        // enabled item of the country.
        if (taxCategoryId != 0L) {
            all.add(new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId));
        }
        if (taxGroupId != 0L) {
            all.add(new QFilter("taxcategories.fbasedataid.group.id", "=", taxGroupId));
        }
        // A LinkedHashMap keeps the query's row order.
        Map<Long, TaxItemEntity> items = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("sitbs_taxitem").query(all.toArray(new QFilter[0]))) {
            TaxItemEntity item = new TaxItemEntity();
            item.id = row.getLong("id");
            item.number = row.getString("number");
            item.itemName = row.getString("name");
            item.datatypeId = row.getLong("datatype.id");
            item.caltaxtypeId = row.getLong("caltaxtype");
            item.taxItemType = row.getLong("taxitemtype");
            // Scale is set only for a non-zero precision id; otherwise the entity keeps its
            // default scale.
            if (row.getLong("dataprecision.id") != 0L) {
                item.scale = DataPrecisionEnum.scaleById(row.getLong("dataprecision.id"));
            }
            // Each entry of the multi-valued taxcategories field contributes one category id.
            for (DynamicObject category : row.getDynamicObjectCollection("taxcategories")) {
                item.categoryIds.add(category.getLong("fbasedataid.id"));
            }
            items.put(item.id, item);
        }
        return items;
    }
}
