// Stand-in for the SIT base platform's tax task check findings (kd.sit.sitbp): why a task or category is locked.
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.model.SitI18nParam;

public enum TaxTaskCheckTypeEnum {
    EXIST_TAX_DATA_BASIC("存在人员报送数据"),
    EXIST_TAX_RAW_DATA("存在个税源数据"),
    EXIST_TAX_DATA("存在个税数据");

    private final String description;

    TaxTaskCheckTypeEnum(String description) {
        this.description = description;
    }

    public SitI18nParam getI18nParam() {
        return new SitI18nParam(description);
    }
}
