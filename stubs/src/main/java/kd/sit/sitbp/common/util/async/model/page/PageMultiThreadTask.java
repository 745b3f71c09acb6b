// Stand-in for the SIT base platform's paged multi-thread task (kd.sit.sitbp): each data item is a key with a
// row count, read page by page by the subclass.
package kd.sit.sitbp.common.util.async.model.page;

import java.util.List;

import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.async.MultiThreadTask;

public abstract class PageMultiThreadTask<T> extends MultiThreadTask<T> {
    /** Adds total rows under key, read pageSize at a time, parallel pages at once. */
    public PageMultiThreadTask<T> addData(String key, int total, int pageSize, int parallel) {
        dataItemMap.put(key, new DataItem<>(key, total, pageSize, parallel, null));
        return this;
    }

    @Override
    protected List<T> queryBatch(DataItem<T> item, int index) {
        return queryData(item.getKey(), index, item.getBatchSize());
    }

    /** Page pageIndex (from 0) of the item's rows. */
    protected abstract List<T> queryData(String key, int pageIndex, int pageSize);
}
