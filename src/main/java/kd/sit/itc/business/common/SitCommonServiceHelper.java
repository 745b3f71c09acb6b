package kd.sit.itc.business.common;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.entity.TaxItemEntity;

/**
 * 个税通用数据的加载
 */
public class SitCommonServiceHelper {

    private SitCommonServiceHelper() {
    }

    /**
     * 国家、个税种类和计税组（0表示不限）下的全部个税项目：id -> 项目
     */
    public static Map<Long, TaxItemEntity> loadAllTaxItems(long countryId, long taxCategoryId, long taxGroupId,
        QFilter... filters) {
        throw new UnsupportedOperationException("not yet: SitCommonServiceHelper.loadAllTaxItems");
    }
}
