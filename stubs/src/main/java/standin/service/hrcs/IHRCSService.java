// Stand-in for the HR common service application's (hrcs) prompt service: the prompts configured for a
// control of a form (hrcs_prompt rows), those whose condition field holds the given value on the data.
package standin.service.hrcs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class IHRCSService {
    private IHRCSService() {
    }

    public static List<String> queryPromptForString(String formNumber, String controlKey, DynamicObject data) {
        QFilter filter = new QFilter("formnumber", "=", formNumber).and("ctrlkey", "=", controlKey)
                .and("enable", "=", "1");
        List<String> prompts = new ArrayList<>();
        for (DynamicObject prompt : new HRBaseServiceHelper("hrcs_prompt").query("content", new QFilter[] {filter})) {
            String field = prompt.getString("condfield");
            if (field == null || field.isEmpty() || String.valueOf(valueOf(data, field)).equals(prompt.getString("condvalue"))) {
                prompts.add(prompt.getString("content"));
            }
        }
        return prompts;
    }

    private static Object valueOf(DynamicObject data, String field) {
        Object v = data.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
