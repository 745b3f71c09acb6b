package kd.sit.itc.business.taxtaskguide.imports;

import kd.bos.context.RequestContext;

/**
 * 个税结果导入的后台任务，分 resolveExcel（解析文件）和 importData（写入数据）两个阶段
 */
public class TaxResultImportDataTask implements Runnable {

    private final RequestContext requestContext;

    private final TaxResultImportConfig config;

    private final String phase;

    public TaxResultImportDataTask(RequestContext requestContext, TaxResultImportConfig config, String phase) {
        this.requestContext = requestContext;
        this.config = config;
        this.phase = phase;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: TaxResultImportDataTask.run");
    }
}
