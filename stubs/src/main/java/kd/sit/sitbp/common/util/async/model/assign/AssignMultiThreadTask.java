// Stand-in for the SIT base platform's multi-thread task over given keys (kd.sit.sitbp): the keys (e.g. ids) are
// cut into batches and each batch's data is queried by the subclass.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.List;

import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.async.MultiThreadTask;

public abstract class AssignMultiThreadTask<T> extends MultiThreadTask<T> {
    public static final String DATA_KEY = "data";

    public AssignMultiThreadTask<T> addData(int batchSize, List<?> keys) {
        dataItemMap.put(DATA_KEY, new DataItem<>(DATA_KEY, keys.size(), batchSize, 1, keys));
        return this;
    }

    @Override
    protected List<T> queryBatch(DataItem<T> item, int index) {
        int from = index * item.getBatchSize();
        int to = Math.min(from + item.getBatchSize(), item.getTotal());
        return queryData(item.getKey(), item.getData().subList(from, to));
    }

    /** The data of one batch of keys. */
    protected abstract List<T> queryData(String key, List<?> keys);
}
