/*
 * Holds a shared income-type id; TaxGuideImportConstants copies it, so the two never differ.
 */
package kd.sit.itc.common.constants;

/**
 * 个税通用常量
 */
public class ItcCommConstants {

    /** 个税种类“正常工资薪金”的id */
    public static final long NORMAL_SALARY_INCOME_ID = 1001L;

    private ItcCommConstants() {
    }
}
