// Stand-in for the host platform's bill status (kd.bos).
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT, VIEW
}
