package kd.sit.itc.business.taxtaskguide;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 任务指引页面的公共处理
 */
public class TaxTaskGuideViewHelper {

    private static final String CACHE_QFILTERS = "listDataProviderQFilters";

    private static final String CACHE_ORDER_BY = "listDataProviderOrderBy";

    private TaxTaskGuideViewHelper() {
    }

    /**
     * 页面参数 taxTaskId 对应的个税任务
     */
    public static BaseResult<TaxTaskEntity> getTaxTask(IFormView view) {
        Object taxTaskId = view.getFormShowParameter().getCustomParam("taxTaskId");
        Long id = taxTaskId == null ? null : Long.valueOf(String.valueOf(taxTaskId));
        return TaxTaskServiceHelper.loadTaxTaskEntity(id);
    }

    public static TaxTaskGuideStepCaseInfo getStepCaseInfo(IFormView view, TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideViewHelper.getStepCaseInfo");
    }

    /**
     * 缓存列表当前的过滤条件和排序，供导出等后续请求使用
     */
    public static void cacheFilterAndOrderBy(ListDataProvider provider, IPageCache pageCache) {
        List<QFilter> qFilters = provider.getQFilters();
        pageCache.put(CACHE_QFILTERS, SerializationUtils.serializeToBase64(
            qFilters == null ? new ArrayList<QFilter>() : new ArrayList<>(qFilters)));
        pageCache.put(CACHE_ORDER_BY, provider.getOrderByExpr());
    }

    @SuppressWarnings("unchecked")
    public static List<QFilter> fetchListDataProviderQFilters(IPageCache pageCache) {
        String qFilters = pageCache.get(CACHE_QFILTERS);
        if (qFilters == null) {
            return new ArrayList<>();
        }
        return (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilters);
    }

    public static String fetchListDataProviderOrderBy(IPageCache pageCache) {
        return pageCache.get(CACHE_ORDER_BY);
    }

    public static void showConfirmBeforePrepared(IFormView view, IFormPlugin plugin, TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideViewHelper.showConfirmBeforePrepared");
    }

    public static void showConfirmBeforeRollbackPrepared(IFormView view, IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideViewHelper.showConfirmBeforeRollbackPrepared");
    }
}
