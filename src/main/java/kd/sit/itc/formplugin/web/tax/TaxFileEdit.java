/*
 * Backs the tax file edit form. While the form is set up it adjusts the layout and required fields
 * for new records, fills in the tax region, and limits the selectable employee groups. It also
 * restricts the empgroup, org and taxunit pickers through its own F7 listener. A certificate check
 * can cancel audit and saveafteraudit. After the first successful save it either opens the new
 * file in the parent view or asks there whether to reuse the person's latest older file. The
 * answer to that question is handled by TaxFileList, using ids left in the parent page cache.
 * Changing the employee validates the person through the iit service and copies the person and
 * version fields.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxFileEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {

    /**
     * Operation keys compared in both beforeDoOperation and afterDoOperation; saveafteraudit
     * additionally triggers the preview refresh after success.
     */
    public static final String OP_AUDIT = "audit";
    public static final String OP_SAVEAFTERAUDIT= "saveafteraudit";
    protected static final Log LOGGER = LogFactory.getLog(TaxFileEdit.class);
    /**
     * Callback id handed to a ConfirmCallBackListener bound to TaxFileList, so the yes/no answer
     * is processed by that class on the parent view, not by this plugin.
     */
    private static final String CONFIRM_CALLBACK_REFER_LATEST = "confirm_callback_refer_latest";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit empGroup = getControl("empgroup");
        BasedataEdit org = getControl("org");
        BasedataEdit taxUnit = getView().getControl("taxunit");
        empGroup.addBeforeF7SelectListener(this);
        org.addBeforeF7SelectListener(this);
        taxUnit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        if (viewStatus.equals(OperationStatus.ADDNEW)) {// 新建时
            // For a new record only, the advconap panel gets empty text, no collapsing and a top
            // margin of -30px, and fieldsetpanelap gets a 50px left padding.
            Map<String,Object> advConApCtrl = new HashMap<>(16);
            advConApCtrl.put("text", "");
            advConApCtrl.put("collapsible", Boolean.FALSE);
            Map<String,Object> margin = new HashMap<>(16);
            margin.put("t", "-30px");
            Map<String,Object> styleMargin = new HashMap<>(16);
            styleMargin.put("m", margin);
            advConApCtrl.put("s", styleMargin);
            this.getView().updateControlMetadata("advconap", advConApCtrl);
            Map<String,Object> fieldPanelApCtrl = new HashMap<>(16);
            Map<String,Object> padding = new HashMap<>(16);
            padding.put("l", "50px");
            Map<String,Object> style = new HashMap<>(16);
            style.put("p", padding);
            fieldPanelApCtrl.put("s", style);
            this.getView().updateControlMetadata("fieldsetpanelap", fieldPanelApCtrl);
            setTaxRegion(getView());
            // setTaxRegion writes taxregion through the model, so the dirty flag is reset to keep
            // that value from counting as a user edit.
            this.getModel().setDataChanged(false);
            
            // These three fields become required only on ADDNEW; opening an existing record leaves
            // their required setting as configured.
            BasedataEdit control = this.getControl("employee");
            control.setMustInput(true);
            BasedataEdit taxPayerTypeTmp = this.getControl("taxpayertypetmp");
            taxPayerTypeTmp.setMustInput(true);
            BasedataEdit empTypeTmp = this.getControl("emptypetmp");
            empTypeTmp.setMustInput(true);
        }

        // Runs for every status, limiting empgroup to the groups returned for app itc; for
        // non-superusers beforeF7Select later sets the list filter to the permitted-item set.
        List<Long> empGroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("itc");
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        BasedataEdit control = this.getControl("empgroup");
        control.setQFilters(Collections.singletonList(qFilter));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
     
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // An id of 0 means the record has never been saved, so neither operation runs the
        // certificate check.
        long id = (long) this.getModel().getDataEntity().getLong("id");
        if (id == 0L) {
            return;
        }
        if (OP_AUDIT.equals(opKey)) {
            validateTaxFileApplyCert(Lists.newArrayList(id), args);
        }
        // saveafteraudit is checked only when taxstatus is "1"; audit is always checked. Either
        // check may cancel the operation through args.
        if (OP_SAVEAFTERAUDIT.equals(opKey)) {
            String taxstatus = this.getModel().getDataEntity().getString("taxstatus");
            if (taxstatus.equals("1")) {
                validateTaxFileApplyCert(Lists.newArrayList(id), args);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();
        switch (opKey) {
            case "save": {
                OperationResult result = args.getOperationResult();
                // A failed save with exactly one error or validation message is shown as a tip
                // instead of the standard result dialog; with several messages the standard
                // display stays. Returning also skips the first-save handling.
                if (result != null && !result.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                    if (!CollectionUtils.isEmpty(allErrorOrValidateInfo) && allErrorOrValidateInfo.size() == 1) {
                        result.setShowMessage(false);
                        this.getView().showTipNotification(allErrorOrValidateInfo.get(0).getMessage());
                    }
                    return;
                }
                Object editStatus = this.getView().getFormShowParameter().getCustomParam("editStatus");
                DynamicObject taxFile = this.getModel().getDataEntity();
                // 新增,且首次保存时
                long taxFileId = taxFile.getLong("id");
                // A non-zero id confirms that the save produced a stored record.
                if (taxFileId != 0L && editStatus == null) {
                    long personId = taxFile.getLong("person.id");
                    // Looks up an older file of the same person, excluding the one just saved. If
                    // there is none, the new file is opened writable in the parent view with 0 as
                    // the last argument. Otherwise the reuse question is raised on the parent. A
                    // modal dialog closes either way.
                    DynamicObject latestOldFile = TaxFileServiceHelper.findLatestOldFileOfPerson(personId, taxFileId);
                    if (latestOldFile == null) {
                        TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.CAN_WRITE,
                                this.getView().getParentView(), 0L);
                        // Pushes the parent view's pending changes to the client, since this view
                        // may be closed right after.
                        this.getView().sendFormAction(this.getView().getParentView());
                        if (this.getView().getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                            this.getView().close();
                        }
                    } else {
                        showConfirmOfReferOldInfo(latestOldFile, taxFile);
                        if (this.getView().getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                            this.getView().close();
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
        // 修改页面提交并审核后刷新预览界面
        if (OP_SAVEAFTERAUDIT.equals(opKey) && args.getOperationResult().isSuccess()) {
            Optional.ofNullable(this.getView()).map(IFormView::getParentView)
                    .map(view -> view.getPageCache().get("pageids"))
                    .filter(pageIdsStr -> !Strings.isNullOrEmpty(pageIdsStr)).map(pageIdsStr -> {
                        HashMap<String, String> map = SerializationUtils.fromJsonString(pageIdsStr, HashMap.class);
                        return map.get("itc_taxfile_preview");
                    }).map(previewId -> this.getView().getView(previewId)).ifPresent(preview -> {
                        preview.invokeOperation("refresh");
                        this.getView().sendFormAction(preview);
                    });
        }
    }

    /**
     * 二次弹窗：是否引用旧档案信息
     */
    private void showConfirmOfReferOldInfo(DynamicObject latestOldFile, DynamicObject currentFile) {
        // Both ids go into the parent's page cache because the confirm is shown on the parent and
        // answered in TaxFileList after this dialog may already be closed. The {0} placeholder
        // takes the old file's number.
        this.getView().getParentView().getPageCache().put("referOldFileId", latestOldFile.getString("id"));
        this.getView().getParentView().getPageCache().put("currentFileId", currentFile.getString("id"));
        this.getView().getParentView()
                .showConfirm(ResManager.loadKDString("是否要引用旧档案{0}的信息？", "TaxFileList_14", "sit-itc-formplugin",
                        new Object[] {latestOldFile.getString("number")}), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CONFIRM_CALLBACK_REFER_LATEST, TaxFileList.class.getName()));
        // Needed so the confirm raised on the parent is actually sent to the client.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Both values feed every permission lookup below, so changing them changes the scope for
        // all three pickers at once.
        String permEntity = "itc_taxfile";
        String permItemId = "47156aff000000ac";
        switch (fieldKey) {
            case "empgroup": {
                // Superusers see every group. Other users are filtered to their permitted groups
                // only when that set is non-empty; an empty set leaves the picker's filter
                // untouched.
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    Set<Long> empGroupIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("itc",
                            permEntity, permItemId);
                    if (!CollectionUtils.isEmpty(empGroupIds)) {
                        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
                                .getFormShowParameter();
                        QFilter qFilter = new QFilter("id", "in", empGroupIds);
                        listShowParameter.getListFilterParameter().setFilter(qFilter);
                    }
                }
            }
            break;
            case "org": {
                // Unless the user holds permission on all organizations, the permitted orgs are
                // passed to the picker as its range custom parameter.
                HasPermOrgResult permOrgResult =
                        SITPermissionServiceHelper.getPermOrgs("17/+CT1QBPNP", permEntity, permItemId);
                if (!permOrgResult.hasAllOrgPerm()) {
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("range", permOrgResult.getHasPermOrgs());
                }
            }
            break;
            case "taxunit": {
                // For non-superusers any non-null set of tax unit ids, even an empty one, becomes
                // the picker's id filter; a null result leaves the list unfiltered.
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    Set<Long> taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(
                            RequestContext.get().getCurrUserId(), "17/+CT1QBPNP", "itc_taxfile", permItemId);
                    if (Objects.nonNull(taxUnitIds)) {
                        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
                                .getFormShowParameter();
                        QFilter idFilter = new QFilter("id", "in", taxUnitIds);
                        listShowParameter.getListFilterParameter().setFilter(idFilter);
                        LOGGER.info("taxfile taxUnitIds after F7 is {}", taxUnitIds.toString());
                    }
                }
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first entry of the change set is read, so the handlers assume single-row
        // changes.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        switch (fieldKey) {
            case "starttaxdate":
                // Clearing starttaxdate leaves bsed unchanged; only a non-null date is copied into
                // bsed.
                Date startTaxDate = dataEntity.getDate("starttaxdate");
                if (null != startTaxDate) {
                    dataModel.setValue("bsed", startTaxDate);
                    view.updateView("bsed");
                }
                break;
            case "employee":
                // A new value that is not a DynamicObject, such as a cleared field, is ignored
                // without validation.
                if (newValue instanceof DynamicObject) {
                    DynamicObject person = ((DynamicObject) newValue).getDynamicObject("person");
                    if (person != null) {
                        long personId = person.getLong("id");
                        // 根据人员id查找报税人基础资料
                        DynamicObject iitPerson = (DynamicObject) SITMServiceUtils.invokeSITService("iit",
                                "IitPersonService", "findById", new Object[] {personId, null});
                        // A non-empty message from the person check rejects the choice: the error
                        // is shown and employee is set back to its old value.
                        String failMsg = TaxFileServiceHelper.validatePersonMustInput(iitPerson, "0");
                        if (!Strings.isNullOrEmpty(failMsg)) {
                            view.showErrorNotification(failMsg);
                            dataModel.setValue("employee", changeData.getOldValue());
                            break;
                        }
                        // person is copied from the chosen employee, while personversion comes
                        // from the iit person record's person.sourcevid.
                        dataModel.setValue("person", ((DynamicObject) newValue).get("person"));
                        // 人员信息版本号
                        dataModel.setValue("personversion", iitPerson.getLong("person.sourcevid"));
                    } else {
                        // An employee without a linked person is rejected the same way, restoring
                        // the previous employee.
                        view.showErrorNotification(ResManager.loadKDString("没有人员信息。", "TaxFileSavePersonInfoValidator_0",
                                "sit-itc-opplugin", new Object[0]));
                        dataModel.setValue("employee", changeData.getOldValue());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only persons returned by getApplyOrReleasePids for the given files and country need a
     * certificate; with none, the operation proceeds untouched.
     */
    private void validateTaxFileApplyCert(List<Long> taxFileIds, BeforeDoOperationEventArgs args) {
        Long countryId = 1000001L;
        List<Long> pIds = TaxFileServiceHelper.getApplyOrReleasePids(taxFileIds, countryId);
        if (!CollectionUtils.isEmpty(pIds)) {
            DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(countryId);
            Map<String, Object> verifyMap =
                    SITCertCommonHelper.verifyCertForApply(appInfo.getString("app.id"), "itc_taxfile", pIds);
            // A missing or unconvertible result counts as false, which blocks the operation.
            boolean result = (Boolean) BaseDataConverter.convert(verifyMap.get("result"), Boolean.class, Boolean.FALSE);
            Map<String, String> resultMap = (HashMap<String, String>) verifyMap.get("msg");
            String certHintMsg = resultMap.get("message");
            String certDetailMessage = resultMap.get("certDetailMessage");
            String infoType = resultMap.get("infoType");
            String showMessage = resultMap.get("showMessage");
            LOGGER.info("SITCertCommonHelper.verifyCertForApply result: {} - {}", certHintMsg, certDetailMessage);
            if (result) {
                // When allowed, a tip appears only for EXCEED or WARNING info types with
                // showMessage "true". It goes to the parent view if one exists, otherwise to this
                // view.
                if (HRCertPromptInfoTypeEnum.EXCEED.getName().equals(infoType)
                        || HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType)) {// 允许发放但给出提示
                    if (showMessage.equals("true")) {
                        if (this.getView().getParentView() != null) {
                            this.getView().getParentView().showTipNotification(certHintMsg);
                        } else {
                            this.getView().showTipNotification(certHintMsg);
                        }
                    }
                }
            } else {// 不允许发放
                // When not allowed, the hint is shown as an error and the operation is cancelled.
                this.getView().showErrorNotification(certHintMsg);
                args.setCancel(true);
            }
        }
    }

    /**
     * 设置税务地区
     *
     * @param formView
     *            界面视图
     */
    private void setTaxRegion(IFormView formView) {
        // The country id is fetched from the sitbs service for the service app of this page,
        // stored in taxregion, and the field is then locked against editing.
        String countryId =
                (String) SITMServiceUtils.invokeSITService("sitbs", "ISITBSService", "getCountryIdByServiceAppId",
                        new Object[] {this.getView().getServiceAppId(this.getView().getPageId())});
        formView.getModel().setValue("taxregion", countryId);
        formView.setEnable(false, "taxregion");
    }

}
