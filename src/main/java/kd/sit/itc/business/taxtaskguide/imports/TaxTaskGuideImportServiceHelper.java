/*
 * Supports the import steps of the task guide: choosing the tax units that may still import,
 * checking for imported special additional deduction rows, validating a rollback, and opening the
 * modal forms for template selection and for the import itself. The template-map overload of
 * openImportingPage first compares the template's tax items with the task's. If some are missing,
 * it caches the file url and tax unit in the page cache and asks for confirmation. Otherwise it
 * calls the url overload directly, which passes the task and step to the import form as JSON.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 任务指引中个税结果和专项附加扣除的导入
 */
public class TaxTaskGuideImportServiceHelper {

    private TaxTaskGuideImportServiceHelper() {
    }

    /**
     * 可导入数据的纳税单位：任务中未标记申报的纳税单位
     */
    public static Long[] getTaxUnitIds(TaxTaskEntity taxTaskEntity) {
        // Units whose declare status is anything other than YES, including null, are kept; a task
        // with no units gives an empty array.
        List<Long> ids = new ArrayList<>(taxTaskEntity.taxUnits.size());
        for (TaxUnitEntity unit : taxTaskEntity.taxUnits) {
            if (!YesOrNoEnum.YES.getCode().equals(unit.getDeclareStatus())) {
                ids.add(unit.getId());
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * 任务中一条导入的专项附加扣除数据的id；没有时失败
     */
    public static BatchResult<Long> getOneImportSADTask(TaxTaskEntity taxTaskEntity) {
        // Only existence matters here: the one id found is wrapped in a one-element list.
        DynamicObject deduct = new HRBaseServiceHelper("itc_taxdeduct").queryOne("id",
            new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        if (deduct == null) {
            return new BatchResult<Long>(false, null).ofMessage(ResManager.loadKDString("当前个税任务没有导入的专项附加扣除数据。",
                "TaxTaskGuideImportServiceHelper_1", "sit-itc-business"));
        }
        return new BatchResult<>(true, new ArrayList<>(Collections.singletonList(deduct.getLong("id"))));
    }

    /**
     * 所选人员（itc_taxdatabasic id）中有未被引用的专项附加扣除数据的人员；没有时失败
     */
    public static BatchResult<Long> validateRollbackImportSADTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideOpEnum opEnum, List<Object> ids) {
        BatchResult<Long> result = new BatchResult<>(true, null);
        for (DynamicObject deduct : new HRBaseServiceHelper("itc_taxdeduct").loadDynamicObjectArray(new QFilter[] {
            new QFilter("taxtask.id", "=", taxTaskEntity.getId()), new QFilter("taxdatabasic.id", "in", ids),
            new QFilter("refstatus", "!=", YesOrNoEnum.YES.getCode())})) {
            // Each person is added once even with several unreferenced rows; rows for persons 3,
            // 3, 9 give [3, 9]. Rows with refstatus YES are never loaded.
            if (!result.getSuccessResult().contains(deduct.getLong("taxdatabasic.id"))) {
                result.getSuccessResult().add(deduct.getLong("taxdatabasic.id"));
            }
        }
        // With no eligible person the result becomes a failure, and its message names the
        // operation through opEnum.
        if (result.getSuccessResult().isEmpty()) {
            result.setSuccess(false);
            result.ofMessage(ResManager.loadKDString("所选人员没有可{0}的数据。", "TaxTaskGuideImportServiceHelper_2",
                "sit-itc-business", opEnum.loadKDString()));
        }
        return result;
    }

    /**
     * 打开导入模板选择界面
     */
    public static void showSelectForm(IFormView view, long taxGroupId, String scene, String callBackClass,
        String actionId, TaxTaskEntity taxTaskEntity) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itc_selectimporttpl");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taxgroup", taxGroupId);
        parameter.setCustomParam("scene", scene);
        Long[] taxUnitIds = getTaxUnitIds(taxTaskEntity);
        parameter.setCustomParam("taxUnitIds", taxUnitIds);
        // With exactly one eligible unit, that unit is also passed on its own as taxUnitId; with
        // zero or several units only the array is passed.
        if (taxUnitIds.length == 1) {
            parameter.setCustomParam("taxUnitId", taxUnitIds[0]);
        }
        parameter.setCloseCallBack(new CloseCallBack(callBackClass, actionId));
        view.showForm(parameter);
    }

    /**
     * 按所选模板（模板数据：纳税单位id -> 文件地址）打开导入界面；模板中有任务未包含的个税项目时，
     * 先缓存文件地址和纳税单位（importUrl、importTaxUnit）并以 TaxItemConfirm 询问是否继续
     */
    public static void openImportingPage(Map<Long, String> templateData, IFormView view, TaxTaskEntity taxTaskEntity,
        String callBackClass, String actionId, String entityId, TaxTaskGuideStepCaseInfo stepCaseInfo,
        String opName, IFormPlugin plugin) {
        // Only the first entry of templateData is used: its key is the tax unit id and its value
        // is the file url. An empty map makes next() throw NoSuchElementException.
        Map.Entry<Long, String> data = templateData.entrySet().iterator().next();
        IPageCache pageCache = view.getPageCache();
        List<String> missing = new ArrayList<>();
        DynamicObject template = new HRBaseServiceHelper("sitbs_taxtemplate").queryOne("entryentity",
            new QFilter("id", "=", Long.valueOf(pageCache.get("templateId"))));
        Map<Long, ?> taskItems = taxTaskEntity.getTaxItemMap();
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            long itemId = entry.getLong("taxitem.id");
            // Entries with tax item id 0 have no tax item and are never reported. A template with
            // items 11 and 12 against a task holding only 11 lists the importfield of 12.
            if (itemId != 0L && !taskItems.containsKey(itemId)) {
                missing.add(entry.getString("importfield"));
            }
        }
        if (!missing.isEmpty()) {
            // The url and the unit id, stored as text, stay in the page cache so the
            // TaxItemConfirm answer can resume with the same file and unit.
            pageCache.put("importUrl", data.getValue());
            pageCache.put("importTaxUnit", String.valueOf(data.getKey()));
            view.showConfirm(ResManager.loadKDString("导入模板中的个税项目“{0}”不在当前个税任务中，这些列不会导入，是否继续？",
                "TaxTaskGuideImportServiceHelper_0", "sit-itc-business", String.join("、", missing)),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("TaxItemConfirm", plugin));
            return;
        }
        openImportingPage(data.getValue(), view, taxTaskEntity, callBackClass, actionId, entityId, stepCaseInfo, opName,
            data.getKey());
    }

    /**
     * 按已上传的文件打开导入界面
     */
    public static void openImportingPage(String url, IFormView view, TaxTaskEntity taxTaskEntity,
        String callBackClass, String actionId, String entityId, TaxTaskGuideStepCaseInfo stepCaseInfo,
        String opName, Long taxUnitId) {
        IPageCache pageCache = view.getPageCache();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itc_importtaxresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityid", entityId);
        parameter.setCustomParam("url", url);
        // head, headerLineNumber and templateId are read from the page cache as strings and passed
        // on unchanged; any of them is null if not cached.
        parameter.setCustomParam("head", pageCache.get("head"));
        parameter.setCustomParam("headerLineNumber", pageCache.get("headerLineNumber"));
        parameter.setCustomParam("templateId", pageCache.get("templateId"));
        parameter.setCustomParam("taxUnitId", taxUnitId);
        // The task and step are serialized to JSON strings before they go to the import form.
        parameter.setCustomParam("taxTaskEntity", JSON.toJSONString(taxTaskEntity));
        parameter.setCustomParam("stepCaseInfo", JSON.toJSONString(stepCaseInfo));
        parameter.setCustomParam("opName", opName);
        parameter.setCloseCallBack(new CloseCallBack(callBackClass, actionId));
        view.showForm(parameter);
    }
}
