// Stand-in for the SIT base platform's tax calculation unit (kd.sit.sitbp): one person's tax file in one tax
// category.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

public class TaxCalUnit implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long taxFileId;
    private final Long taxCategoryId;

    public TaxCalUnit(Long taxFileId, Long taxCategoryId) {
        this.taxFileId = taxFileId;
        this.taxCategoryId = taxCategoryId;
    }

    public Long getTaxFileId() {
        return taxFileId;
    }

    public Long getTaxCategoryId() {
        return taxCategoryId;
    }
}
