/*
 * Links each selected tax file to a salary file inside the operation's transaction. For the file's
 * person it finds the current employment records and asks the salary service which status C salary
 * files match them. It requires exactly one match in total before asking the salary service to
 * relate the two, using the tax file's boid. Any other outcome, or a relation that does not report
 * success, adds an error for that file to the operation result. The loop then continues with the
 * next file.
 */
package kd.sit.itc.business.taxfile.op;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 个税档案列表：关联薪资档案。按档案人员的当前任职，经薪资服务匹配已审核的人员薪资档案，唯一匹配的关联到档案；
 * 无匹配、多个匹配或关联失败的档案报错
 */
public class RelateSalaryFileOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    @SuppressWarnings("unchecked")
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper depEmpHelper = new HRBaseServiceHelper("hsas_depemp");
        for (DynamicObject taxFile : e.getDataEntities()) {
            QFilter filter = new QFilter("employee.person", "=", taxFile.getLong("person.id")).and("iscurrentversion", "=", true);
            DynamicObject[] depEmps = depEmpHelper.query("id,number,employee.empnumber", new QFilter[] {filter});
            List<Map<String, Object>> params = new ArrayList<>(depEmps.length);
            for (DynamicObject depEmp : depEmps) {
                Map<String, Object> param = new HashMap<>(4);
                param.put("depEmpId", depEmp.getLong("id"));
                // One matching request is built per employment record, and each asks only for
                // salary files in status C.
                param.put("status", Collections.singletonList("C"));
                params.add(param);
            }
            List<Map<String, Object>> matches = (List<Map<String, Object>>) SITMServiceUtils.invokeSWCService("hsas",
                "ISalaryFileService", "matchSalaryFile", new Object[] {params});
            List<DynamicObject> salaryFiles = new ArrayList<>();
            // Matches from every employment record are pooled. Two records that each match one
            // salary file therefore count as two and take the multiple-match branch.
            matches.forEach(match -> salaryFiles.addAll((List<DynamicObject>) match.get("matchSalaryFileVers")));
            // The error text shows only the first employment record's numbers; with no records,
            // both numbers are empty strings.
            String empNumber = depEmps.length == 0 ? "" : depEmps[0].getString("employee.empnumber");
            String depEmpNumber = depEmps.length == 0 ? "" : depEmps[0].getString("number");
            String error = null;
            if (salaryFiles.isEmpty()) {
                error = ResManager.loadKDString("{0}({1})的岗位({2})不存在已审核的人员薪资档案，无法关联个税档案。",
                    "RelateSalaryFileOpPlugin_0", "sit-itc-business", taxFile.getString("person.name"), empNumber, depEmpNumber);
            } else if (salaryFiles.size() > 1) {
                error = ResManager.loadKDString("同一管理属地下，{0}({1})存在多个人员薪资档案，请手工关联人员个税档案。",
                    "RelateSalaryFileOpPlugin_1", "sit-itc-business", empNumber, depEmpNumber);
            } else {
                Map<String, Object> relResult = (Map<String, Object>) SITMServiceUtils.invokeSWCService("hsas", "IHSASService",
                    "relateSalaryTaxFile", new Object[] {taxFile.getLong("boid"), salaryFiles.get(0).getLong("id")});
                // Only a Boolean true success value counts; in every other case the service's
                // errorMsg becomes the error.
                error = Boolean.TRUE.equals(relResult.get("success")) ? null : (String) relResult.get("errorMsg");
            }
            if (error != null) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(error, taxFile.getPkValue()));
            }
        }
    }
}
