// Stand-in for the SIT base platform's employment types (kd.sit.sitbp): ids of the basedata.
package kd.sit.sitbp.common.enums;

public enum EmpTypeEnum {
    EMP_TYPE_1010(1010L),
    EMP_TYPE_1020(1020L),
    EMP_TYPE_1030(1030L);

    private final long id;

    EmpTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
