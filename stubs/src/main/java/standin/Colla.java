// Part of the host stand-in: runs a cloud collaboration rule of the SIT base platform for one person's data, as
// the platform does. The rule file names the source entities (with the path from each to the person), the
// target entity, its field mapping (target field: "<source entity>.<path>") and the batch's task centre data;
// one target row is made per current row of the mapping's first source. The rule's plug-in then hears
// afterAssembleData, execute and, after the commit, afterCommit with one run context; warnings, result rows
// and the run's result are printed.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.sit.sitbp.common.vo.CollaRuleExecuteContext;

public final class Colla {
    private Colla() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void run(JSONObject rule, long personId) {
        CollaRuleExecuteContext ctx = new CollaRuleExecuteContext();
        ctx.setTaskCenterId(rule.getLong("taskCenterId"));
        ctx.setFlowType(rule.getString("flowType"));
        Map<String, List<Object>> api = new LinkedHashMap<>();
        JSONObject source = rule.getJSONObject("source");
        for (String entity : source.keySet()) {
            api.put(entity, new ArrayList<>(Query.load(entity, new QFilter[] {new QFilter(source.getString(entity), "=", personId)}, null)));
        }
        ctx.setConvertedApiDatas(api);
        JSONArray pre = rule.getJSONArray("preExeResult");
        for (int i = 0; pre != null && i < pre.size(); i++) {
            Map<String, Object> done = new HashMap<>();
            for (Map.Entry<String, Object> e : pre.getJSONObject(i).entrySet()) {
                done.put(e.getKey(), Query.load(e.getKey(), new QFilter[] {new QFilter("id", "in", e.getValue())}, null));
            }
            ctx.getPreExeResult().add(done);
        }
        if (rule.getJSONObject("batchTaskCenterData") != null) {
            ctx.setBatchTaskCenterData((Map) JSON.parseObject(rule.getJSONObject("batchTaskCenterData").toJSONString(), Map.class));
        }
        String target = rule.getString("target");
        JSONObject mapping = rule.getJSONObject("mapping");
        List<DynamicObject> rows = new ArrayList<>();
        String from = mapping.values().iterator().next().toString().split("\\.")[0];
        for (Object src : api.get(from)) {
            if (((DynamicObject) src).getBoolean("iscurrentversion")) {
                DynamicObject row = new DynamicObject(Meta.form(target).entityType());
                for (Map.Entry<String, Object> m : mapping.entrySet()) {
                    String path = m.getValue().toString();
                    row.set(m.getKey(), current(api.get(path.substring(0, path.indexOf('.'))), path.substring(path.indexOf('.') + 1)));
                }
                rows.add(row);
            }
        }
        Map<String, List<DynamicObject>> fieldMap = new HashMap<>();
        fieldMap.put(target, rows);
        Map<String, Object> fieldRule = new HashMap<>(fieldMap);
        Map<String, List<DynamicObject>> save = new HashMap<>();
        Map<String, Object> common = new HashMap<>();
        common.put("executeInfo", ctx);
        common.put("effectTime", new Date());
        Map<String, Object> engine = new HashMap<>();
        AbstractCloudCollaExecutePlugin plugin;
        try {
            plugin = (AbstractCloudCollaExecutePlugin) Class.forName(rule.getString("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("collaboration plug-in cannot be made: " + rule.getString("plugin"));
        }
        for (String msg : plugin.afterAssembleData(fieldMap, fieldRule, save, common, engine, target)) {
            Effects.line("message: " + msg);
        }
        List<DynamicObject> data = save.get(target);
        for (String msg : plugin.execute(data, engine)) {
            Effects.line("message: " + msg);
        }
        plugin.afterCommit(data, engine);
        ctx.getWarnMsgs().forEach(w -> Effects.line("warn: " + w));
        ctx.getResult().forEach((k, v) -> Effects.line("result " + k + " " + JSON.toJSONString(v, SerializerFeature.MapSortField)));
        Effects.line("exeResult " + JSON.toJSONString(ctx.getExeResult(), SerializerFeature.MapSortField));
    }

    private static Object current(List<Object> rows, String path) {
        for (Object r : rows == null ? new ArrayList<>() : rows) {
            DynamicObject row = (DynamicObject) r;
            if (row.getBoolean("iscurrentversion")) {
                Object v = row.get(path);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        return null;
    }
}
