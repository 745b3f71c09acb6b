/*
 * Edits the JSON text kept in the data field of a bos_importlog record. append adds a line to msg,
 * and putInfo stores one entity's result object under info, keyed by entity id. Both go through
 * update, which loads the record, parses the text, applies the change and saves the record back.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个税结果导入日志（bos_importlog.data 中的 JSON：info 为各实体的结果，msg 为追加的信息）
 */
public class TaxResultImportLogHelper {

    private TaxResultImportLogHelper() {
    }

    /**
     * 向导入日志追加一段信息
     */
    public static void append(Object logId, String message) {
        // A null msg takes the message as is; otherwise the message follows a newline, so
        // appending "a" then "b" gives "a\nb".
        update(logId, data -> data.put("msg", data.getString("msg") == null ? message : data.getString("msg") + "\n" + message));
    }

    /**
     * 记录一个实体的导入结果（errFile：失败行文件的地址）
     */
    static void putInfo(Object logId, String entityId, JSONObject info) {
        update(logId, data -> {
            // The info object is created on first use, and a second result for the same entity id
            // replaces the first.
            JSONObject all = data.getJSONObject("info");
            if (all == null) {
                all = new JSONObject();
                data.put("info", all);
            }
            all.put(entityId, info);
        });
    }

    /**
     * Synchronizing on the class runs the load-change-save steps one at a time within this JVM. An
     * unknown log id is ignored, and a null or empty text starts from a new object.
     */
    private static synchronized void update(Object logId, java.util.function.Consumer<JSONObject> change) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_importlog");
        DynamicObject log = helper.loadSingle(logId);
        if (log == null) {
            return;
        }
        String text = log.getString("data");
        JSONObject data = text == null || text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
        change.accept(data);
        log.set("data", data.toJSONString());
        helper.saveOne(log);
    }
}
