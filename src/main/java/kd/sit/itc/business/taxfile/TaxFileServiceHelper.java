package kd.sit.itc.business.taxfile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 个税档案及其子信息的服务
 */
public class TaxFileServiceHelper {

    private TaxFileServiceHelper() {
    }

    /**
     * 按条件查询给定实体的数据
     */
    public static DynamicObject[] getDynamicObject(HRBaseServiceHelper helper, String selectFields,
        QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    /**
     * 个税档案的一条子信息（如任职受雇从业信息）
     */
    public static DynamicObject queryRealteDynamicObject(String entityId, long taxFileId) {
        return new HRBaseServiceHelper(entityId).loadDynamicObject(new QFilter("taxfile.id", "=", taxFileId));
    }

    public static BaseResult<?> deleteTaxFileSubInfo(long taxFileId, String entityId, String displayName) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.deleteTaxFileSubInfo");
    }

    public static DynamicObject findLatestOldFileOfPerson(long personId, long taxFileId) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.findLatestOldFileOfPerson");
    }

    public static List<Long> getApplyOrReleasePids(List<Long> taxFileIds, Long countryId) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.getApplyOrReleasePids");
    }

    public static Map<String, IFormView> getChildFormView(IFormView view) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.getChildFormView");
    }

    public static DynamicObject[] getExperiencesByPersonId(long personId) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.getExperiencesByPersonId");
    }

    /**
     * 成功表示个税档案已被他人锁定，data 为锁信息
     */
    public static BaseResult<MutexLockInfo> muTextLock(long taxFileId, String entityId) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.muTextLock");
    }

    public static void showMutexNotification(IFormView view, MutexLockInfo lockInfo) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.showMutexNotification");
    }

    public static void openAdmindivision(BeforeF7SelectEvent event, IFormView view, String fieldKey) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.openAdmindivision");
    }

    public static boolean validateAdmindivisionIsEmpty(String fieldKey, IFormView view) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.validateAdmindivisionIsEmpty");
    }

    /**
     * 校验人员必录信息；返回空表示通过
     */
    public static String validatePersonMustInput(DynamicObject person, String type) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.validatePersonMustInput");
    }

    public static boolean validateTaxDataStatus(Long taxFileId, QFilter filter) {
        throw new UnsupportedOperationException("not yet: TaxFileServiceHelper.validateTaxDataStatus");
    }
}
