package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 人员报送表和申报表的导出：按导出字段从人员基础信息及其关联实体分页查询数据
 */
public abstract class AbstractTaxPersonDeclareAndReportExport extends PageMultiThreadTask<Map<String, Object>> {

    /**
     * 执行前按列表条件加入数据项
     */
    public abstract void preparedataItem();

    /**
     * 导出结果转为可序列化的对象（反序列化为 BatchResult<Map<String, Object>>）
     */
    protected Object transferResult(BatchResult<Map<String, Object>> result) {
        throw new UnsupportedOperationException("not yet: AbstractTaxPersonDeclareAndReportExport.transferResult");
    }

    /**
     * 按导出字段填充 实体 -> 查询字段 和 实体 -> (查询字段 -> 导出字段)
     */
    protected void initQueryStrMapAndNewFieldNameToOldNameMap(Map<String, List<String>> queryStrMap,
        Map<String, Map<String, String>> newFieldNameToOldNameMap, String[] oldFieldNames) {
        throw new UnsupportedOperationException(
            "not yet: AbstractTaxPersonDeclareAndReportExport.initQueryStrMapAndNewFieldNameToOldNameMap");
    }

    protected DataSet queryTaxDataBasicData(Map<String, List<String>> queryStrMap, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException(
            "not yet: AbstractTaxPersonDeclareAndReportExport.queryTaxDataBasicData");
    }

    protected void initEntityQueryIdMapAndIdsRelateMap(Map<String, List<String>> queryStrMap,
        Map<String, List<Long>> entityQueryIdMap, Map<String, Map<Long, Long>> idsRelateMap, int pageSize) {
        throw new UnsupportedOperationException(
            "not yet: AbstractTaxPersonDeclareAndReportExport.initEntityQueryIdMapAndIdsRelateMap");
    }

    protected void initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap(DataSet dataSet,
        List<String> taxDataBasicFieldList, Map<String, List<Long>> entityQueryIdMap,
        Map<String, Map<Long, Long>> idsRelateMap, Map<String, DynamicProperty> dynamicPropertyMap,
        Map<Long, Object> taxFileIdToDataMap) {
        throw new UnsupportedOperationException("not yet: "
            + "AbstractTaxPersonDeclareAndReportExport.initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap");
    }

    /**
     * 并行查询关联实体的数据，填入 taxFileIdToDataMap 的行（Map<String, Object>）
     */
    protected CompletableFuture<?>[] queryEntitiesData(Map<String, List<Long>> entityQueryIdMap,
        Map<String, List<String>> queryStrMap, Map<String, Map<Long, Long>> idsRelateMap,
        Map<String, Map<String, String>> newFieldNameToOldNameMap, Map<String, DynamicProperty> dynamicPropertyMap,
        Map<Long, Object> taxFileIdToDataMap) {
        throw new UnsupportedOperationException("not yet: AbstractTaxPersonDeclareAndReportExport.queryEntitiesData");
    }
}
