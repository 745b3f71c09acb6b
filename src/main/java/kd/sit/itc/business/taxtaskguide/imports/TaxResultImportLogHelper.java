package kd.sit.itc.business.taxtaskguide.imports;

/**
 * 个税结果导入日志
 */
public class TaxResultImportLogHelper {

    private TaxResultImportLogHelper() {
    }

    /**
     * 向导入日志追加一段信息
     */
    public static void append(Object logId, String message) {
        throw new UnsupportedOperationException("not yet: TaxResultImportLogHelper.append");
    }
}
