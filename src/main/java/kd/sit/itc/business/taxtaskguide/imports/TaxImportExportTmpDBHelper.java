package kd.sit.itc.business.taxtaskguide.imports;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个税导入导出模板的查询
 */
public class TaxImportExportTmpDBHelper {

    private TaxImportExportTmpDBHelper() {
    }

    /**
     * 计税组和场景下的导入模板（id、name、headerlinenumber、entryentity），没有时为null
     */
    public static DynamicObject queryOneTemplateForTaxImport(Object taxGroup, Object scene) {
        throw new UnsupportedOperationException("not yet: TaxImportExportTmpDBHelper.queryOneTemplateForTaxImport");
    }
}
