// Stand-in for the SIT base platform's rounding rules (kd.sit.sitbp): basedata id to RoundingMode name.
package kd.sit.sitbp.common.enums;

import kd.bos.exception.KDBizException;

public enum DataRoundEnum {
    HALF_UP(1010L),
    UP(1020L),
    DOWN(1030L);

    private final long id;

    DataRoundEnum(long id) {
        this.id = id;
    }

    public static String roundById(long id) {
        for (DataRoundEnum e : values()) {
            if (e.id == id) {
                return e.name();
            }
        }
        throw new KDBizException("unknown rounding rule " + id);
    }
}
