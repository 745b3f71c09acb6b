/*
 * Shared helpers for the task-guide pages. They resolve the current tax task and step from form
 * parameters and tab controls, keep a list's filters and sort order in the page cache for later
 * requests, and show the confirmations before marking or rolling back data-prepared. The cache
 * methods work as a pair: cacheFilterAndOrderBy writes both values, and the fetch methods return
 * an empty list or null until it has run. Each confirmation uses an operation code as its callback
 * id, so the plugin's confirm handler can tell the two requests apart by that code.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 任务指引页面的公共处理
 */
public class TaxTaskGuideViewHelper {

    /**
     * These page-cache keys are shared by cacheFilterAndOrderBy and the two fetch methods.
     * Renaming one side without the other breaks the round trip.
     */
    private static final String CACHE_QFILTERS = "listDataProviderQFilters";

    private static final String CACHE_ORDER_BY = "listDataProviderOrderBy";

    private TaxTaskGuideViewHelper() {
    }

    /**
     * 页面参数 taxTaskId 对应的个税任务
     */
    public static BaseResult<TaxTaskEntity> getTaxTask(IFormView view) {
        Object taxTaskId = view.getFormShowParameter().getCustomParam("taxTaskId");
        // The parameter may arrive as a number or a string, so it is converted through its string
        // form: Integer 42 and "42" both become 42L. A missing parameter passes null on to the
        // loader.
        Long id = taxTaskId == null ? null : Long.valueOf(String.valueOf(taxTaskId));
        return TaxTaskServiceHelper.loadTaxTaskEntity(id);
    }

    /**
     * 当前步骤的案例信息：步骤编码取页面参数 stepCode（任务指引页取当前步骤页签 stepNN），
     * 页签值取列表当前页签（gp计税组/ct税种 + id），没有页签时取参数 defTab
     */
    public static TaxTaskGuideStepCaseInfo getStepCaseInfo(IFormView view, TaxTaskEntity taxTaskEntity) {
        // The returned info is never null, but its step code and tab value may both be unset.
        TaxTaskGuideStepCaseInfo stepCaseInfo = new TaxTaskGuideStepCaseInfo();
        // 不在任务指引中（如个税任务列表没有父页面）时没有步骤信息
        if (view == null) {
            return stepCaseInfo;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        String stepCode = parameter.getCustomParam("stepCode");
        String stepTab = currentTab(view, "stepstabap");
        // An explicit stepCode parameter wins. Otherwise the first six characters of the current
        // step tab key are used, so a key step03abc gives step03. Keys shorter than six characters
        // leave the step code null.
        if (stepCode == null && stepTab != null && stepTab.length() >= 6) {
            stepCode = stepTab.substring(0, 6);
        }
        stepCaseInfo.setStepCode(stepCode);
        String tabKey = currentTab(view, "tabap");
        // The list's current tab takes precedence over the defTab parameter.
        Object tab = tabKey == null ? parameter.getCustomParam("defTab") : tabKey;
        // Only two lowercase letters followed by digits yield a tab value. For example, gp1024
        // gives 1024, while group1 or GP1024 leaves the tab value unset.
        if (tab != null && String.valueOf(tab).matches("[a-z]{2}\\d+")) {
            stepCaseInfo.setTabValue(Long.valueOf(String.valueOf(tab).substring(2)));
        }
        return stepCaseInfo;
    }

    /**
     * Returns null when the control is absent or is not a Tab, so callers fall back to parameters.
     */
    private static String currentTab(IFormView view, String tabKey) {
        Control tab = view.getControl(tabKey);
        return tab instanceof Tab ? ((Tab) tab).getCurrentTab() : null;
    }

    /**
     * 缓存列表当前的过滤条件和排序，供导出等后续请求使用
     */
    public static void cacheFilterAndOrderBy(ListDataProvider provider, IPageCache pageCache) {
        List<QFilter> qFilters = provider.getQFilters();
        // A null filter list is cached as an empty list. A copy of the current list is serialized
        // to Base64 text, because the page cache stores strings.
        pageCache.put(CACHE_QFILTERS, SerializationUtils.serializeToBase64(
            qFilters == null ? new ArrayList<QFilter>() : new ArrayList<>(qFilters)));
        pageCache.put(CACHE_ORDER_BY, provider.getOrderByExpr());
    }

    @SuppressWarnings("unchecked")
    public static List<QFilter> fetchListDataProviderQFilters(IPageCache pageCache) {
        String qFilters = pageCache.get(CACHE_QFILTERS);
        // Nothing has been cached yet, so an empty list is returned rather than null.
        if (qFilters == null) {
            return new ArrayList<>();
        }
        return (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilters);
    }

    public static String fetchListDataProviderOrderBy(IPageCache pageCache) {
        // Null until cacheFilterAndOrderBy has run.
        return pageCache.get(CACHE_ORDER_BY);
    }

    /**
     * 标记数据准备完成前的确认（回调id为操作编码）；未选人员时提示；任务还没有导入专项附加扣除数据时在确认中提醒
     */
    public static void showConfirmBeforePrepared(IFormView view, IFormPlugin plugin, TaxTaskEntity taxTaskEntity) {
        if (noSelection(view)) {
            return;
        }
        String message = ResManager.loadKDString("确认将所选人员标记为数据准备完成吗？", "TaxTaskGuideViewHelper_1", "sit-itc-business");
        // Checks whether this task has any special additional deduction record. If none exists,
        // the warning text is prefixed to the same question.
        if (!new HRBaseServiceHelper("itc_taxdeduct").isExists(new QFilter("taxtask.id", "=", taxTaskEntity.getId()))) {
            message = ResManager.loadKDString("当前个税任务还没有导入专项附加扣除数据，", "TaxTaskGuideViewHelper_2", "sit-itc-business")
                + message;
        }
        // The listener id is the SAD_PREPARED code, and the plugin receives the user's answer
        // under that id.
        view.showConfirm(message, MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(TaxTaskGuideOpEnum.SAD_PREPARED.getCode(), plugin));
    }

    /**
     * 撤销数据准备完成前的确认（回调id为操作编码）；未选人员时提示
     */
    public static void showConfirmBeforeRollbackPrepared(IFormView view, IFormPlugin plugin) {
        if (noSelection(view)) {
            return;
        }
        // Same flow as the prepared confirmation, but the callback id is the ROLLBACK_SAD_PREPARED
        // code.
        view.showConfirm(ResManager.loadKDString("确认撤销所选人员的数据准备完成吗？", "TaxTaskGuideViewHelper_3", "sit-itc-business"),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener(TaxTaskGuideOpEnum.ROLLBACK_SAD_PREPARED.getCode(), plugin));
    }

    private static boolean noSelection(IFormView view) {
        // Only list views are checked. For any other view type this returns false, and the
        // confirmation is shown regardless of selection.
        if (view instanceof IListView && ((IListView) view).getSelectedRows().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "TaxTaskGuideViewHelper_0", "sit-itc-business"));
            return true;
        }
        return false;
    }
}
