/*
 * Reads an export template's field keys, matches them to the properties of a query entity, and
 * resolves the list's current sort order for an export. checkTaxTemplateExportField combines
 * queryExportTemplate and parseExportFields to tell whether a template can drive an export.
 */
package kd.sit.itc.business.taxfile.imports;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;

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
        return new HRBaseServiceHelper("sitbs_taxtemplate").loadSingle(templateId);
    }

    /**
     * 模板中要导出的字段（可修改的集合）：模板字段分录的字段标识，按分录顺序
     */
    public static Set<String> parseExportFields(DynamicObject exportTemplate) {
        Set<String> fields = new LinkedHashSet<>(16);
        for (DynamicObject row : exportTemplate.getDynamicObjectCollection("entryentity")) {
            String fieldKey = row.getString("fieldkey");
            // Blank keys are dropped and the rest trimmed; a repeated key is kept once, at its
            // first position.
            if (fieldKey != null && !fieldKey.trim().isEmpty()) {
                fields.add(fieldKey.trim());
            }
        }
        return fields;
    }

    public static boolean checkTaxTemplateExportField(Long templateId) {
        // 模板还在且有导出字段
        DynamicObject template = templateId == null ? null : queryExportTemplate(templateId);
        // A null id returns false without loading anything.
        return template != null && !parseExportFields(template).isEmpty();
    }

    /**
     * 导出字段 -> 查询实体上的属性（查询实体上没有的字段不在其中）
     */
    public static Map<String, DynamicProperty> getDynamicPropertyMap(QueryEntityType queryEntityType,
        String exportFields) {
        Map<String, DynamicProperty> map = new LinkedHashMap<>(16);
        // Fields are looked up exactly as split by commas, without trimming, and the map keeps the
        // order of the string.
        for (String field : exportFields.split(",")) {
            DynamicProperty property = queryEntityType.getProperty(field);
            if (property != null) {
                map.put(field, property);
            }
        }
        return map;
    }

    /**
     * 列表当前的排序，格式为 "字段 方向,..."：列表数据提供者最近一次查询的排序，没有时取列表的过滤参数
     */
    public static String getBillListOrderBy(IFormView view, BillList billList) {
        String orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache());
        // Falls back to the list's filter parameter when the page cache holds no sort or an empty
        // one.
        return orderBy == null || orderBy.isEmpty() ? billList.generalFilterParameter().getOrderBy() : orderBy;
    }
}
