/*
 * Base for the paged, multi-threaded export of person declaration rows. Export field names are
 * split into the itc_taxdatabasic query and one query per related entity, where the employment
 * prefix maps to itc_employment. The basic query always adds the tax file id and boid. Each basic
 * row becomes an ordered map keyed by tax file id, and its boid is queued for every related entity
 * together with a boid-to-file-id map. queryEntitiesData then runs one async query per related
 * entity and merges their fields into the same row maps under the original export names.
 * transferResult copies the rows into plain HashMaps.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 人员报送表和申报表的导出：按导出字段从人员基础信息及其关联实体分页查询数据。
 * 导出字段为人员基础信息（itc_taxdatabasic）上的字段，或“关联实体前缀.字段”（按个税档案boid关联）；
 * 每行的值为文本，下拉字段另有 “字段_v” 为其值
 */
public abstract class AbstractTaxPersonDeclareAndReportExport extends PageMultiThreadTask<Map<String, Object>> {

    protected static final String TAX_DATA_BASIC = "taxdatabasic";

    /** 关联实体：字段前缀 -> 实体 */
    private static final Map<String, String> RELATE_ENTITIES = Collections.singletonMap("employment", "itc_employment");

    /**
     * 执行前按列表条件加入数据项
     */
    public abstract void preparedataItem();

    /**
     * 导出结果转为可序列化的对象（反序列化为 BatchResult<Map<String, Object>>）
     */
    protected Object transferResult(BatchResult<Map<String, Object>> result) {
        // Copies both success and failure rows into new HashMaps, keeping the overall status and
        // message and each failure's message and status.
        BatchResult<Map<String, Object>> transfer = new BatchResult<>(result.isSuccess(), null);
        transfer.ofStatus(result.getStatus()).ofMessage(result.getMessage());
        for (Map<String, Object> row : result.successResult()) {
            transfer.getSuccessResult().add(new HashMap<>(row));
        }
        for (ResultItem<Map<String, Object>> item : result.getFailResultOriginal()) {
            transfer.addFailItem(new HashMap<>(item.getData()), item.getMessage(), item.getStatus());
        }
        return transfer;
    }

    /**
     * 按导出字段填充 实体 -> 查询字段 和 实体 -> (查询字段 -> 导出字段)
     */
    protected void initQueryStrMapAndNewFieldNameToOldNameMap(Map<String, List<String>> queryStrMap,
        Map<String, Map<String, String>> newFieldNameToOldNameMap, String[] oldFieldNames) {
        for (String oldName : oldFieldNames) {
            int dot = oldName.indexOf('.');
            // "employment.x" goes to entity employment with query field x, while "other.y" stays
            // under taxdatabasic unchanged. A name starting with a dot (dot 0) also stays under
            // taxdatabasic.
            String entity = dot > 0 && RELATE_ENTITIES.containsKey(oldName.substring(0, dot))
                ? oldName.substring(0, dot) : TAX_DATA_BASIC;
            String newName = TAX_DATA_BASIC.equals(entity) ? oldName : oldName.substring(dot + 1);
            queryStrMap.computeIfAbsent(entity, key -> new ArrayList<>(16)).add(newName);
            newFieldNameToOldNameMap.computeIfAbsent(entity, key -> new HashMap<>(16)).put(newName, oldName);
        }
    }

    protected DataSet queryTaxDataBasicData(Map<String, List<String>> queryStrMap, QFilter[] filters, String orderBy) {
        // queryStrMap must hold a taxdatabasic entry, otherwise get returns null and the
        // LinkedHashSet constructor throws. The set drops the added field if the same taxfile.id
        // or taxfile.boid is already requested.
        Set<String> fields = new LinkedHashSet<>(queryStrMap.get(TAX_DATA_BASIC));
        fields.add("taxfile.id");
        fields.add("taxfile.boid");
        return QueryServiceHelper.queryDataSet(getClass().getName(), "itc_taxdatabasic", String.join(",", fields),
            filters, orderBy);
    }

    protected void initEntityQueryIdMapAndIdsRelateMap(Map<String, List<String>> queryStrMap,
        Map<String, List<Long>> entityQueryIdMap, Map<String, Map<Long, Long>> idsRelateMap, int pageSize) {
        for (String entity : queryStrMap.keySet()) {
            // Only related entities get an id list and a relation map, each presized to the page
            // size.
            if (!TAX_DATA_BASIC.equals(entity)) {
                entityQueryIdMap.put(entity, new ArrayList<>(pageSize));
                idsRelateMap.put(entity, new HashMap<>(pageSize));
            }
        }
    }

    /**
     * 人员基础信息的行按个税档案id放入 taxFileIdToDataMap，关联实体按个税档案boid查询，boid -> 个税档案id
     */
    protected void initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap(DataSet dataSet,
        List<String> taxDataBasicFieldList, Map<String, List<Long>> entityQueryIdMap,
        Map<String, Map<Long, Long>> idsRelateMap, Map<String, DynamicProperty> dynamicPropertyMap,
        Map<Long, Object> taxFileIdToDataMap) {
        for (Row row : dataSet) {
            Long taxFileId = row.getLong("taxfile.id");
            Long boid = row.getLong("taxfile.boid");
            Map<String, Object> data = new LinkedHashMap<>(taxDataBasicFieldList.size() * 2);
            for (String field : taxDataBasicFieldList) {
                putValue(data, field, row.get(field), dynamicPropertyMap.get(field));
            }
            // A second row with the same tax file id replaces the first in the map.
            taxFileIdToDataMap.put(taxFileId, data);
            for (Map.Entry<String, List<Long>> entry : entityQueryIdMap.entrySet()) {
                // Every related entity receives every boid. If two rows share a boid, the relation
                // map keeps the last tax file id seen.
                entry.getValue().add(boid);
                idsRelateMap.get(entry.getKey()).put(boid, taxFileId);
            }
        }
    }

    /**
     * 并行查询关联实体的数据，填入 taxFileIdToDataMap 的行（Map<String, Object>）
     */
    @SuppressWarnings("unchecked")
    protected CompletableFuture<?>[] queryEntitiesData(Map<String, List<Long>> entityQueryIdMap,
        Map<String, List<String>> queryStrMap, Map<String, Map<Long, Long>> idsRelateMap,
        Map<String, Map<String, String>> newFieldNameToOldNameMap, Map<String, DynamicProperty> dynamicPropertyMap,
        Map<Long, Object> taxFileIdToDataMap) {
        List<CompletableFuture<?>> futures = new ArrayList<>(entityQueryIdMap.size());
        for (Map.Entry<String, List<Long>> entry : entityQueryIdMap.entrySet()) {
            String entity = entry.getKey();
            List<String> fields = queryStrMap.get(entity);
            // Each related entity is queried asynchronously. Callers must wait on the returned
            // futures before reading taxFileIdToDataMap, and the shared maps must not change in
            // the meantime.
            futures.add(CompletableFuture.runAsync(() -> {
                QFilter filter = new QFilter("taxfile.boid", "in", entry.getValue());
                for (DynamicObject row : QueryServiceHelper.query(RELATE_ENTITIES.get(entity),
                    String.join(",", fields) + ",taxfile.boid", new QFilter[] {filter})) {
                    // The boid is mapped back to a tax file id to find the row, and rows with no
                    // match are skipped.
                    Object data = taxFileIdToDataMap.get(idsRelateMap.get(entity).get(row.getLong("taxfile.boid")));
                    if (data == null) {
                        continue;
                    }
                    // Locking the row map stops two entity threads from writing the same
                    // LinkedHashMap at the same time.
                    synchronized (data) {
                        for (String field : fields) {
                            String oldName = newFieldNameToOldNameMap.get(entity).get(field);
                            // Values go under the original export name, such as employment.x, so
                            // each row's keys match the requested columns.
                            putValue((Map<String, Object>) data, oldName, row.get(field), dynamicPropertyMap.get(oldName));
                        }
                    }
                }
            }));
        }
        return futures.toArray(new CompletableFuture<?>[0]);
    }

    /**
     * 导出值为文本：下拉字段为其名称（另存 “字段_v” 为其值），日期为 yyyy-MM-dd
     */
    private static void putValue(Map<String, Object> data, String field, Object value, DynamicProperty property) {
        // A combo field keeps its raw value as text under field_v and its display text under
        // field; value 1 gives field_v = "1", and null stays null.
        if (property instanceof ComboProp) {
            data.put(field + "_v", value == null ? null : String.valueOf(value));
        }
        data.put(field, GuideListExport.namedText(value, property));
    }
}
