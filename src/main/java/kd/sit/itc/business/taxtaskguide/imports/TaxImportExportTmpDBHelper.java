/*
 * Looks up an enabled import template for a tax group and scene. It returns the template with the
 * lowest number, or null when none matches.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 个税导入导出模板的查询
 */
public class TaxImportExportTmpDBHelper {

    private TaxImportExportTmpDBHelper() {
    }

    /**
     * 计税组和场景下的导入模板（id、name、headerlinenumber、entryentity），没有时为null；
     * 计税组为0（或空）时取不分计税组的模板，多个时取编码最小的启用模板
     */
    public static DynamicObject queryOneTemplateForTaxImport(Object taxGroup, Object scene) {
        // A null or unconvertible group becomes 0, so templates not tied to any group are matched.
        // The scene is compared by its string form.
        Long groupId = (Long) BaseDataConverter.convert(taxGroup, Long.class);
        QFilter filter = new QFilter("scene", "=", String.valueOf(scene))
            .and("enable", "=", "1")
            .and("taxgroup.id", "=", groupId == null ? 0L : groupId);
        DynamicObject[] templates = new HRBaseServiceHelper("sitbs_taxtemplate")
            .query("id,name,headerlinenumber,entryentity", new QFilter[] {filter}, "number asc");
        // When several templates match, the "number asc" ordering makes the first element the one
        // with the lowest number.
        return templates.length == 0 ? null : templates[0];
    }
}
