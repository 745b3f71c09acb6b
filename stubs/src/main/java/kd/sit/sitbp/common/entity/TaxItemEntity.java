// Stand-in for the SIT base platform's tax item model (kd.sit.sitbp): an item of a tax task's categories.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

public class TaxItemEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long id;
    public String number;
    public String itemName;
    public Long datatypeId;
    public Long caltaxtypeId;
    public long taxItemType;
    public int scale = 2;
    public boolean incomeItem;
    public List<Long> categoryIds = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @JSONField(serialize = false, deserialize = false)
    public Map<String, String> getName() {
        return Collections.singletonMap("zh_CN", itemName);
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public Long getCaltaxtypeId() {
        return caltaxtypeId;
    }

    public long getTaxItemType() {
        return taxItemType;
    }

    public boolean isIncomeItem() {
        return incomeItem;
    }

    public boolean isCategory(long categoryId) {
        return categoryIds.contains(categoryId);
    }

    /** The display format of the item's values, with its scale, e.g. "#,##0.00". */
    public String formatString() {
        StringBuilder sb = new StringBuilder("#,##0");
        for (int i = 0; i < scale; i++) {
            sb.append(i == 0 ? ".0" : "0");
        }
        return sb.toString();
    }
}
