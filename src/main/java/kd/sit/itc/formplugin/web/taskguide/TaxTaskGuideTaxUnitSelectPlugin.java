/*
 * Shows a dropdown of tax units passed in by the caller and returns the chosen unit to the calling
 * view. The caller supplies a JSON map of unit id to name under "taxUnitMap" and a caption under
 * "description". The dropdown is filled before binding, and the choice is read when the "confirm"
 * operation runs.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaxTaskGuideTaxUnitSelectPlugin extends AbstractFormPlugin {

    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxUnitParam = formShowParameter.getCustomParam("taxUnitMap");
        HashMap<Long, String> taxUnitMap = (HashMap<Long, String>) SerializationUtils.fromJsonString(taxUnitParam, HashMap.class);
        // An empty map asks the view to close, but the method carries on with an empty item list.
        if(taxUnitMap.size()==0){
            this.getView().close();
        }
        List<ComboItem> items = new ArrayList<>(taxUnitMap.size());

        for (Map.Entry<Long, String> entry : taxUnitMap.entrySet()) {
            // Each id becomes the item's string value, so an entry 1001 → "Unit A" gives the value
            // "1001" with the caption "Unit A".
            items.add(new ComboItem(new LocaleString(entry.getValue()), String.valueOf(entry.getKey())));
        }

        String description = formShowParameter.getCustomParam("description");

        ComboEdit comboEdit = this.getControl("taxunit");

        comboEdit.setComboItems(items);
        comboEdit.setCaption(new LocaleString(description));

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Operations other than "confirm" pass through untouched.
        if("confirm".equals(operateKey)){
            String taxUnitId = getModel().getDataEntity().getString("taxunit");
            // With no selection the form stays open so the user can pick a unit.
            if(StringUtils.isEmpty(taxUnitId)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择纳税单位。","TaxTaskGuideTaxUnitSelectPlugin_0",
                        "sit-itc-formplugin", new Object[0]));
                return;
            }
            // The parent gets the selected id as a string.
            this.getView().returnDataToParent(taxUnitId);
            this.getView().close();
        }
    }
}
