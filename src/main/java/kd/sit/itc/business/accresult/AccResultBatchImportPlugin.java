package kd.sit.itc.business.accresult;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 累加结果引入：引入页面的每行（个税档案、累加器按编码或名称）保存为一条累加结果
 */
public class AccResultBatchImportPlugin extends BatchImportPlugin {
}
