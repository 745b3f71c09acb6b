// Stand-in for the payroll application's calculation person service (hsas): the calculation status of the
// payroll's calculation persons (hsas_calperson), by id.
package standin.service.hsas;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ICalPersonService {
    private ICalPersonService() {
    }

    /** {success, message, data: {calPersonId -> {calStatus}}} for the ids that exist. */
    public static Map<String, Object> getCalStatus(List<Long> calPersonIds) {
        Map<Long, Map<String, Object>> data = new HashMap<>(calPersonIds.size());
        for (DynamicObject row : QueryServiceHelper.query("hsas_calperson", "id,calstatus",
                new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            Map<String, Object> status = new HashMap<>(2);
            status.put("calStatus", row.getString("calstatus"));
            data.put(row.getLong("id"), status);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
