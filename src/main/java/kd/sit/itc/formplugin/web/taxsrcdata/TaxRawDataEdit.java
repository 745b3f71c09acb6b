/*
 * Drives the edit page for individual income tax raw data, tying the tax item picker to the chosen
 * tax category. It registers itself as the F7 listener on `taxitem`. Before that picker opens, it
 * requires a tax category and limits the list to tax items linked to it.
 */
package kd.sit.itc.formplugin.web.taxsrcdata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 个税原始数据侧编辑页面插件类
 */
public class TaxRawDataEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit taxItem = this.getControl("taxitem");
        // Without this registration, `beforeF7Select` would not run for the tax item field, and
        // the picker would list all items.
        taxItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only `taxitem` is handled; pickers on other fields open without changes.
        switch (fieldKey) {
            case "taxitem":
                DynamicObject taxCategory = this.getModel().getDataEntity().getDynamicObject("taxcategory");
                if (taxCategory == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入个税种类。", "TaxSrcDataEdit_1", "sit-itc-formplugin"));
                    // Cancelling stops the picker from opening, so the user must fill in the tax
                    // category first.
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    long taxCategoryId = taxCategory.getLong("id");
                    // A category whose id is 0 is treated the same as a missing one, with the same
                    // tip and cancellation.
                    if(taxCategoryId==0){
                        this.getView().showTipNotification(ResManager.loadKDString("请先录入个税种类。", "TaxSrcDataEdit_1", "sit-itc-formplugin"));
                        beforeF7SelectEvent.setCancel(true);
                        return;

                    }else {
                        // 根据个税种类过滤税项
                        QFilter filter = new QFilter("taxcategories.fbasedataid_id","=",taxCategoryId);
                        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // The filter is applied to the list that the F7 picker opens, so it takes
                        // effect each time the picker is opened.
                        param.getListFilterParameter().setFilter(filter);
                    }
                }
                break;
        }
    }
}
