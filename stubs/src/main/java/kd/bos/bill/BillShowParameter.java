// Stand-in for the host platform's bill show parameter (kd.bos): a bill form opened on one row.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus == BillOperationStatus.ADDNEW) {
            setStatus(OperationStatus.ADDNEW);
        } else if (billStatus == BillOperationStatus.EDIT) {
            setStatus(OperationStatus.EDIT);
        } else {
            setStatus(OperationStatus.VIEW);
        }
    }
}
