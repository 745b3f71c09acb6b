/*
 * Edit page for an overseas person's tax-file details. The plugin registers itself as the F7
 * listener for the other-id-type field and the three address levels. After binding, it makes
 * fields mandatory based on the credentials type read from the parent page's relateFileKeyInfo
 * cache, and based on the linked employment record. The other-id-type picker is filtered by the
 * mapped type, and address pickers go through an admin-division check and a custom picker.
 * Changing a higher address level clears the lower ones, and new records take their start date
 * from the parent cache.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class OverseasPersonEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 其他证件类型 添加控制
        BasedataEdit otherIdType = this.getControl("otheridtype");
        BasedataEdit address = this.getControl("address");
        BasedataEdit addressCity = this.getControl("addresscity");
        BasedataEdit addressCounty = this.getControl("addresscounty");
        // All four controls route their picker events to this class's beforeF7Select.
        otherIdType.addBeforeF7SelectListener(this);
        address.addBeforeF7SelectListener(this);
        addressCity.addBeforeF7SelectListener(this);
        addressCounty.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        long taxFileId = (Long) ObjectConverter.convert(getView().getParentView().getFormShowParameter()
                .getCustomParam("taxfileid"), Long.class, true);
        Long credentialsTypeId = getCredentialsTypeId();
        //不是大陆居民身份证,增加 涉税事由、出生地 字段必录
        if (!CredentialsTypeEnum.isId1010(credentialsTypeId)) {
            BasedataEdit taxReason = this.getControl("taxreason");
            BasedataEdit birthPlace = this.getControl("birthplace");
            taxReason.setMustInput(true);
            birthPlace.setMustInput(true);

            // 任职受雇从业类型为1010时，首次入境日期和离境日期必录
            DynamicObject employment = TaxFileServiceHelper.queryRealteDynamicObject("itc_employment", taxFileId);
            if (null != employment) {
                long empTypeId = employment.getLong("emptype.id");
                if (empTypeId == TaxFileConstants.EMPTYPE_1010.longValue()) {
                    DateEdit firstEntryDate = this.getControl("firstentrydate");
                    DateEdit departDate = this.getControl("departdate");
                    firstEntryDate.setMustInput(true);
                    departDate.setMustInput(true);
                }
            }
        }

        // A non-null mapping means this credentials type needs a second document, so both the
        // other-id type and the number become mandatory.
        Long otherIdTypeId = CredentialsTypeEnum.getMapForeign(credentialsTypeId, 1000001L);
        // 其他证件类型、其他证件号，要根据不同的证件类型，进行显示
        if (null != otherIdTypeId) {
            BasedataEdit otherIdType = this.getControl("otheridtype");
            TextEdit otherIdNumber = this.getControl("otheridnumber");
            // 必录
            otherIdType.setMustInput(true);
            otherIdNumber.setMustInput(true);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        IDataModel dataModel = this.getModel();
        switch (fieldKey) {
            // Changing the province clears city and county, and changing the city clears the
            // county, so a lower level never points outside its parent.
            case "address":
                dataModel.setValue("addresscity", null);
                dataModel.setValue("addresscounty", null);
                break;
            case "addresscity":
                dataModel.setValue("addresscounty", null);
                break;
            default: break;
        }
        // Every changed field is refreshed, including ones with no clearing rule.
        this.getView().updateView(fieldKey);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "otheridtype":
                //其他证件类型过滤
                Long otherIdTypeId = CredentialsTypeEnum.getMapForeign(getCredentialsTypeId(), 1000001L);
                QFilter filter = new QFilter("enable", "=", YesOrNoEnum.YES.getCode());
                if(null != otherIdTypeId){
                    filter.and("id", "=", otherIdTypeId);
                }
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.getListFilterParameter().setFilter(filter);
                break;
            case "address":
            case "addresscity":
            case "addresscounty":
                // When the helper reports the division is not selectable, opening the picker is
                // cancelled.
                boolean selectable = TaxFileServiceHelper.validateAdmindivisionIsEmpty(fieldKey, getView());
                // 校验行政区划是否可选
                if (selectable) {
                    // 汇缴国内地址等管理F7控制
                    clickAdminDivisionF7(beforeF7SelectEvent, fieldKey);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default: break;
        }
    }

    /**
     * 获取证件类型id
     *
     * @return 证件Id
     */
    private Long getCredentialsTypeId() {
        // Key info is a JSON map in the parent page's cache, and its "iit_person.credentialstype"
        // entry is a nested map holding the id.
        HashMap<String, Object> map = SerializationUtils.fromJsonString(getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        HashMap<String, Object> credentialsTypeMap = (HashMap<String, Object>) map.get("iit_person.credentialstype");
        // When that entry is missing the result is 0, which the enum checks treat as a type
        // without a mapping.
        return null == credentialsTypeMap ? Long.valueOf(0L) : BaseDataConverter.convert(credentialsTypeMap.get("id"), Long.class);
    }

    private void clickAdminDivisionF7(BeforeF7SelectEvent event, String fieldKey) {
        BasedataEdit address = this.getControl("address");
        BasedataEdit addressCity = this.getControl("addresscity");
        BasedataEdit addressCounty = this.getControl("addresscounty");
        // Only when one of the address fields was opened by an F7 click is the standard picker
        // cancelled and the admin-division picker opened instead; otherwise the standard picker
        // continues.
        if (address.isF7Click() || addressCity.isF7Click() || addressCounty.isF7Click()) {
            event.setCancel(true);
            TaxFileServiceHelper.openAdmindivision(event, getView(), fieldKey);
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
        if (null != date) {
            // An existing start date is kept.
            return;
        }
        //切分表中无值，获取切分关联表中的信息
        HashMap<String, Object> map = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        //获取生效日期，带入切分表的开始日期中
        this.getModel().setValue("bsed", map.get("bsed"));
        // The view is refreshed so the date set in code is shown.
        this.getView().updateView("bsed");
    }
}
