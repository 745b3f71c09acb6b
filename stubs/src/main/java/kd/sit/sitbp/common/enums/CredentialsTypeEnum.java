// Stand-in for the SIT base platform's credential types (kd.sit.sitbp): ids of the basedata, and for the
// residence permits of China (country 1000001) the travel permit or passport their holders must also give.
package kd.sit.sitbp.common.enums;

public enum CredentialsTypeEnum {
    ID_1010(1010L, null),
    ID_1060(1060L, 1050L),
    ID_1070(1070L, 1030L),
    ID_1080(1080L, 1040L);

    private static final long CHINA = 1000001L;
    private final long id;
    private final Long foreign;

    CredentialsTypeEnum(long id, Long foreign) {
        this.id = id;
        this.foreign = foreign;
    }

    /** Whether the type is the resident identity card (1010). */
    public static boolean isId1010(Long id) {
        return id != null && id == ID_1010.id;
    }

    /** The other credential type a holder of this type must also give in the country, or null. */
    public static Long getMapForeign(Long credentialsTypeId, long countryId) {
        for (CredentialsTypeEnum t : values()) {
            if (countryId == CHINA && credentialsTypeId != null && t.id == credentialsTypeId) {
                return t.foreign;
            }
        }
        return null;
    }
}
