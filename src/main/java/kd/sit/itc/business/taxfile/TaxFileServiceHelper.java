/*
 * Serves the tax file pages: it resolves a tax file's BO id and its current sub-info rows, clears
 * sub-info, finds a person's other current file, lists persons who still need an application
 * license, probes edit locks on sub-info rows, and drives the administrative division pickers.
 * Sub-info rows point at the file's BO id, so currentSubInfoOf first reads the file to map a
 * version id to its BO id; queryRealteDynamicObject and muTextLock both go through it. For
 * divisions, validateAdmindivisionIsEmpty is meant to run before openAdmindivision, whose callback
 * writes the pick back into the field.
 */
package kd.sit.itc.business.taxfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 个税档案及其子信息的服务
 */
public class TaxFileServiceHelper {

    private TaxFileServiceHelper() {
    }

    /**
     * 按条件查询给定实体的数据
     */
    public static DynamicObject[] getDynamicObject(HRBaseServiceHelper helper, String selectFields,
        QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    /**
     * 个税档案的一条子信息（如任职受雇从业信息）：当前版本的
     */
    public static DynamicObject queryRealteDynamicObject(String entityId, long taxFileId) {
        return new HRBaseServiceHelper(entityId).loadDynamicObject(currentSubInfoOf(taxFileId));
    }

    /**
     * 档案（按版本 id）的子信息当前版本行：子信息行记的是档案的 BO id（未分过版本的档案为其 id）
     */
    private static QFilter currentSubInfoOf(long taxFileId) {
        // A tax file id that does not exist yields BO id 0, so the filter then asks for taxfile =
        // 0.
        long boId = boId(new HRBaseServiceHelper("itc_taxfile").queryOne("id,boid", taxFileId));
        return new QFilter("taxfile", "=", boId).and("iscurrentversion", "=", true);
    }

    /**
     * 档案的 BO id：未分过版本的档案为其 id；无档案时为 0
     */
    public static long boId(DynamicObject taxFile) {
        if (taxFile == null) {
            return 0L;
        }
        long boId = taxFile.getLong("boid");
        // Example: boid 0 with id 123 gives 123; boid 100 gives 100 whatever the id.
        return boId == 0L ? taxFile.getLong("id") : boId;
    }

    /**
     * 清空个税档案的一类子信息（该档案的全部行）
     */
    public static BaseResult<?> deleteTaxFileSubInfo(long taxFileId, String entityId, String displayName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        // Unlike currentSubInfoOf, this matches the id passed in directly and covers every version
        // of the rows.
        QFilter filter = new QFilter("taxfile", "=", taxFileId);
        if (!helper.isExists(filter)) {
            return BaseResult.fail(ResManager.loadKDString("“{0}”没有可清空的数据。", "TaxFileServiceHelper_1",
                    "sit-itc-business", displayName));
        }
        helper.deleteByFilter(new QFilter[] {filter});
        return BaseResult.success(null);
    }

    /**
     * 人员的另一份（最近建立的）当前版本档案，没有时为 null
     */
    public static DynamicObject findLatestOldFileOfPerson(long personId, long taxFileId) {
        QFilter filter = new QFilter("person.id", "=", personId).and("id", "!=", taxFileId).and("iscurrentversion", "=", true);
        // Sorting by id descending and taking the first row picks the file with the highest id;
        // the file given by taxFileId is excluded.
        DynamicObject[] files = new HRBaseServiceHelper("itc_taxfile").query("id,number", new QFilter[] {filter}, "id desc");
        return files.length == 0 ? null : files[0];
    }

    /**
     * 档案中需申请该国家应用许可的人员索引：税务地区为该国家、在算税的档案，其人员尚无许可的
     */
    public static List<Long> getApplyOrReleasePids(List<Long> taxFileIds, Long countryId) {
        QFilter filter = new QFilter("id", "in", taxFileIds);
        // Reads only the fields the array overload uses: person, taxregion and taxstatus.
        return getApplyOrReleasePids(new HRBaseServiceHelper("itc_taxfile").query("id,person,taxregion,taxstatus", new QFilter[] {filter}), countryId);
    }

    /**
     * 同上，对给定的（可尚未保存的）档案
     */
    public static List<Long> getApplyOrReleasePids(DynamicObject[] taxFiles, Long countryId) {
        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(countryId);
        // Without app info for the country, the cert lookup runs with a null appid.
        String appId = appInfo == null ? null : appInfo.getString("app.id");
        HRBaseServiceHelper certs = new HRBaseServiceHelper("sitbs_certdetail");
        List<Long> pids = new ArrayList<>();
        for (DynamicObject file : taxFiles) {
            DynamicObject person = file.getDynamicObject("person");
            // Files without a person, in another tax region, or whose taxstatus is not "1" are
            // skipped.
            if (person == null || file.getLong("taxregion.id") != countryId || !"1".equals(file.getString("taxstatus"))) {
                continue;
            }
            // The person index id is preferred, falling back to the person id when it is 0.
            long pid = person.getLong("personindexid") == 0L ? person.getLong("id") : person.getLong("personindexid");
            // Each person appears once, in the order first met; the contains check runs before the
            // cert query, so a repeated person costs no extra query.
            if (!pids.contains(pid) && !certs.isExists(new QFilter("appid", "=", appId).and("personindexid", "=", pid))) {
                pids.add(pid);
            }
        }
        return pids;
    }

    /**
     * 档案详情页中打开的各子页面（页面缓存 pageids：表单 -> 页面 id），按表单
     */
    public static Map<String, IFormView> getChildFormView(IFormView view) {
        Map<String, IFormView> children = new LinkedHashMap<>();
        String pageIds = view.getPageCache().get("pageids");
        // No pageids entry gives an empty map; a page id whose view is no longer open is left out.
        if (pageIds != null) {
            Map<String, Object> map = SerializationUtils.fromJsonString(pageIds, Map.class);
            map.forEach((formId, pageId) -> {
                IFormView child = view.getView(String.valueOf(pageId));
                if (child != null) {
                    children.put(formId, child);
                }
            });
        }
        return children;
    }

    /**
     * 人员的当前主任职经历
     */
    public static DynamicObject[] getExperiencesByPersonId(long personId) {
        QFilter filter = new QFilter("person.id", "=", personId).and("isprimary", "=", true).and("iscurrentversion", "=", true);
        return new HRBaseServiceHelper("hrpi_empposorgrel").query("id,person", new QFilter[] {filter});
    }

    /**
     * 成功表示个税档案已被他人锁定，data 为锁信息
     */
    public static BaseResult<MutexLockInfo> muTextLock(long taxFileId, String entityId) {
        long userId = RequestContext.get().getCurrUserId();
        // Each current sub-info row is probed: a lock that can be taken is released at once, so
        // the method only inspects locks and leaves none held.
        DynamicObject[] rows = new HRBaseServiceHelper(entityId).query("id", new QFilter[] {currentSubInfoOf(taxFileId)});
        for (DynamicObject row : rows) {
            String dataId = row.getString("id");
            BaseResult<MutexLockInfo> lock = MutexServiceHelper.require(entityId, dataId, "clear_donothing");
            if (lock.isSuccess()) {
                MutexServiceHelper.release(entityId, dataId, "clear_donothing");
            } else if (lock.getData().getUserId() != userId) {
                return BaseResult.success(lock.getData());
            }
        }
        // No rows, or none locked by others, gives a failed result, meaning nobody else is
        // editing.
        return BaseResult.fail(null);
    }

    public static void showMutexNotification(IFormView view, MutexLockInfo lockInfo) {
        // Falls back to the raw user id when the user record cannot be loaded.
        DynamicObject user = new HRBaseServiceHelper("bos_user").loadSingle(lockInfo.getUserId());
        String displayName = EntityMetadataCache.getDataEntityType(lockInfo.getEntityNumber()).getDisplayName().getLocaleValue();
        view.showTipNotification(ResManager.loadKDString("“{0}”正在被用户{1}编辑，请稍后再试。", "TaxFileServiceHelper_2",
                "sit-itc-business", displayName, user == null ? String.valueOf(lockInfo.getUserId()) : user.getString("name")));
    }

    /**
     * 打开行政区划选择：省级选省，市、区县选上级下的，选中的值写回字段
     */
    public static void openAdmindivision(BeforeF7SelectEvent event, IFormView view, String fieldKey) {
        // The second argument false opens the list for single selection.
        ListShowParameter picker = ShowFormHelper.createShowListForm("bd_admindivision", false);
        String upper = upperAdmindivision(fieldKey);
        // Province fields list level-2 divisions; city and county fields list the children of the
        // id stored in the upper field, which is 0 when that field is empty.
        picker.getListFilterParameter().setFilter(upper == null ? new QFilter("level", "=", 2)
                : new QFilter("parent", "=", view.getModel().getDataEntity().getLong(upper + ".id")));
        AdmindivisionCallBack callBack = new AdmindivisionCallBack(fieldKey);
        // The callback plugin needs the view so that its getModel call in closedCallBack reaches
        // the form that opened the picker; fieldKey also serves as the callback's action id.
        callBack.setView(view);
        picker.setCloseCallBack(new CloseCallBack(callBack, fieldKey));
        view.showForm(picker);
    }

    /**
     * 上级行政区划已录入（省级字段总是可选），否则提示先选上级
     */
    public static boolean validateAdmindivisionIsEmpty(String fieldKey, IFormView view) {
        String upper = upperAdmindivision(fieldKey);
        if (upper == null || view.getModel().getValue(upper) != null) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请先选择上级行政区划。", "TaxFileServiceHelper_3", "sit-itc-business"));
        return false;
    }

    /** The upper level's field of a city or county field (xcity: x, xcounty: xcity), null for a province. */
    private static String upperAdmindivision(String fieldKey) {
        // Example: homecounty gives homecity, homecity gives home, and homeprovince gives null; 6
        // and 4 are the lengths of county and city.
        if (fieldKey.endsWith("county")) {
            return fieldKey.substring(0, fieldKey.length() - 6) + "city";
        }
        return fieldKey.endsWith("city") ? fieldKey.substring(0, fieldKey.length() - 4) : null;
    }

    /** Writes the picked administrative division into the field of the form that opened the picker. */
    private static class AdmindivisionCallBack extends AbstractFormPlugin {
        private final String fieldKey;

        AdmindivisionCallBack(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Only a non-empty row collection is handled; closing the picker without a pick leaves
            // the field unchanged.
            if (e.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
                getModel().setValue(fieldKey, ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue());
            }
        }
    }

    /**
     * 校验人员必录信息；返回空表示通过
     */
    public static String validatePersonMustInput(DynamicObject person, String type) {
        if (person == null) {
            return ResManager.loadKDString("没有人员信息。", "TaxFileSavePersonInfoValidator_0", "sit-itc-opplugin");
        }
        StringBuilder missing = new StringBuilder();
        String[][] fields = {{"name", "姓名"}, {"credentialstype", "证件类型"}, {"credentialsnumber", "证件号码"}};
        for (String[] field : fields) {
            // A value counts as missing when it is null or when its string form trims to empty.
            Object value = person.get(field[0]);
            if (value == null || value.toString().trim().isEmpty()) {
                // Labels are joined with 、, so with name and credential number missing the message
                // lists 姓名、证件号码.
                missing.append(missing.length() == 0 ? "" : "、").append(field[1]);
            }
        }
        return missing.length() == 0 ? null : ResManager.loadKDString("人员{0}的{1}未维护，请先维护报税人信息。",
                "TaxFileServiceHelper_4", "sit-itc-business", person.getString("number"), missing);
    }

    /**
     * 个税档案是否有满足条件的个税数据
     */
    public static boolean validateTaxDataStatus(Long taxFileId, QFilter filter) {
        // The caller's filter is ANDed onto the taxfile condition on itc_taxdatabasic.
        return new HRBaseServiceHelper("itc_taxdatabasic").isExists(new QFilter("taxfile", "=", taxFileId).and(filter));
    }
}
