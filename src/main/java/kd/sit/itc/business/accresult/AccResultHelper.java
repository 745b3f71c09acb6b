/*
 * Helpers for accumulation results: they load a currency, convert between a start date and its
 * yyyyMM instance number, check a quarter start month, compute a period's end date, check the tax
 * status of selected results and collect permitted tax file BO ids. All methods are static and
 * keep no state; each one that reads data builds its own HRBaseServiceHelper on the entity it
 * needs.
 */
package kd.sit.itc.business.accresult;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 累加结果的辅助方法。累加实例号为累加开始日期的年月（yyyyMM）。
 */
public class AccResultHelper {

    private AccResultHelper() {
    }

    /**
     * 币种（含金额精度 amtprecision），不存在时为null
     */
    public static DynamicObject getCurrency(long currencyId) {
        return new HRBaseServiceHelper("bd_currency").loadSingle(currencyId);
    }

    /**
     * 校验累加实例号格式（yyyyMM），返回其表示的月份第一天；格式错误时抛出异常
     */
    public static LocalDate checkInstanceNum(Integer instanceNum) {
        if (instanceNum == null || instanceNum < 100001 || instanceNum > 999912) {
            throw new IllegalArgumentException("instance number " + instanceNum);
        }
        // Splits the yyyyMM value: 202403 / 100 = 2024 and 202403 % 100 = 3, giving 2024-03-01.
        return LocalDate.of(instanceNum / 100, instanceNum % 100, 1);
    }

    /**
     * 累加开始日期所在年月的实例号（yyyyMM）
     */
    public static int getInstanceNum(Date startDate) {
        // Converts in the system time zone, so a Date near midnight maps to that zone's calendar
        // day; 2024-03-15 gives 2024 * 100 + 3 = 202403.
        ZoneId zone = KDDateUtils.getSysTimeZone().toZoneId();
        LocalDate date = startDate.toInstant().atZone(zone).toLocalDate();
        return date.getYear() * 100 + date.getMonthValue();
    }

    /**
     * 自然季度累加器：开始月份须与累加器的开始月值相差3个月的整数倍
     */
    public static BaseResult<String> checkMonthValueInQuarterAcc(int startMonthVal, int inputMonthValue) {
        // Java's remainder is zero for any multiple of 3, negative ones too: with start month 4,
        // input months 1, 7 and 10 pass (-3, 3, 6) while 5 gives 1 and fails.
        if ((inputMonthValue - startMonthVal) % 3 == 0) {
            return BaseResult.success(null);
        }
        return BaseResult.fail(ResManager.loadKDString("累加开始日期的月份不是所选累加器的季度开始月份。",
            "AccResultHelper_0", "sit-itc-business"));
    }

    public static LocalDateTime setYearPeriodTypeAccEndDate(LocalDateTime startDate, int startDay) {
        return dayBeforeNextStart(startDate, 12, startDay);
    }

    public static LocalDateTime setQuarterPeriodTypeAccEndDate(LocalDateTime startDate, int startDay) {
        return dayBeforeNextStart(startDate, 3, startDay);
    }

    public static LocalDateTime setMonthPeriodTypeAccEndDate(LocalDateTime startDate, int startDay) {
        return dayBeforeNextStart(startDate, 1, startDay);
    }

    /** The day before the next period starts: months later, on the start day clamped to that month. */
    private static LocalDateTime dayBeforeNextStart(LocalDateTime startDate, int months, int startDay) {
        // Starts from the first of the month so that plusMonths never clamps: 2024-01-15 with
        // months 1 and startDay 31 becomes 2024-02-01, then day min(31, 29) = 29, and the result
        // is 2024-02-28 at 00:00. The day of startDate itself is ignored; only startDay sets the
        // day.
        LocalDate next = startDate.toLocalDate().withDayOfMonth(1).plusMonths(months);
        next = next.withDayOfMonth(Math.min(startDay, next.lengthOfMonth()));
        return next.minusDays(1).atStartOfDay();
    }

    /**
     * 所选累加结果的个税档案都未停止算税时为true
     */
    public static boolean checkSingleTaxStatus(ListSelectedRowCollection selectedRows) {
        // One existence query covers the whole selection: the result is true when no selected row
        // has a tax file whose taxstatus equals the NO code.
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        filter.and(new QFilter("taxfile.taxstatus", "=", YesOrNoEnum.NO.getCode()));
        return !new HRBaseServiceHelper("itc_accresult").isExists(filter);
    }

    /**
     * 当前用户按权限项可见的个税档案bo id：有权组织的档案，再按累加结果上个税档案字段的数据规则
     */
    public static Set<Long> getTaxFileBoIdSetWithPermissionInAccResult(String permItemId) {
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        HasPermOrgResult permOrgs =
            SITPermissionServiceHelper.getPermOrgs("30", "17/+CT1QBPNP", "itc_accresult", permItemId);
        // Without all-org permission the query is narrowed to the permitted org ids; the data rule
        // on the result's taxfile field is added only when the service returns one.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
        QFilter dataRule = SITPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
            "17/+CT1QBPNP", "itc_accresult", "taxfile", permItemId);
        if (dataRule != null) {
            filter.and(dataRule);
        }
        Set<Long> boIds = new HashSet<>();
        // Only current versions are read, and the set drops repeated boid values.
        for (DynamicObject taxFile : new HRBaseServiceHelper("itc_taxfile").query("boid", new QFilter[] {filter})) {
            boIds.add(taxFile.getLong("boid"));
        }
        return boIds;
    }
}
