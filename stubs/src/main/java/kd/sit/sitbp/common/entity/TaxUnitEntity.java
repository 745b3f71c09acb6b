// Stand-in for the SIT base platform's tax unit model (kd.sit.sitbp): a tax unit of a tax task with its
// declare status and tax file count.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

public class TaxUnitEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long id;
    public String number;
    public String name;
    public String declareStatus;
    public int taxFileNum;

    public Long getId() {
        return id;
    }

    public String localName() {
        return name;
    }

    public String getDeclareStatus() {
        return declareStatus;
    }

    public int getTaxFileNum() {
        return taxFileNum;
    }
}
