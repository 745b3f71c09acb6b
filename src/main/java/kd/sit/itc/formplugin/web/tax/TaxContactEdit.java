/*
 * Edits a tax file's contact section, where regpermres and habitres each head a chain of three
 * administrative-division fields: the top level, a city and a county. All six division fields use
 * this class as their before-F7-select listener. A selection goes ahead only when
 * TaxFileServiceHelper's check passes, and a real F7 click then opens the helper's own division
 * picker in place of the default list. Changing a higher level clears the levels below it. After
 * binding, the taxpayer number is locked when the credential type cached by the parent view passes
 * isId1010 and a number is already present.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 *
 * @description <p> 联系信息编辑 </p>
 */
public class TaxContactEdit extends AbstractTaxFileBasePlugin
    implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering on all six division controls sends every one of their F7 opens through
        // beforeF7Select.
        BasedataEdit regPermRes = this.getControl("regpermres");
        BasedataEdit regPermResCity = this.getControl("regpermrescity");
        BasedataEdit regPermResCounty = this.getControl("regpermrescounty");
        BasedataEdit habitRes = this.getControl("habitres");
        BasedataEdit habitResCity = this.getControl("habitrescity");
        BasedataEdit habitResCounty = this.getControl("habitrescounty");
        regPermRes.addBeforeF7SelectListener(this);
        regPermResCity.addBeforeF7SelectListener(this);
        regPermResCounty.addBeforeF7SelectListener(this);
        habitRes.addBeforeF7SelectListener(this);
        habitResCity.addBeforeF7SelectListener(this);
        habitResCounty.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 当证件类型为身份证时，税号不允许编辑
        Long credentialsTypeId = this.getCredentialsTypeId();
        // 税号获取值
        String taxpayerNum = this.getModel().getDataEntity().getString("taxpayernum");
        // The lock applies only when a number already exists, so an empty taxpayer number stays
        // editable.
        if (CredentialsTypeEnum.isId1010(credentialsTypeId) && StringUtils.isNotEmpty(taxpayerNum)) {
            // 锁定税号
            this.getView().setEnable(Boolean.FALSE, "taxpayernum");
            this.getView().updateView("taxpayernum");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        IDataModel dataModel = this.getModel();
        // 上级行政区划变化时清空下级
        switch (fieldKey) {
            // Clearing lower levels keeps a city or county from staying on a different parent
            // area: changing regpermres nulls both its city and its county, while changing
            // regpermrescity nulls only the county.
            case "regpermres":
                dataModel.setValue("regpermrescity", null);
                dataModel.setValue("regpermrescounty", null);
                break;
            case "regpermrescity":
                dataModel.setValue("regpermrescounty", null);
                break;
            case "habitres":
                dataModel.setValue("habitrescity", null);
                dataModel.setValue("habitrescounty", null);
                break;
            case "habitrescity":
                dataModel.setValue("habitrescounty", null);
                break;
            default:
                break;
        }
        // Refreshes the changed field for every property, including fields outside the division
        // switch.
        this.getView().updateView(fieldKey);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "regpermres":
            case "regpermrescity":
            case "regpermrescounty":
            case "habitres":
            case "habitrescity":
            case "habitrescounty":
                // When the helper's check fails, the selection is cancelled and no picker opens at
                // all.
                if (TaxFileServiceHelper.validateAdmindivisionIsEmpty(fieldKey, this.getView())) {
                    clickAdminDivisionF7(beforeF7SelectEvent, fieldKey);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private void clickAdminDivisionF7(BeforeF7SelectEvent event, String fieldKey) {
        BasedataEdit regPermRes = this.getControl("regpermres");
        BasedataEdit habitRes = this.getControl("habitres");
        BasedataEdit regPermResCity = this.getControl("regpermrescity");
        BasedataEdit regPermResCounty = this.getControl("regpermrescounty");
        BasedataEdit habitResCity = this.getControl("habitrescity");
        BasedataEdit habitResCounty = this.getControl("habitrescounty");
        // The custom picker opens only for a real F7 click on one of the six controls; otherwise
        // the event is left uncancelled and the default selection goes on.
        if (regPermRes.isF7Click() || habitRes.isF7Click() || regPermResCity.isF7Click() || regPermResCounty.isF7Click()
                || habitResCity.isF7Click() || habitResCounty.isF7Click()) {
            // The default list is cancelled first, then the helper opens its own picker for the
            // same field key.
            event.setCancel(true);
            TaxFileServiceHelper.openAdmindivision(event, this.getView(), fieldKey);
        }
    }
    /**
     * 获取证件类型
     */
    @SuppressWarnings("unchecked")
    private Long getCredentialsTypeId() {
        // 主表单参数
        HashMap<String, Object> map = SerializationUtils.fromJsonString(
                this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        // The credential type sits under iit_person.credentialstype in the parent's cached
        // relateFileKeyInfo map, as a nested map that holds an id.
        HashMap<String, Object> credentialsTypeMap = (HashMap<String, Object>) map.get("iit_person.credentialstype");
        // Without a credential type the id falls back to 0, which afterBindData then passes to
        // isId1010 like any other id.
        return credentialsTypeMap == null ? 0L
                : (Long)BaseDataConverter.convert(credentialsTypeMap.get("id"), Long.class);
    }
}
