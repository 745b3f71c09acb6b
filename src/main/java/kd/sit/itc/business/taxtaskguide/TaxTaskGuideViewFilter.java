package kd.sit.itc.business.taxtaskguide;

import java.util.List;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;

/**
 * 任务指引列表的过滤条件
 */
public class TaxTaskGuideViewFilter {

    private TaxTaskGuideViewFilter() {
    }

    public static void addOrgFilterForTaxFile(List<QFilter> qFilters) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideViewFilter.addOrgFilterForTaxFile");
    }

    public static void setPersonFilter(List<QFilter> qFilters, Long taxTaskId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideViewFilter.setPersonFilter");
    }

    public static void setTaxFileFilter(List<QFilter> qFilters, String entityId, Long taxTaskId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideViewFilter.setTaxFileFilter");
    }

    public static void setSchemeFilter(FilterContainerSearchClickArgs args, Long taxTaskId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideViewFilter.setSchemeFilter");
    }
}
