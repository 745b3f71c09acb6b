/*
 * After the save transaction, creates one current employment record for each saved tax file that
 * has a temporary taxpayer type and no employment record yet. The record takes its taxpayer type,
 * employment type and bsed date from the tax file's fields and is keyed by the file's boid.
 */
package kd.sit.itc.business.taxfile.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;

/**
 * 个税档案保存：新建档案时录入的纳税人类型、任职受雇从业类型写入档案的任职受雇从业信息（已有该信息的档案不再写）
 */
public class TaxFileSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_employment");
        for (DynamicObject taxFile : e.getDataEntities()) {
            long boId = TaxFileServiceHelper.boId(taxFile);
            // Files with no temporary taxpayer type are skipped. So are files whose boid already
            // has an employment record of any version, so saving again never adds a second record.
            if (taxFile.getDynamicObject("taxpayertypetmp") == null || helper.isExists(new QFilter("taxfile", "=", boId))) {
                continue;
            }
            DynamicObject employment = helper.generateEmptyDynamicObject();
            employment.set("taxfile", boId);
            employment.set("taxpayertype", taxFile.getDynamicObject("taxpayertypetmp"));
            // Only the taxpayer type is checked, so emptype is copied even when it is empty.
            employment.set("emptype", taxFile.getDynamicObject("emptypetmp"));
            employment.set("iscurrentversion", Boolean.TRUE);
            employment.set("bsed", taxFile.getDate("bsed"));
            helper.saveOne(employment);
        }
    }
}
