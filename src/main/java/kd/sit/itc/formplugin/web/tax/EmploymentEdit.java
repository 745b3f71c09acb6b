/*
 * Edit page for the employment detail of a tax file. After loading, it locks taxpayertype when the
 * tax file has data that is exported and not ended. ctrlFieldEnable enables or clears empsituation
 * from emptype and empdate, and it runs after binding and whenever either field changes. Changing
 * taxpayertype from 1020 back to 1010 within the stored start year shows a prompt fetched from a
 * remote service. New records take their start date from the parent page's cached key info.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.enums.TaxPayerTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @描述: 任职受雇从业信息编辑页插件
 */
public class EmploymentEdit extends AbstractTaxFileBasePlugin {

    /** 保存*/
    public static final String OP_SAVE = "save";
    /** 保存并审核 */
    public static final String OP_SAVEAFTERAUDIT = "saveafteraudit";

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        // The tax file id comes from the parent view's show parameters, so this page must be
        // opened from a parent that passed taxfileid.
        Long taxFileId = BaseDataConverter.convert(getView().getParentView()
                .getFormShowParameter().getCustomParam("taxfileid"), Long.class);
        // The two conditions are joined with and: exportstatus "1" together with endstatus "0".
        QFilter filter = new QFilter("exportstatus", "=", "1");
        filter.and(new QFilter("endstatus", "=", "0"));

        // When the helper reports data in that state, the payer type is locked for this edit.
        boolean validateExportStatus = TaxFileServiceHelper.validateTaxDataStatus(taxFileId, filter);
        if (validateExportStatus) {
            // 申报变更 变更标识-变更类型 不可编辑
            this.getView().setEnable(Boolean.FALSE, "taxpayertype");
        }
    }

    /**
     * 数据绑定后处理
     *
     * @param args 事件
     */
    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        //新增状态初始化受雇从业情况不可编辑
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // In add-new mode the field starts disabled, and the ctrlFieldEnable call that follows may
        // enable it again from the current values.
        if (viewStatus.equals(OperationStatus.ADDNEW)) {
            this.getView().setEnable(Boolean.FALSE, "empsituation");
        }
        //控制受雇从业情况是否可编辑
        this.ctrlFieldEnable();
        //页面加载时候，数据未变更
        this.getModel().setDataChanged(false);
    }

    /**
     * 属性值变更后处理
     *
     * @param pca 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        super.propertyChanged(pca);
        String fieldKey = pca.getProperty().getName();
        // emptype and empdate fall through to the same branch, because both feed the empsituation
        // rule.
        switch (fieldKey) {
            //雇佣类型
            case "emptype":
            //雇佣/退工日期
            case "empdate":
                //控制受雇从业情况是否可编辑
                ctrlFieldEnable();
                break;
            //人员类型变更
            case "taxpayertype":
                taxPayerTypeChg();
                break;
            // Other fields need no extra handling here.
            default:
        }
    }

    /**人员类型变更处理事件
     *
     */
    private void taxPayerTypeChg() {

        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // A new record has no stored row to compare with, and view mode cannot change values, so
        // the check only runs in edit mode.
        if (viewStatus.equals(OperationStatus.ADDNEW) || viewStatus.equals(OperationStatus.VIEW)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //任职受雇从业类型
        long taxPayerTypeId = dataEntity.getLong("taxpayertype.id");
        //开始日期
        Date bsed = dataEntity.getDate("bsed");
        //任职受雇从业明细id
        QFilter filter = new QFilter("id", "=", dataEntity.getLong("id"));
        // The stored row is reloaded by id so the new values can be compared with what is saved.
        DynamicObject[] dynamicObjects = TaxFileServiceHelper.getDynamicObject(new HRBaseServiceHelper("itc_employment"),
                "id,bsed,taxpayertype.number", new QFilter[]{filter});
        //旧值 人员类型
        long oldPayerTypeId = dynamicObjects[0].getLong("taxpayertype.id");
        //旧值 开始日期
        Date oldBsed = dynamicObjects[0].getDate("bsed");

        // The prompt fires only for a change from 1020 to 1010 where the new and stored start
        // dates fall in the same calendar year; a change in any other direction, or across years,
        // shows nothing.
        if (taxPayerTypeId == TaxPayerTypeEnum.TAX_PAYER_TYPE_1010.getId() &&
                oldPayerTypeId == TaxPayerTypeEnum.TAX_PAYER_TYPE_1020.getId() &&
                (SITDateTimeUtils.getYear(bsed) == SITDateTimeUtils.getYear(oldBsed))) {
            // The remote hrmp/hrcs IHRCSService queryPromptForString call receives this form's id,
            // the "advconap" key and the current entity, and it returns a list of prompt strings.
            List<String> hintTips = (List<String>) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSService", "queryPromptForString", new Object[]{
                    "itc_employment", "advconap", dataEntity});
            // Only the first message is shown, and only when the list is non-empty and that entry
            // is not blank.
            if (!CollectionUtils.isEmpty(hintTips) && !StringUtils.isBlank(hintTips.get(0))) {
                this.getView().showTipNotification(hintTips.get(0));
            }
        }
    }


    /**
     * 控制受雇从业情况是否可编辑
     */
    private void ctrlFieldEnable() {
        IFormView view = getView();
        IDataModel dataModel = getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        //雇佣类型
        long empTypeId = dataEntity.getLong("emptype.id");
        //雇佣/退工日期
        Date empDate = dataEntity.getDate("empdate");
        //如果雇佣类型，雇佣/退工日期需要同时录入(不交互提示，交互提示的可以到保存校验统一做)

        if (empTypeId != 0 && null != empDate) {
            // The field can be enabled only for employment types 1010, 1020 and 1030; any other
            // type falls to the else branch and clears the field.
            if (empTypeId == EmpTypeEnum.EMP_TYPE_1010.getId()
                    || empTypeId == EmpTypeEnum.EMP_TYPE_1020.getId()
                    || empTypeId == EmpTypeEnum.EMP_TYPE_1030.getId()) {
                // A date before TaxFileConstants.START_EMPDATE disables and clears the field even
                // for the allowed types.
                if(empDate.before(TaxFileConstants.START_EMPDATE)){
                    view.setEnable(Boolean.FALSE, "empsituation");
                    dataModel.setValue("empsituation", null);
                }else {
                    view.setEnable(Boolean.TRUE, "empsituation");
                }
            } else {
                //其他雇佣类型
                view.setEnable(Boolean.FALSE, "empsituation");
                // A stale value is cleared so a hidden, disabled situation is never saved.
                dataModel.setValue("empsituation", null);
            }
        } else {
            // The else branch of the outer check: with a missing type or date the field is also
            // cleared and disabled.
            dataModel.setValue("empsituation", null);
            view.setEnable(Boolean.FALSE, "empsituation");
        }
    }

    /**
     * UI模型创建完成事件
     *
     * @param evt 事件
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // The start date is filled in from the parent page only when the new record has none.
        super.afterCreateNewData(evt);
        //获取切分表中的开始日期
        Date date = this.getModel().getDataEntity().getDate("bsed");
        //当日期有值时，不需要往下执行了
        if (null != date){
            // An existing start date is kept as it is.
            return;
        }
        //切分表中无值，获取切分关联表中的信息
        HashMap<String, Object> map = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        //获取生效日期，带入切分表的开始日期中
        this.getModel().setValue("bsed",map.get("bsed"));
        // The view is refreshed so the date set in code is shown.
        this.getView().updateView("bsed");


    }
}
