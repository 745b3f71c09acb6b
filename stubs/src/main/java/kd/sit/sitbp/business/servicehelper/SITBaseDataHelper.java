// Stand-in for the SIT base platform's basedata helper (kd.sit.sitbp).
package kd.sit.sitbp.business.servicehelper;

import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public final class SITBaseDataHelper {
    private SITBaseDataHelper() {
    }

    /** Every property of the entity, as a select list. */
    public static String getSelectProperties(String entityNumber) {
        return SitDataServiceHelper.toQueryProperties(new PropertiesQueryInfo(entityNumber), null);
    }
}
