// Stand-in for the SIT base platform's tax file services (kd.sit.sitbp): the key information of a tax file and
// of its sub-information pages, and the opening of the tax file container (<app>_taxbase) with the pages its
// metadata lists under "pages" (container key -> form).
package kd.sit.sitbp.common.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import standin.Meta;

public final class TaxFileInfoServiceFactory {
    private TaxFileInfoServiceFactory() {
    }

    /** The key information service of a sub-information entity, or of the tax file entity itself. */
    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        return new TaxFileInfoService() {
            @Override
            public Map<String, Object> findKeyInfoByFileBoId(DynamicObject taxFile) {
                DynamicObject row = findRow(entityNumber, load(taxFile));
                return row == null ? new HashMap<>() : keyInfo(row);
            }

            @Override
            public String fullPropKey(String key) {
                return isFileEntity(entityNumber) ? key : entityNumber + "." + key;
            }
        };
    }

    /**
     * The file's own fields (basedata as {id, number, name}) and those of the rows of its container's pages
     * and of its tax person, under "<entity>.<field>"; relateIds gets the id of each such row by entity.
     */
    public static Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        String entity = taxFile.getDataEntityType().getName();
        DynamicObject file = load(taxFile);
        Map<String, Object> info = keyInfo(file);
        for (Object formId : pages(entity).values()) {
            Meta.Form page = Meta.form(String.valueOf(formId));
            if (!"dynamic".equals(page.type()) && !isFileEntity(page.entityNumber())) {
                relate(info, relateIds, page.entityNumber(), findRow(page.entityNumber(), file));
            }
        }
        if (file.containsProperty("taxperson")) {
            relate(info, relateIds, "iit_person", file.getDynamicObject("taxperson"));
        }
        info.put("relateIds", relateIds);
        return info;
    }

    /** Gives the container's show parameter the file's ids, person, status and related rows. */
    public static void decorateFormShowParameter(FormShowParameter parameter, DynamicObject taxFile, Map<String, Object> keyInfo) {
        DynamicObject file = load(taxFile);
        parameter.setCustomParam("taxfileid", file.getPkValue());
        parameter.setCustomParam("taxfileboid", boid(file));
        parameter.setCustomParam("personid", String.valueOf(file.getLong("person.id")));
        parameter.setCustomParam("status", file.getString("status"));
        parameter.setCustomParam("relateFileIds", keyInfo.get("relateIds"));
    }

    /**
     * Opens the file's container as a child of the view, its key information in the container's page cache
     * ("relateFileKeyInfo"), then the container's pages (their page ids in its page cache "pageids"). A page
     * shows its row of the file, in EDIT when the file is opened to write, else in VIEW; a page with no row
     * shows the blank page sitbp_nullpage, or, when an old file is referred (referOldFileId), opens as new with the
     * values of the old file's row (but its id, file and status), to be saved under this file.
     */
    public static void openTaxFile(DynamicObject taxFile, DataEditStatusEnum editStatus, IFormView view, long referOldFileId) {
        String entity = taxFile.getDataEntityType().getName();
        String appId = entity.substring(0, entity.indexOf('_'));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(appId + "_taxbase");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("appId", appId);
        parameter.setCustomParam("editStatus", editStatus.getCode());
        parameter.setCustomParam("isOnlyView", String.valueOf(editStatus == DataEditStatusEnum.READ_ONLY));
        if (referOldFileId != 0L) {
            parameter.setCustomParam("referOldFileId", referOldFileId);
        }
        Map<String, Object> keyInfo = loadTaxFileKeyInfo(new HashMap<>(), taxFile, editStatus.getCode());
        decorateFormShowParameter(parameter, taxFile, keyInfo);
        new kd.bos.mvc.cache.PageCache(parameter.getPageId()).put("relateFileKeyInfo", SerializationUtils.toJsonString(keyInfo));
        view.showForm(parameter);
        IFormView container = view.getView(parameter.getPageId());
        if (container == null) {
            return;
        }
        Map<String, Object> relateIds = (Map<String, Object>) keyInfo.get("relateIds");
        DynamicObject oldFile = referOldFileId == 0L ? null : new HRBaseServiceHelper(entity).loadSingle(referOldFileId);
        Map<String, String> pageIds = new LinkedHashMap<>();
        for (Map.Entry<String, Object> p : pages(entity).entrySet()) {
            Meta.Form page = Meta.form(String.valueOf(p.getValue()));
            BaseShowParameter show = new BaseShowParameter();
            show.setFormId(page.number);
            show.getOpenStyle().setShowType(ShowType.InContainer);
            show.getOpenStyle().setTargetKey(p.getKey());
            show.setCustomParams(new HashMap<>(parameter.getCustomParams()));
            show.setCustomParam("pageKey", p.getKey());
            show.setCustomParam("pageNumber", page.number);
            show.setCustomParam("pageName", Collections.singletonMap("zh_CN", page.caption()));
            show.setStatus(OperationStatus.VIEW);
            if (!"dynamic".equals(page.type())) {
                Object pk = isFileEntity(page.entityNumber()) ? taxFile.getPkValue() : relateIds.get(page.entityNumber());
                DynamicObject oldRow = pk == null && oldFile != null ? findRow(page.entityNumber(), oldFile) : null;
                if (oldRow != null) {
                    show.setStatus(OperationStatus.ADDNEW);
                    Map<String, Object> values = new HashMap<>();
                    for (IDataEntityProperty f : oldRow.getDataEntityType().getProperties()) {
                        if (!(f instanceof EntryProp) && !"id".equals(f.getName()) && !"taxfile".equals(f.getName())
                                && !"status".equals(f.getName())) {
                            values.put(f.getName(), oldRow.get(f.getName()));
                        }
                    }
                    standin.Session.newData(show.getPageId(), values);
                } else if (pk == null) {
                    show.setFormId("sitbp_nullpage");
                } else {
                    show.setPkId(pk);
                    show.setStatus(editStatus == DataEditStatusEnum.WRITE ? OperationStatus.EDIT : OperationStatus.VIEW);
                }
            }
            container.showForm(show);
            pageIds.put(page.number, show.getPageId());
        }
        container.getPageCache().put("pageids", SerializationUtils.toJsonString(pageIds));
    }

    private static boolean isFileEntity(String entityNumber) {
        return entityNumber.endsWith("_taxfile");
    }

    private static Map<String, Object> pages(String fileEntity) {
        String container = fileEntity.substring(0, fileEntity.indexOf('_')) + "_taxbase";
        JSONObject pages = Meta.exists(container) ? Meta.form(container).json.getJSONObject("pages") : null;
        return pages == null ? new HashMap<>() : pages;
    }

    /** The tax file as stored. */
    private static DynamicObject load(DynamicObject taxFile) {
        return new HRBaseServiceHelper(taxFile.getDataEntityType().getName()).loadSingle(taxFile.getPkValue());
    }

    private static Object boid(DynamicObject file) {
        return file.getLong("boid") == 0L ? file.getPkValue() : file.getLong("boid");
    }

    /** The stored file itself, or the entity's current row of the file (by its "taxfile" = file boid, else by person). */
    private static DynamicObject findRow(String entityNumber, DynamicObject file) {
        if (isFileEntity(entityNumber)) {
            return file;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        QFilter filter;
        if (type.getProperty("taxfile") != null) {
            filter = new QFilter("taxfile", "=", boid(file));
        } else if (type.getProperty("person") != null) {
            filter = new QFilter("person.id", "=", file.getLong("person.id"));
        } else {
            return null;
        }
        if (type.getProperty("iscurrentversion") != null) {
            filter.and("iscurrentversion", "=", true);
        }
        return new HRBaseServiceHelper(entityNumber).loadDynamicObject(filter);
    }

    private static void relate(Map<String, Object> info, Map<String, Object> relateIds, String entity, DynamicObject row) {
        if (row == null) {
            return;
        }
        relateIds.put(entity, row.getPkValue());
        TaxFileInfoService service = byEntityNumber(entity);
        keyInfo(row).forEach((k, v) -> info.put(service.fullPropKey(k), v));
    }

    /** The row's fields by name: basedata as {id, number, name}, entries left out. */
    private static Map<String, Object> keyInfo(DynamicObject row) {
        Map<String, Object> info = new HashMap<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            Object value = row.get(p.getName());
            if (p instanceof BasedataProp) {
                DynamicObject ref = (DynamicObject) value;
                value = null;
                if (ref != null) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("id", ref.getPkValue());
                    for (String key : new String[] {"number", "name"}) {
                        if (ref.containsProperty(key)) {
                            m.put(key, ref.get(key));
                        }
                    }
                    value = m;
                }
            }
            info.put(p.getName(), value);
        }
        return info;
    }
}
