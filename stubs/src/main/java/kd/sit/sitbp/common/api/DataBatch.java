// Stand-in for the SIT base platform's task data batch (kd.sit.sitbp): one batch of a data item.
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataBatch<T> {
    private final String dataKey;
    private final int index;
    private final List<T> dataList;

    public DataBatch(String dataKey, int index, List<T> dataList) {
        this.dataKey = dataKey;
        this.index = index;
        this.dataList = dataList;
    }

    public String getDataKey() {
        return dataKey;
    }

    public int getIndex() {
        return index;
    }

    public List<T> getDataList() {
        return dataList;
    }
}
