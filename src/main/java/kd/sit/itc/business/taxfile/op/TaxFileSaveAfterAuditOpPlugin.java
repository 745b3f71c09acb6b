/*
 * Inside the transaction, sets taxstatus to the NO code on every tax file of the operation
 * whenever the operation carries the bsed option.
 */
package kd.sit.itc.business.taxfile.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 个税档案审核后保存：带停止算税日期（选项 bsed，列表的停止算税）时，档案的算税状态置为停止算税
 */
public class TaxFileSaveAfterAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the option's presence matters; its value is never read.
        if (getOption().getVariableValue("bsed", null) == null) {
            return;
        }
        for (DynamicObject taxFile : e.getDataEntities()) {
            taxFile.set("taxstatus", YesOrNoEnum.NO.getCode());
        }
    }
}
