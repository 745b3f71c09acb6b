// Stand-in for the SIT base platform's export workbook generators (kd.sit.sitbp): "sitTaxResultTemplateExport"
// (params name, headerlinenumber, template: the import columns, must-input ones marked "*") and
// "sitPersonDeclareExport" (params name, template: a sitbs_taxtemplate whose "entryentity" rows give the columns,
// fieldkey and importfield (the header); without one, dyn_property: the exported properties by key).
package kd.sit.sitbp.business.helper.excel.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public final class WorkbookInfoGenerator {
    private WorkbookInfoGenerator() {
    }

    public static WorkbookInfo generateWith(String generator, Map<String, Object> params) {
        String name = String.valueOf(params.get("name"));
        if ("sitTaxResultTemplateExport".equals(generator)) {
            Object line = params.get("headerlinenumber");
            WorkbookInfo info = new WorkbookInfo(name, line instanceof Number ? ((Number) line).intValue() - 1 : 0);
            List<Object> fields = new ArrayList<>((List<?>) params.get("template"));
            fields.sort(Comparator.comparingInt(f -> ((Number) bean(f, "getColNum")).intValue()));
            for (Object f : fields) {
                String header = String.valueOf(bean(f, "getName"));
                info.addColumn(header, Boolean.TRUE.equals(bean(f, "isMustInput")) ? "*" + header : header);
            }
            return info;
        }
        if ("sitPersonDeclareExport".equals(generator)) {
            WorkbookInfo info = new WorkbookInfo(name, 0);
            Object template = params.get("template");
            if (template instanceof DynamicObject && ((DynamicObject) template).containsProperty("entryentity")) {
                for (DynamicObject row : ((DynamicObject) template).getDynamicObjectCollection("entryentity")) {
                    info.addColumn(row.getString("fieldkey"), row.getString("importfield"));
                }
                return info;
            }
            Map<?, ?> props = (Map<?, ?>) params.get("dyn_property");
            if (props != null) {
                props.keySet().forEach(k -> info.addColumn(k.toString(), k.toString()));
            }
            return info;
        }
        throw new KDBizException("no workbook generator " + generator);
    }

    private static Object bean(Object obj, String getter) {
        try {
            Method m = obj.getClass().getMethod(getter);
            return m.invoke(obj);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot read " + getter + " of " + obj);
        }
    }
}
