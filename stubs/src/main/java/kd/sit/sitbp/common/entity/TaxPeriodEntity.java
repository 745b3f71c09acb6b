// Stand-in for the SIT base platform's tax period model (kd.sit.sitbp): the period of a tax task.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.Date;

public class TaxPeriodEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long id;
    public Date startDate;
    public Date endDate;
    public Date periodDate;

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getPeriodDate() {
        return periodDate;
    }
}
