package kd.sit.itc.business.taxtaskguide.imports;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 任务指引中个税结果和专项附加扣除的导入
 */
public class TaxTaskGuideImportServiceHelper {

    private TaxTaskGuideImportServiceHelper() {
    }

    public static Long[] getTaxUnitIds(TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideImportServiceHelper.getTaxUnitIds");
    }

    public static BatchResult<Long> getOneImportSADTask(TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideImportServiceHelper.getOneImportSADTask");
    }

    public static BatchResult<Long> validateRollbackImportSADTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideOpEnum opEnum, List<Object> ids) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskGuideImportServiceHelper.validateRollbackImportSADTask");
    }

    /**
     * 打开导入模板选择界面
     */
    public static void showSelectForm(IFormView view, long taxGroupId, String scene, String callBackClass,
        String actionId, TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideImportServiceHelper.showSelectForm");
    }

    /**
     * 按所选模板（模板数据）打开导入界面
     */
    public static void openImportingPage(Map<Long, String> templateData, IFormView view, TaxTaskEntity taxTaskEntity,
        String callBackClass, String actionId, String entityId, TaxTaskGuideStepCaseInfo stepCaseInfo,
        String opName, IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideImportServiceHelper.openImportingPage");
    }

    /**
     * 按已上传的文件打开导入界面
     */
    public static void openImportingPage(String url, IFormView view, TaxTaskEntity taxTaskEntity,
        String callBackClass, String actionId, String entityId, TaxTaskGuideStepCaseInfo stepCaseInfo,
        String opName, Long taxUnitId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideImportServiceHelper.openImportingPage");
    }
}
