package kd.sit.itc.business.taxfile.imports;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/**
 * 按导出模板导出个税数据的辅助方法
 */
public class TaxExportHelper {

    private TaxExportHelper() {
    }

    /**
     * 导出模板，已删除时为null
     */
    public static DynamicObject queryExportTemplate(Long templateId) {
        throw new UnsupportedOperationException("not yet: TaxExportHelper.queryExportTemplate");
    }

    /**
     * 模板中要导出的字段（可修改的集合）
     */
    public static Set<String> parseExportFields(DynamicObject exportTemplate) {
        throw new UnsupportedOperationException("not yet: TaxExportHelper.parseExportFields");
    }

    public static boolean checkTaxTemplateExportField(Long templateId) {
        throw new UnsupportedOperationException("not yet: TaxExportHelper.checkTaxTemplateExportField");
    }

    /**
     * 导出字段 -> 查询实体上的属性
     */
    public static Map<String, DynamicProperty> getDynamicPropertyMap(QueryEntityType queryEntityType,
        String exportFields) {
        throw new UnsupportedOperationException("not yet: TaxExportHelper.getDynamicPropertyMap");
    }

    /**
     * 列表当前的排序，格式为 "字段 方向,..."
     */
    public static String getBillListOrderBy(IFormView view, BillList billList) {
        throw new UnsupportedOperationException("not yet: TaxExportHelper.getBillListOrderBy");
    }
}
