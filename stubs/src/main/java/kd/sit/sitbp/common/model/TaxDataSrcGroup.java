// Stand-in for the SIT base platform's grouped tax data (kd.sit.sitbp): a key (e.g. a tax data id) with its
// source rows.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaxDataSrcGroup<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final K key;
    private final List<V> srcDatas;

    public TaxDataSrcGroup(K key, List<V> srcDatas) {
        this.key = key;
        this.srcDatas = srcDatas == null ? new ArrayList<>() : srcDatas;
    }

    public K getKey() {
        return key;
    }

    public List<V> getSrcDatas() {
        return srcDatas;
    }
}
