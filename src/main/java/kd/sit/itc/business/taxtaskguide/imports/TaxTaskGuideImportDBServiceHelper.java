package kd.sit.itc.business.taxtaskguide.imports;

import java.util.List;

/**
 * 任务指引导入的数据查询
 */
public class TaxTaskGuideImportDBServiceHelper {

    private TaxTaskGuideImportDBServiceHelper() {
    }

    /**
     * 个税任务中按业务状态可操作的纳税单位id
     */
    public static List<Long> getTaxUnitIdByBizStatus(Long taxTaskId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideImportDBServiceHelper.getTaxUnitIdByBizStatus");
    }
}
