// Stand-in for the payroll application's (hsas) service of salary files: the relations between salary files
// and tax files (hsas_salarytaxfilerel), kept in the store.
package standin.service.hsas;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Values;

public final class IHSASService {
    private static final String REL = "hsas_salarytaxfilerel";

    private IHSASService() {
    }

    /** Links the salary file to the tax file; with oldRelId the new link replaces that one. {success, message}. */
    public static Map<String, Object> saveOrUpdateSalaryTaxFileRel(Map<String, Object> params) {
        Long salaryFileId = Values.toLong(params.get("salaryFile"));
        Long taxFileId = Values.toLong(params.get("taxFile"));
        String error = check(taxFileId, salaryFileId);
        if (error != null) {
            return result(false, "message", error);
        }
        Long oldRelId = Values.toLong(params.get("oldRelId"));
        HRBaseServiceHelper rels = new HRBaseServiceHelper(REL);
        if (oldRelId != null && oldRelId != 0L) {
            rels.deleteOne(oldRelId);
        }
        rels.saveOne(newRel(taxFileId, salaryFileId));
        return result(true, "message", null);
    }

    /** Removes the relations whose ids the JSON array lists. {success, message}. */
    public static Map<String, Object> deleteSalaryTaxFileRel(String relIds) {
        HRBaseServiceHelper rels = new HRBaseServiceHelper(REL);
        Object[] ids = relIds == null ? new Object[0] : JSON.parseArray(relIds).toArray();
        if (ids.length == 0 || rels.loadDynamicObjectArray(ids).length == 0) {
            return result(false, "message", "关联关系不存在或已被删除。");
        }
        rels.delete(ids);
        return result(true, "message", null);
    }

    /** Relates a tax file created for a salary file to it. {success, errorMsg}. */
    public static Map<String, Object> relateSalaryTaxFile(Long taxFileBoId, Long salaryFileId) {
        String error = check(taxFileBoId, salaryFileId);
        if (error != null) {
            return result(false, "errorMsg", error);
        }
        new HRBaseServiceHelper(REL).saveOne(newRel(taxFileBoId, salaryFileId));
        return result(true, "errorMsg", null);
    }

    /** Why the salary file cannot be linked to the tax file, or null. */
    private static String check(Long taxFileId, Long salaryFileId) {
        DynamicObject salaryFile = new HRBaseServiceHelper("hsas_salaryfile").loadSingle(salaryFileId);
        if (salaryFile == null || "E".equals(salaryFile.getString("status"))) {
            return "薪资档案不存在或已废弃。";
        }
        if (!new HRBaseServiceHelper("itc_taxfile").isExists(taxFileId)) {
            return "个税档案不存在。";
        }
        QFilter linked = new QFilter("salaryfile", "=", salaryFileId).and("status", "=", "C");
        DynamicObject[] rels = new HRBaseServiceHelper(REL).loadDynamicObjectArray(new QFilter[] {linked});
        return rels.length == 0 ? null : "薪资档案" + salaryFile.getString("number")
                + (rels[0].getLong("taxfile.id") != taxFileId ? "已关联其他个税档案。" : "已关联该个税档案。");
    }

    private static DynamicObject newRel(Long taxFileId, Long salaryFileId) {
        DynamicObject rel = (DynamicObject) EntityMetadataCache.getDataEntityType(REL).createInstance();
        rel.set("taxfile", taxFileId);
        rel.set("salaryfile", salaryFileId);
        rel.set("status", "C");
        rel.set("bsed", new Date());
        return rel;
    }

    private static Map<String, Object> result(boolean success, String messageKey, String message) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put(messageKey, message);
        return result;
    }
}
