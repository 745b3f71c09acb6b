// Stand-in for the SIT base platform's person licence helper (kd.sit.sitbp). The licence check stays in force:
// the stand-in has no licence, so no person can be given one.
package kd.sit.sitbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

public final class SITCertCommonHelper {
    private SITCertCommonHelper() {
    }

    /** The application that serves the country (sitbs_appinfo: country, app), or null. */
    public static DynamicObject queryAppInfoByCountryId(Long countryId) {
        return new HRBaseServiceHelper("sitbs_appinfo").loadDynamicObject(new QFilter("country.id", "=", countryId));
    }

    /** Whether licences can be given to the persons: each needs one and none is available here. */
    public static Map<String, Object> verifyCertForApply(String appId, String entityNumber, List<Long> personIds) {
        int available = 0;
        HashMap<String, String> msg = new HashMap<>(4);
        msg.put("message", ResManager.loadKDString("许可数量不足：需要{0}个，可用{1}个。", "SITCertCommonHelper_0",
                "sit-sitbp-business", personIds.size(), available));
        msg.put("showMessage", "true");
        msg.put("certDetailMessage", msg.get("message"));
        msg.put("infoType", HRCertPromptInfoTypeEnum.EXCEED.getName());
        Map<String, Object> result = new HashMap<>(2);
        result.put("result", personIds.size() <= available);
        result.put("msg", msg);
        return result;
    }

    /**
     * Brings the persons' licence details (sitbs_certdetail) in line with their data: a person index with no
     * current, not abandoned row of the entity left gives its licence back. None is given: there is none to give.
     */
    public static void updateCert(String appId, String entityNumber, List<Long> personIds) {
        HRBaseServiceHelper details = new HRBaseServiceHelper("sitbs_certdetail");
        HRBaseServiceHelper data = new HRBaseServiceHelper(entityNumber);
        for (Long pid : personIds) {
            QFilter used = new QFilter("person.personindexid", "=", pid).and("iscurrentversion", "=", true)
                    .and("status", "!=", "E");
            if (!data.isExists(used)) {
                details.deleteByFilter(new QFilter[] {new QFilter("appid", "=", appId).and("entitynumber", "=", entityNumber)
                        .and("personindexid", "=", pid)});
            }
        }
    }
}
