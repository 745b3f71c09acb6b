// Stand-in for the SIT base platform's task data batch (kd.sit.sitbp): one batch of a data item.
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataBatch<T> {
    private final String dataKey;
    private final List<T> dataList;

    public DataBatch(String dataKey, List<T> dataList) {
        this.dataKey = dataKey;
        this.dataList = dataList;
    }

    public String getDataKey() {
        return dataKey;
    }

    public List<T> getDataList() {
        return dataList;
    }
}
