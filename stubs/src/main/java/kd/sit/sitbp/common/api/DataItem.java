// Stand-in for the SIT base platform's task data item (kd.sit.sitbp): the data of a multi-thread task under one
// key, read in batches: either a given list, or "total" rows read page by page.
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataItem<T> {
    private final String key;
    private final int total;
    private final int batchSize;
    private final int parallel;
    private final List<?> data;

    public DataItem(String key, int total, int batchSize, int parallel, List<?> data) {
        this.key = key;
        this.total = total;
        this.batchSize = Math.max(1, batchSize);
        this.parallel = Math.max(1, parallel);
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public int getTotal() {
        return total;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /** How many of the item's batches may run at once. */
    public int getParallel() {
        return parallel;
    }

    /** The given data (null for paged data). */
    public List<?> getData() {
        return data;
    }

    public int batchCount() {
        return (total + batchSize - 1) / batchSize;
    }
}
