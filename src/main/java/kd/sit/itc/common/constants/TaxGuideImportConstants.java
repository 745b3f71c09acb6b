/*
 * Re-exports the normal salary income id from ItcCommConstants, so import code sees the same
 * value.
 */
package kd.sit.itc.common.constants;

/**
 * 任务指引导入常量
 */
public class TaxGuideImportConstants {

    /** 个税种类“正常工资薪金”的id */
    public static final long NORMAL_SALARY_INCOME_ID = ItcCommConstants.NORMAL_SALARY_INCOME_ID;

    private TaxGuideImportConstants() {
    }
}
