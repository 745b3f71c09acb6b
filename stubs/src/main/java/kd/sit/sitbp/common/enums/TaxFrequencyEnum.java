// Stand-in for the SIT base platform's tax period frequencies (kd.sit.sitbp): names are the stored types.
package kd.sit.sitbp.common.enums;

public enum TaxFrequencyEnum {
    MONTH,
    YEAR
}
