// Stand-in for the SIT base platform's credential types (kd.sit.sitbp): ids of the basedata.
package kd.sit.sitbp.common.enums;

public enum CredentialsTypeEnum {
    ID_1010(1010L);

    private final long id;

    CredentialsTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** Whether the type is the resident identity card (1010). */
    public static boolean isId1010(Long id) {
        return id != null && id == ID_1010.id;
    }

    /** The other credential type a holder of this type must also give in the country, or null. */
    public static Long getMapForeign(Long credentialsTypeId, long countryId) {
        throw new UnsupportedOperationException("stand-in: CredentialsTypeEnum.getMapForeign");
    }
}
