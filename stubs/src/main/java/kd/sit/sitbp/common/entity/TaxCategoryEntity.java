// Stand-in for the SIT base platform's tax category model (kd.sit.sitbp): a category of a tax task with its
// group, income item and taxpayer type.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class TaxCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long id;
    public String name;
    public Long groupId;
    public String groupName;
    public Long incomeItemId;
    public String incomeItemName;
    public Long taxpayerTypeId;

    public Long getId() {
        return id;
    }

    public LocaleString getNameLocaleString() {
        return new LocaleString(name);
    }

    public String getIncomeItemLocaleString() {
        return incomeItemName;
    }

    public Long getTaxpayerTypeId() {
        return taxpayerTypeId;
    }

    public Long getGroupId() {
        return groupId;
    }
}
