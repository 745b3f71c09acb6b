// Stand-in for the SIT base application's (sitbs) service: the country an application serves (sitbs_appinfo).
package standin.service.sitbs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ISITBSService {
    private ISITBSService() {
    }

    /** The id of the country the application (its id or number) serves, or null. */
    public static String getCountryIdByServiceAppId(String appId) {
        if (appId == null) {
            return null;
        }
        QFilter filter = new QFilter("app.number", "=", appId);
        if (appId.matches("\\d+")) {
            filter.or(new QFilter("app.id", "=", Long.parseLong(appId)));
        }
        DynamicObject info = new HRBaseServiceHelper("sitbs_appinfo").loadDynamicObject(filter);
        return info == null ? null : info.getString("country.id");
    }
}
