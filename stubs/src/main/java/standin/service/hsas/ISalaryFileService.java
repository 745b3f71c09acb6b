// Stand-in for the payroll application's (hsas) salary file service: the salary files of a position (depemp).
package standin.service.hsas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ISalaryFileService {
    private ISalaryFileService() {
    }

    /** For each {depEmpId, endDate, status}: the current salary files of the position in those statuses,
     *  valid on endDate when given, as {depEmpId, matchSalaryFileVers}. */
    public static List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> p : params) {
            QFilter filter = new QFilter("depemp", "=", p.get("depEmpId")).and("iscurrentversion", "=", "1")
                    .and("status", "in", (Collection<?>) p.get("status"));
            Date date = (Date) p.get("endDate");
            if (date != null) {
                filter.and("bsed", "<=", date).and("bsled", ">=", date);
            }
            Map<String, Object> match = new HashMap<>(2);
            match.put("depEmpId", p.get("depEmpId"));
            match.put("matchSalaryFileVers", new ArrayList<>(Arrays.asList(
                    new HRBaseServiceHelper("hsas_salaryfile").loadDynamicObjectArray(new QFilter[] {filter}))));
            result.add(match);
        }
        return result;
    }
}
