// Stand-in for the SIT base platform's data precisions (kd.sit.sitbp): basedata id to decimal scale.
package kd.sit.sitbp.common.enums;

import kd.bos.exception.KDBizException;

/**
 * Maps precision basedata ids to decimal scales; an unlisted id throws.
 */
public enum DataPrecisionEnum {
    SCALE_0(1010L, 0),
    SCALE_1(1020L, 1),
    SCALE_2(1030L, 2),
    SCALE_3(1040L, 3),
    SCALE_4(1050L, 4),
    SCALE_5(1060L, 5),
    SCALE_6(1070L, 6);

    private final long id;
    private final int scale;

    DataPrecisionEnum(long id, int scale) {
        this.id = id;
        this.scale = scale;
    }

    public static int scaleById(long id) {
        for (DataPrecisionEnum e : values()) {
            if (e.id == id) {
                return e.scale;
            }
        }
        throw new KDBizException("unknown data precision " + id);
    }
}
