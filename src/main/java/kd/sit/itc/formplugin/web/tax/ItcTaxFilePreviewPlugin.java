/*
 * Preview panel for a tax-file attached table, which builds its data from key info cached on the
 * enclosing itc_taxbase page. preOpenForm refuses to open without a parent page. createNewData
 * walks up to the itc_taxbase view, reads the relateFileKeyInfo map from its page cache and fills
 * a new entity. Reference properties are loaded from the database by id, and plain properties are
 * copied from the map with type conversion. beforeBindData then shows the person's portrait, or a
 * default image.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Strings;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * <p>个税档案附表(预览面板)</p>
 */
public class ItcTaxFilePreviewPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        String parentPageId = showParameter.getParentPageId();
        if (Strings.isNullOrEmpty(parentPageId)) {
            // The panel reads all its data through ancestor views, so opening it without a parent
            // is cancelled.
            args.setCancel(true);
        }
    }

    /**
     * 新增
     *
     * @param args {@link BizDataEventArgs}
     */
    @Override
    public void createNewData(BizDataEventArgs args) {
        IFormView taxBaseView = getTaxBaseView(getView());
        if (taxBaseView == null) {
            // Without an itc_taxbase ancestor, no entity is set on args.
            return;
        }

        HRPageCache pageCache = new HRPageCache(taxBaseView);
        HashMap<String, Object> keyInfo = pageCache.get("relateFileKeyInfo", HashMap.class);

        MainEntityType dataType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataType.getProperties();
        Object data = dataType.createInstance();
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                Long id;
                // The taxfile reference takes its id from the map's own "id" key, which is the
                // main record's id.
                if ("taxfile".equals(property.getName())) {
                    id = BaseDataConverter.convert(keyInfo.get("id"), Long.class);
                } else {
                    // For other references, "name.id" is tried first, then "name", which may be a
                    // nested map holding "id"; for example, a person property with no "person.id"
                    // key but "person" = {id: 5} resolves to 5.
                    Object idValue = keyInfo.get(property.getName() + ".id");
                    if (idValue == null) {
                        idValue = keyInfo.get(property.getName());
                        if (idValue instanceof Map) {
                            idValue = ((Map) idValue).get("id");
                        }
                    }
                    id = BaseDataConverter.convert(idValue, Long.class);
                }

                // A missing or zero id leaves that reference empty, with no load attempted.
                if (id == null || id == 0) {
                    continue;
                }

                BasedataProp basedataProp = (BasedataProp) property;
                IDataEntityType complexType = basedataProp.getComplexType();
                // The record is loaded through a service helper for the reference's own entity
                // type.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(complexType.getName());
                DynamicObject record = serviceHelper.loadSingle(id);
                if (record == null) {
                    // A reference whose record no longer exists is left empty.
                    continue;
                }

                // Builds a new instance of the reference type from the loaded record's property
                // values. The record has the full entity type, so they are read by name.
                Object instance = complexType.createInstance();
                DataEntityPropertyCollection subProps = complexType.getProperties();
                for (IDataEntityProperty subProp : subProps) {
                    subProp.setValue(instance, record.get(subProp.getName()));
                }
                property.setValue(data, instance);

            } else if (!property.getName().endsWith("_id")) {
                // The remaining properties, except names ending in "_id", take the same-named key
                // from the map, converted to the property's type.
                property.setValue(data, BaseDataConverter.convert(keyInfo.get(property.getName()),
                        property.getPropertyType()));
            }
        }

        args.setDataEntity(data);
    }

    /**
     * 设置头像
     *
     * @param eventObject e
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Image personHeadSculpture = getControl("personheadsculpture");
        if (personHeadSculpture != null) {
            // The stored portrait path is relative, so it is turned into a full URL before it is
            // set on the image control.
            String portraitUrl = getModel().getDataEntity().getString("person.headsculpture");
            if (!HRStringUtils.isEmpty(portraitUrl)) {
                personHeadSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(portraitUrl));
            } else {
                // With no portrait, a bundled default person image is shown.
                personHeadSculpture
                        .setUrl(HRImageUrlUtil.getImageFullUrl("/images/pc/emotion/default_person_82_82.png"));
            }
        }
    }

    /**
     * 获取主表界面
     *
     * @param view 当前界面
     *
     * @return 主表界面，找不到时为null
     */
    private IFormView getTaxBaseView(IFormView view) {
        // The search starts with the given view itself, then follows parent links until it finds
        // form id itc_taxbase or runs out of parents.
        while (view != null) {
            if ("itc_taxbase".equals(view.getFormShowParameter().getFormId())) {
                return view;
            }

            view = view.getParentView();
        }

        return null;
    }

}
