// Stand-in for the individual income tax application's (iit) person service: the tax person (iit_person)
// of an HR person.
package standin.service.iit;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class IitPersonService {
    private IitPersonService() {
    }

    /** The tax person of the HR person, or null; the stand-in keeps one version, so the date changes nothing. */
    public static DynamicObject findById(Long personId, Date date) {
        return new HRBaseServiceHelper("iit_person").loadDynamicObject(new QFilter("person.id", "=", personId));
    }
}
