/*
 * Edits a tax file's special-information section, where the disability and martyrsfamily
 * checkboxes each pair with a number field that is editable only while its box is ticked. A new
 * record takes its bsed from the parent view's cached relateFileKeyInfo. A loaded record has three
 * checkboxes locked when TaxFileServiceHelper finds data for the tax file with exportstatus 1 and
 * endstatus 0. propertyChanged sends checkbox changes and number changes alike through
 * ctrlFieldEnable, which keeps each number field's enablement and value in line with its checkbox.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 *
 * @description <p> 特殊信息编辑 </p>
 */

public class SpecialInfoEdit extends AbstractTaxFileBasePlugin {

    @Override
    public void afterCreateNewData(EventObject evt){
        super.afterCreateNewData(evt);
        // Both number fields start disabled on a new record and open only once ctrlFieldEnable
        // sees the matching box ticked.
        this.getView().setEnable(Boolean.FALSE, "disabilitynum", "martyrsfamilynum");
        // 携带归档开始日期
        Date date = this.getModel().getDataEntity().getDate("bsed");
        // An existing bsed is kept, and only an empty one is filled from the parent.
        if (null != date) { return;}
        // 主表单参数
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = SerializationUtils
            .fromJsonString(this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        // 当前表单属性
        this.getModel().setValue("bsed", map.get("bsed"));
        this.getView().updateView("bsed");
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        // The tax file id comes from the parent view's show parameters, not from this form's own
        // data.
        Long taxFileId = BaseDataConverter.convert(
            this.getView().getParentView().getFormShowParameter().getCustomParam("taxfileid"), Long.class);
        // 存在 exportstatus=1 且 endstatus=0 的数据时锁定特殊信息字段
        QFilter filter = new QFilter("exportstatus", "=", "1");
        filter.and(new QFilter("endstatus", "=", "0"));
        boolean validateExportStatus = TaxFileServiceHelper.validateTaxDataStatus(taxFileId, filter);
        if (validateExportStatus) {
            //设置字段不能被编辑
            this.getView()
                    .setEnable(Boolean.FALSE, "disability", "martyrsfamily", "oldandloney");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "disability":
            case "martyrsfamily":
                // 勾选状态变化，控制对应证号
                String numberField = HRStringUtils.equals("disability", fieldKey) ? "disabilitynum" : "martyrsfamilynum";
                ctrlFieldEnable(fieldKey, numberField);
                break;
            case "disabilitynum":
            case "martyrsfamilynum":
                // 证号变化，按对应勾选状态控制
                String checkField =
                    HRStringUtils.equals("disabilitynum", fieldKey) ? "disability" : "martyrsfamily";
                // A number change reapplies its checkbox's rule, so a number set while the box is
                // unticked is cleared again.
                ctrlFieldEnable(checkField, fieldKey);
                break;
            default:
                break;
        }
    }

    /**
     * 控制对应字段可不可编辑和清空
     * 
     * @param field 控制字段（切换不为空字段）
     * @param clearField 清空和控制字段
     */
    private void ctrlFieldEnable(String field, String clearField) {
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        IFormView view = this.getView();
        boolean checked = dataEntity.getBoolean(field);
        if (checked) {
            view.setEnable(Boolean.TRUE, clearField);
        } else {
            view.setEnable(Boolean.FALSE, clearField);
            // 置空证号
            this.getModel().beginInit();
            this.getModel().setValue(clearField, null);
            this.getModel().endInit();
            this.getView().updateView(clearField);
        }
    }
}
