/*
 * Runs inside the operation's transaction. It resets the declare status of the selected person
 * records to 0 and stamps the modify time and user, while records whose change type is 0 are
 * rejected with one error each. For the persons that were reset, it loads their declaration
 * records whose declare month lies between the taxstartdate and taxenddate option variables and
 * clears both month and status.
 */
package kd.sit.itc.business.taxtaskguide.op;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员报送：撤销标记报送。本期变动的记录清空报送状态及本期（taxstartdate~taxenddate）报送记录的报送月份，
 * 非本期变动的记录不允许撤销
 */
public class UnmarkDeclareStatusOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Both dates are parsed before any record is touched, so a missing or malformed period
        // ends the operation with a business exception before anything changes.
        Date start = parse(getOption().getVariableValue("taxstartdate", null));
        Date end = parse(getOption().getVariableValue("taxenddate", null));
        List<DynamicObject> unmarkBasics = new ArrayList<>(e.getDataEntities().length);
        List<Long> basicIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject basic : e.getDataEntities()) {
            // A rejected record is reported and skipped, and the remaining records are still
            // processed.
            if ("0".equals(basic.getString("changetype"))) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(ResManager.loadKDString(
                    "{0}：非本期变动的记录不允许在本期撤销标记报送。", "UnmarkDeclareStatusOpPlugin_0", "sit-itc-business",
                    basic.getString("number")), basic.getPkValue()));
                continue;
            }
            basic.set("declarestatus", "0");
            basic.set("modifytime", new Date());
            basic.set("modifier", RequestContext.get().getCurrUserId());
            unmarkBasics.add(basic);
            basicIds.add(basic.getLong("id"));
        }
        // When every record was rejected, nothing is saved and no declaration record is queried.
        if (basicIds.isEmpty()) {
            return;
        }
        new HRBaseServiceHelper("itc_taxdatabasic").save(unmarkBasics.toArray(new DynamicObject[0]));
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        QFilter filter = new QFilter("taxdatabasicid.id", "in", basicIds);
        // Both bounds are inclusive.
        filter.and(new QFilter("declaremonth", ">=", start));
        filter.and(new QFilter("declaremonth", "<=", end));
        DynamicObject[] records = recordHelper.loadDynamicObjectArray(new QFilter[] {filter});
        for (DynamicObject record : records) {
            record.set("declaremonth", null);
            record.set("declarestatus", "0");
        }
        recordHelper.save(records);
    }

    /**
     * Parses yyyy-MM-dd. A null input raises NullPointerException from parse and, like malformed
     * text, becomes a KDBizException; a new formatter is created on each call.
     */
    private static Date parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException | NullPointerException e) {
            throw new KDBizException(ResManager.loadKDString("个税任务期间信息为空", "UnmarkDeclareStatusOpPlugin_1",
                "sit-itc-business"));
        }
    }
}
