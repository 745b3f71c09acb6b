/*
 * Holds everything one tax-result import run needs, plus the state its two phases share. The parse
 * phase fills rows, counts total and may set resolveError. The import phase takes rows from the
 * same blocking queue, so it can start consuming while parsing is still under way, and it stops at
 * the end marker. All fields are set once in the constructor except the queue and the two volatile
 * fields.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.form.IFormView;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * 一次个税结果导入的配置（同包的导入任务读取这些字段）
 */
public class TaxResultImportConfig {

    final IFormView view;
    final Object logId;
    final String url;
    final String entityId;
    /** 列号 -> 模板字段 */
    final Map<Integer, TaxtemplateEntity> templateMap;
    /** 个税项目id -> 项目 */
    final Map<Long, TaxItemEntity> taxItemMap;
    final TaxTaskEntity taxTaskEntity;
    final Map<String, Object> customParams;
    /** 唯一性字段的列号 */
    final Set<Integer> onlyFieldCols;
    final TaxTaskGuideStepCaseInfo stepCaseInfo;
    /**
     * The parser skips rows numbered at or below this value as header rows.
     */
    final int headerLine;
    /**
     * IMPORT_SAD selects the deduction import; any other operation updates tax data.
     */
    final TaxTaskGuideOpEnum opEnum;
    /**
     * Zero means the key filters add no tax-unit condition.
     */
    final long taxUnitId;
    /** 解析出的数据行 {行号, 列号 -> 文本}，以空数组结束 */
    final BlockingQueue<Object[]> rows = new LinkedBlockingQueue<>();
    /** 已解析的数据行数；解析失败时的原因 */
    volatile int total;
    /**
     * Written by the parse phase when reading fails. The import phase checks it only after
     * reaching the end marker.
     */
    volatile String resolveError;

    public TaxResultImportConfig(IFormView view, Object logId, String url, String entityId,
        Map<Integer, TaxtemplateEntity> templateMap, Map<Long, TaxItemEntity> taxItemMap, TaxTaskEntity taxTaskEntity,
        Map<String, Object> customParams, Set<Integer> onlyFieldCols, TaxTaskGuideStepCaseInfo stepCaseInfo,
        int headerLine, TaxTaskGuideOpEnum opEnum, long taxUnitId) {
        this.view = view;
        this.logId = logId;
        this.url = url;
        this.entityId = entityId;
        this.templateMap = templateMap;
        this.taxItemMap = taxItemMap;
        this.taxTaskEntity = taxTaskEntity;
        this.customParams = customParams;
        this.onlyFieldCols = onlyFieldCols;
        this.stepCaseInfo = stepCaseInfo;
        this.headerLine = headerLine;
        this.opEnum = opEnum;
        this.taxUnitId = taxUnitId;
    }
}
