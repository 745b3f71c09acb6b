package kd.sit.itc.business.taxtaskguide;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.DataHolder;

/**
 * 任务指引导出报表（锁定）的页面处理
 */
public class TaxTaskDataExportViewHelper {

    private TaxTaskDataExportViewHelper() {
    }

    public static BatchResult<DynamicObject> validateExport(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, ListSelectedRowCollection selectedRows, DataHolder<Boolean> dealReport,
        IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskDataExportViewHelper.validateExport");
    }

    public static BatchResult<DynamicObject> openExportReportProgressBar(IFormView view, TaxTaskEntity taxTaskEntity,
        DataHolder<Boolean> dealEx, TaxTaskGuideStepCaseInfo stepCaseInfo, IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskDataExportViewHelper.openExportReportProgressBar");
    }

    public static void showResultMsgAfterOp(BatchResult<Map<String, Object>> result, String option, IFormView view) {
        throw new UnsupportedOperationException("not yet: TaxTaskDataExportViewHelper.showResultMsgAfterOp");
    }

    public static void validateAllReferedAndChecked(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskDataExportViewHelper.validateAllReferedAndChecked");
    }

    public static BatchResult<DynamicObject> confirmCallBackMethods(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, String customValue, IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskDataExportViewHelper.confirmCallBackMethods");
    }
}
