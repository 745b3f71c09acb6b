/*
 * Creates the tax files handed over by a collaboration request in data.fieldRule.itc_taxfile.
 * handleData first sets aside files whose person already has a current tax file with a status
 * other than E, then runs a license check on the remaining ones and, only if it passes, saves each
 * with a fresh id. The returned map carries code 200 or 500, errorMsg with the warnings or the
 * failure, the saved rows in executeResult and a BO id in data.
 */
package kd.sit.itc.business.datasync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.api.DataSync;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;

/**
 * 协同生成个税档案：字段规则组装的个税档案逐个保存（已审核、当前版本）；
 * 人员已有个税档案时不再新建，沿用已有档案并给出提示；在中国算税的档案需人员许可，许可不足时报错，不建档案
 */
public class TaxFileDataSync implements DataSync {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> handleData(Map<String, Object> params, Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>(8);
        Map<String, Object> fieldRule = (Map<String, Object>) data.get("fieldRule");
        List<DynamicObject> files = fieldRule == null ? null : (List<DynamicObject>) fieldRule.get("itc_taxfile");
        // A missing fieldRule or an empty list ends with code 500 before any query runs.
        if (files == null || files.isEmpty()) {
            result.put("code", 500);
            result.put("errorMsg", ResManager.loadKDString("没有需要协作的个税档案数据。", "TaxFileDataSync_0", "sit-itc-business"));
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxfile");
        List<Map<String, Object>> rows = new ArrayList<>(files.size());
        List<String> warns = new ArrayList<>();
        Long boId = null;
        List<DynamicObject> newFiles = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            // Only stored files are checked, so two files for the same person in one batch both
            // reach the save.
            QFilter filter = new QFilter("person", "=", file.getLong("person.id")).and("iscurrentversion", "=", "1")
                    .and("status", "!=", "E");
            DynamicObject exist = helper.queryOne("id,boid,number", filter);
            if (exist != null) {
                // boId is overwritten by each later match and each later save, so the result holds
                // the last saved file's id, or the last existing file's boid when nothing new was
                // saved.
                boId = exist.getLong("boid");
                warns.add(ResManager.loadKDString("人员已有个税档案{0}，不再新建。", "TaxFileDataSync_1", "sit-itc-business",
                        exist.getString("number")));
                continue;
            }
            newFiles.add(file);
        }
        // 在中国算税的档案需人员许可，同审核时的校验；不通过时不建档案
        List<Long> pids = TaxFileServiceHelper.getApplyOrReleasePids(newFiles.toArray(new DynamicObject[0]), 1000001L);
        if (!pids.isEmpty()) {
            DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(1000001L);
            Map<String, Object> verify = SITCertCommonHelper.verifyCertForApply(appInfo.getString("app.id"), "itc_taxfile", pids);
            // A failed check returns before the save loop, so no file of the batch is written.
            if (!(Boolean) verify.get("result")) {
                result.put("code", 500);
                result.put("errorMsg", ((Map<String, String>) verify.get("msg")).get("message"));
                return result;
            }
        }
        for (DynamicObject file : newFiles) {
            long id = DB.genLongId("t_itc_taxfile");
            file.set("id", id);
            // A new file is its own first version, so its boid equals its id.
            file.set("boid", id);
            file.set("status", "C");
            file.set("enable", "1");
            file.set("iscurrentversion", Boolean.TRUE);
            helper.saveOne(file);
            boId = id;
            Map<String, Object> row = new HashMap<>(4);
            row.put("entityNumber", "itc_taxfile");
            row.put("dataId", id);
            row.put("number", file.getString("number"));
            rows.add(row);
        }
        Map<String, Object> saved = new HashMap<>(2);
        saved.put("itcTaxFileBoId", boId);
        result.put("code", 200);
        // Warnings are joined with a full-width semicolon; with no warnings errorMsg is null while
        // code is 200.
        result.put("errorMsg", warns.isEmpty() ? null : String.join("；", warns));
        result.put("executeResult", rows);
        result.put("data", saved);
        return result;
    }
}
