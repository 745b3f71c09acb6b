package kd.sit.itc.business.accresult;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 累加结果的辅助方法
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
     * 校验累加实例号格式，返回其表示的日期；格式错误时抛出异常
     */
    public static LocalDate checkInstanceNum(Integer instanceNum) {
        throw new UnsupportedOperationException("not yet: AccResultHelper.checkInstanceNum");
    }

    public static int getInstanceNum(Date startDate) {
        throw new UnsupportedOperationException("not yet: AccResultHelper.getInstanceNum");
    }

    public static BaseResult<String> checkMonthValueInQuarterAcc(int startMonthVal, int inputMonthValue) {
        throw new UnsupportedOperationException("not yet: AccResultHelper.checkMonthValueInQuarterAcc");
    }

    public static LocalDateTime setYearPeriodTypeAccEndDate(LocalDateTime startDate, int startDay) {
        throw new UnsupportedOperationException("not yet: AccResultHelper.setYearPeriodTypeAccEndDate");
    }

    public static LocalDateTime setQuarterPeriodTypeAccEndDate(LocalDateTime startDate, int startDay) {
        throw new UnsupportedOperationException("not yet: AccResultHelper.setQuarterPeriodTypeAccEndDate");
    }

    public static LocalDateTime setMonthPeriodTypeAccEndDate(LocalDateTime startDate, int startDay) {
        throw new UnsupportedOperationException("not yet: AccResultHelper.setMonthPeriodTypeAccEndDate");
    }

    /**
     * 所选累加结果的个税档案都未停止算税时为true
     */
    public static boolean checkSingleTaxStatus(ListSelectedRowCollection selectedRows) {
        throw new UnsupportedOperationException("not yet: AccResultHelper.checkSingleTaxStatus");
    }

    /**
     * 当前用户按权限项可见的个税档案bo id
     */
    public static Set<Long> getTaxFileBoIdSetWithPermissionInAccResult(String permItemId) {
        throw new UnsupportedOperationException(
            "not yet: AccResultHelper.getTaxFileBoIdSetWithPermissionInAccResult");
    }
}
