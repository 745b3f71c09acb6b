// Stand-in for the SIT base platform's tax task guide operations (kd.sit.sitbp): each constant's code is the
// operation key on the guide's step lists, with its button key, name and confirm text.
package kd.sit.sitbp.business.enums;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.SitI18nParam;

public enum TaxTaskGuideOpEnum {
    SAD_PREPARED("sadprepared", "标记数据准备完成"),
    ROLLBACK_SAD_PREPARED("rollbackprepared", "撤销数据准备完成"),
    IMPORT_SAD("importsad", "导入专项附加扣除"),
    ROLLBACK_IMPORT_SAD("rollbackimportsad", "清除专项附加扣除"),
    ROLLBACK_IMPORT_SAD_BY_TAX_UNIT("rollbackimportsadbytaxunit", "按纳税单位清除专项附加扣除"),
    REFER_ALL_SRC_DATA("referallsalarydata", "引用全部税源数据"),
    REFER_SPECIAL_SRC_DATA("referspecialsalarydata", "btn_referspecialsalaryda1", "引用指定税源数据", null),
    ROLLBACK_REFER_SRC_DATA_BY_PERSON("rollbackrefersalarybyperson", "按人员撤销引用税源数据"),
    ROLLBACK_REFER_SRC_DATA_BY_TASK("rollbackrefersalarybytask", "按计算任务撤销引用税源数据"),
    VIEW_CAL_REPORT("viewcalreport", "查看算税报告"),
    EXPORT_REPORT("exportreport", "导出申报表"),
    ROLLBACK_EXPORT_REPORT("rollbackexportreport", "撤销导出申报表"),
    LOCK("lock", "锁定"),
    ROLLBACK_LOCK_BY_PERSON("rollbacklockbyperson", null, "按人员撤销锁定", "确认对{0}下所选记录做撤销锁定操作吗？"),
    ROLLBACK_LOCK_BY_TASK("rollbacklockbytask", "按计算任务撤销锁定"),
    IMPORT("importtaxresult", "导入税局数据"),
    ROLLBACK_IMPORT("rollbackimport", "撤销导入税局数据"),
    DECLARE("declare", "标记申报"),
    ROLLBACK_DECLARE("rollbackdeclare", "撤销标记申报"),
    FEEDBACK("feedback", "推送算薪"),
    ROLLBACK_FEEDBACK("rollbackfeedback", "撤销推送算薪"),
    VIEW_DIF_REPORT("viewdifreport", "查看差异报表"),
    EXPORT_DIFFREPORT("exportdiffreport", "导出差异报表"),
    SHOW_DREXPORT_RESULT("showdrexportresult", "查看差异报表导出结果"),
    CONFIRM("taxconfirm", "确认"),
    ROLLBACK_CONFIRM("rollbacktaxconfirm", "撤销确认"),
    END("end", "结束"),
    ROLLBACK_END("rollbackend", "撤销结束"),
    EXPORT_BY_LIST("exportbylist", "按列表导出"),
    SHOW_EXPORT_RESULT("showexportresult", "查看导出结果"),
    REFRESH("refresh", "刷新"),
    CLEAR_CACHE("clearcache", "清除缓存"),
    AFTER_PROCESS_CLOSE("afterprocessclose", "处理完成");

    private final String code;
    private final String btnFlag;
    private final String name;
    private final String confirmMsg;

    TaxTaskGuideOpEnum(String code, String name) {
        this(code, null, name, null);
    }

    TaxTaskGuideOpEnum(String code, String btnFlag, String name, String confirmMsg) {
        this.code = code;
        this.btnFlag = btnFlag == null ? "btn_" + code : btnFlag;
        this.name = name;
        this.confirmMsg = confirmMsg;
    }

    public String getCode() {
        return code;
    }

    public String getBtnFlag() {
        return btnFlag;
    }

    /** The operation's name. */
    public String loadKDString() {
        // The stub returns the fixed Chinese name, whereas the platform loads this text through
        // its multi-language resources.
        return name;
    }

    public String confirmMsgI18n() {
        return confirmMsg != null ? confirmMsg : MessageFormat.format("确认执行{0}操作吗？", name);
    }

    /** One datum's result line: "<tax file number> <person name>：<message>". */
    public String resultLoadKDString(String message, Object taxFileNumber, Object personName) {
        return MessageFormat.format("{0} {1}：{2}", taxFileNumber, personName, message);
    }

    public SitI18nParam getSitI18nParam() {
        return new SitI18nParam(name);
    }

    /** The constant of an operation code, or null. */
    public static TaxTaskGuideOpEnum of(String code) {
        for (TaxTaskGuideOpEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** The shown data status ("datastatus", not stored) and the business status codes each one covers. */
    private static final String[][] DATA_STATUS = {{"0", "10"}, {"1", "20"}, {"2", "30"}, {"3", "40"}, {"4", "60", "70", "80"}};

    /** Rewrites the filters on the shown data status into filters on the stored business status. */
    public static void convertFilters(List<QFilter> filters) {
        for (int i = 0; i < filters.size(); i++) {
            QFilter f = filters.get(i);
            if (f == null || !"datastatus".equals(f.getProperty())) {
                continue;
            }
            Object v = f.getValue();
            List<Object> shown = v instanceof Collection ? new ArrayList<>((Collection<?>) v)
                    : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
            List<String> codes = new ArrayList<>();
            for (String[] s : DATA_STATUS) {
                if (shown.contains(s[0])) {
                    codes.addAll(Arrays.asList(s).subList(1, s.length));
                }
            }
            String cp = f.getCP().trim().toLowerCase();
            boolean not = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
            filters.set(i, new QFilter("bizstatus", not ? "not in" : "in", codes));
        }
    }

    /** Sets the row's shown data status from its business status. */
    public static void convertStatus(DynamicObject row) {
        if (!row.getDataEntityType().getProperties().containsKey("datastatus")
                || !row.getDataEntityType().getProperties().containsKey("bizstatus")) {
            return;
        }
        String biz = row.getString("bizstatus");
        for (String[] s : DATA_STATUS) {
            if (Arrays.asList(s).subList(1, s.length).contains(biz)) {
                row.set("datastatus", s[0]);
            }
        }
    }
}
