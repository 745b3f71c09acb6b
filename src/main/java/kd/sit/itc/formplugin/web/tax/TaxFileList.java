/*
 * Drives the tax-file list screen: it narrows filter and lookup choices, hides list columns, opens
 * a tax file with a chosen edit status on hyperlink clicks, and checks operations before and after
 * they run. Several checks in beforeDoOperation cancel the running operation and show a confirm
 * box or modal form. confirmCallBack or closedCallBack then invokes an operation again with an
 * option variable set, so the second pass skips the prompt. The page cache carries the "first"
 * filter flag, plus the currentFileId and referOldFileId values read in confirmCallBack.
 * afterDoOperation shows notifications, refreshes views and, for saveafteraudit, summarises and
 * logs the batch result.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.SitLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description 个税申报档案列表插件
 */
public class TaxFileList extends HRDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(TaxFileList.class);

    /**
     * Callback id for the audit confirm box raised in beforeDoOperation; confirmCallBack matches
     * it and, on Yes, re-invokes audit.
     */
    private static final String CONFIRM_CALLBACK_AUDIT = "confirm_callback_audit";
    /**
     * Option variable that confirmCallBack sets on the re-invoked audit; its presence makes
     * beforeDoOperation skip the effective-date confirmation on that second pass.
     */
    private static final String AUDIT_AFTERCONFIRM = "audit_afterconfirm";
    /**
     * Option variable checked by beforeQuitTax; when it is absent, the confirmation modal is
     * opened and quittax is cancelled.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    /**
     * Callback id handled in confirmCallBack on both the Yes path and every other result; both
     * paths open the file whose id is in the page cache.
     */
    private static final String CONFIRM_CALLBACK_REFER_LATEST = "confirm_callback_refer_latest";
    private static final String QUIT_TAX = "quittax";
    /**
     * Action id of the close callback for the itc_quittaxconfirm modal, matched in closedCallBack.
     */
    private static final String QUIT_TAX_CONFIRM = "quit_tax_confirm";
    private static final String BTN_DELETE = "donothing_delete";
    /**
     * Batch size, as a string, written into batchop_batchsize for the delete and abandon
     * operations.
     */
    private static final String PROGRESSBAR_COUNT = "500";
    /**
     * Operation invoked from closedCallBack once the quit-tax modal returns OK; afterDoOperation
     * sends its result to afterSaveShowResult.
     */
    private static final String SAVE_AFTER_AUDIT = "saveafteraudit";

    /**
     * 单据列表 + 高级过滤面板打开后的数据初始化
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The "first" cache flag makes the default clearing below run only until an org.name
        // column has been cleared once, so later inits keep whatever the user chose; if no such
        // column exists the flag is never set and the loop runs on every init.
        String isFirst = this.getPageCache().get("first");
        if (isFirst != null && HRStringUtils.equals(isFirst, "false")) {
            return;
        }
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name")) {
                // An empty default value leaves the org.name common filter without a preset.
                filterColumn.setDefaultValue("");
                this.getPageCache().put("first", "false");
                break;
            }
        }
    }

    /**
     * 查询历史版本时按版本号倒序排列
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // History queries pass taxfileboid as a Long custom parameter; null or 0 means an ordinary
        // list, which keeps the default ordering.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 需要考虑历史版本信息
        Long taxFileBoId = (Long) customParams.get("taxfileboid");
        if (null != taxFileBoId && 0 != taxFileBoId) {
            event.setOrderBy("hisversion desc");
        }
    }

    /**
     * Both the id and the name variant of a field route to the same filter helper, so either way
     * of picking from the lookup gets the same restriction.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "empgroup.id":
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQfilters();
                addEmpGroupFilter(empGroupFilters);
                break;
            case "org.id":
            case "org.name":
                List<QFilter> orgFilters = args.getQfilters();
                addOrgFilter(orgFilters);
                break;
            case "position.company.name":
            case "position.company.id":
                List<QFilter> companyFilters = args.getQfilters();
                // The company lookup leaves out rows whose adminorgtype.adminorgtypest.id equals
                // 1040.
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.id", "!=", 1040L);
                companyFilters.add(companyFilter);
                break;
            default:
                break;
        }

    }

    /**
     * Unlike the F7 hook, this hook reacts only to the name variants, empgroup.name and org.name.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if ("empgroup.name".equals(fieldName)) {
            List<QFilter> empGroupFilters = args.getQFilters();
            addEmpGroupFilter(empGroupFilters);
        }
        if ("org.name".equals(fieldName)) {
            List<QFilter> orgFilter = args.getQFilters();
            addOrgFilter(orgFilter);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The viewlogap column is removed in every case; hisversion is removed only when the
        // taxfileid custom parameter is null or 0, so a nonzero taxfileid keeps it.
        IListColumn logListColumn = args.getListColumn("viewlogap");
        IListColumn hisversionListColumn = args.getListColumn("hisversion");
        List<IListColumn> columns = args.getListColumns();
        columns.remove(logListColumn);
        //只有版本信息查询的时候，才显示版本 这一列
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long taxFileId = (Long) customParams.get("taxfileid");
        if (null == taxFileId || 0 == taxFileId) {
            columns.remove(hisversionListColumn);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In lookup mode the framework's own click handling runs, so picking a row still returns
        // it to the caller.
        if (((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()) {
            super.billListHyperLinkClick(args);
            return;
        }
        // 拦截默认处理
        args.setCancel(true);
        // The focused row's primary key loads the full itc_taxfile object that is handed to the
        // opener.
        ListView listView = (ListView) this.getView();

        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "=", listView.getFocusRowPkId());
        DynamicObject taxFileDyObj = taxFileHelper.loadDynamicObject(qFilter);
        Object editStatus = this.getView().getFormShowParameter().getCustomParam("editStatus");
        DataEditStatusEnum statusEnum;
        // A missing editStatus parameter defaults to CAN_WRITE; any other value is converted to
        // Integer and mapped with fromCode.
        if (editStatus == null) {
            statusEnum = DataEditStatusEnum.CAN_WRITE;
        } else {
            statusEnum = DataEditStatusEnum.fromCode(BaseDataConverter.convert(editStatus, Integer.class));
        }
        // The last argument is 0L, the same value the non-Yes branch of the refer-latest callback
        // passes.
        TaxFileInfoServiceFactory.openTaxFile(taxFileDyObj, statusEnum, this.getView(), 0L);
    }


    /**
     * 操作执行前的校验及参数设置
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each case below may cancel args; the batch-size lines at the end run only for audit and
        // submit, and only when a case did not return early.
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        switch (opKey) {
            case "audit":
                // With nothing selected, audit is cancelled before any query runs.
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中操作数据。", "TaxFileList_24", "sit-itc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                List<Long> taxFileIds = new ArrayList<>(selectedRows.size());
                for (int i = 0; i < selectedRows.size(); i++) {
                    taxFileIds.add((Long) selectedRows.get(i).getPrimaryKeyValue());
                }

                DynamicObject[] taxFileObjs = getSelectedTaxFile(taxFileIds);
                if (null != taxFileObjs) {
                    // A confirm box appears only when at least one file qualifies and the option
                    // lacks AUDIT_AFTERCONFIRM. The first pass is cancelled, and a Yes re-invokes
                    // audit with the flag so this branch is passed over.
                    if (isHaveLoseEffectFile(taxFileObjs)) {
                        RefObject<String> afterConfirm = new RefObject<>();
                        if (!formOperate.getOption().tryGetVariableValue(AUDIT_AFTERCONFIRM, afterConfirm)) {
                            args.setCancel(true);
                            ConfirmCallBackListener listener = new ConfirmCallBackListener(CONFIRM_CALLBACK_AUDIT, this);
                            this.getView().showConfirm(ResManager.loadKDString("档案失效日期不晚于今日的，档案状态将更新为已失效，请确认是否继续？",
                                    "TaxFileList_0", "sit-itc-formplugin", new Object[0]), MessageBoxOptions.YesNo, listener);
                            return;
                        }
                    }
                }
                // Elapsed milliseconds of the certificate check are logged; that check may itself
                // cancel the audit.
                long startTime = System.currentTimeMillis();
                validateTaxFileApplyCert(taxFileIds, args);
                LOGGER.info("TaxFileList.validateTaxFileApplyCert use time {}:", System.currentTimeMillis() - startTime);
                break;
            case QUIT_TAX:
                beforeQuitTax(args);
                break;
            case "abandon":
                selectOneAbandonedTaxFile(args);
                break;
            case BTN_DELETE:
                getProgressBar(formOperate);
                break;
            case "personcert":
                // 按档案关联的人员查询hrpi_person，补全人员索引id后更新许可
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要关联的档案数据", "TaxFileList_23", "sit-itc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Maps each selected tax-file id to its row key so failed rows can be reported by
                // position.
                Map<Long, Long> taxmap = new HashMap<>(selectedRows.size());
                for (int i = 0; i < selectedRows.size(); i++) {
                    taxmap.put((Long) selectedRows.get(i).getPrimaryKeyValue(), (long) selectedRows.get(i).getRowKey());
                }
                List<Long> taxfileIds = new ArrayList<>(taxmap.keySet());

                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
                QFilter qFilter = new QFilter("id", "in", taxfileIds);
                // Each tax file's person id is read here; the map keeps the first person id if an
                // id repeats.
                DynamicObject[] taxdata = serviceHelper.query("id,person,person.id,person.personindexid", new QFilter[]{qFilter});
                List<Long> personIds = Arrays.stream(taxdata).map(dy -> (Long) dy.getLong("person.id")).collect(Collectors.toList());
                Map<Long, Long> map = Arrays.stream(taxdata).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("person.id"), (k1, k2) -> k1));

                HRBaseServiceHelper service = new HRBaseServiceHelper("hrpi_person");
                QFilter qFilter1 = new QFilter("id", "in", personIds);
                DynamicObject[] persondata = service.query("id,personindexid", new QFilter[]{qFilter1});
                // Only person ids that exist in hrpi_person come back, so a tax file whose person
                // is not found is reported as a failed row.
                List<Long> exitIds = Arrays.stream(persondata).map(dy -> dy.getLong("id")).collect(Collectors.toList());

                StringBuilder sb = null;
                for (Long taxfileId : taxfileIds) {
                    if (!exitIds.contains(map.get(taxfileId))) {
                        if (sb == null) {
                            sb = new StringBuilder(ResManager.loadKDString("第", "TaxFileList_22", "sit-itc-formplugin", new Object[0]));
                        }
                        // Row keys start at 0, so the message shows rowKey + 1; for example, rows
                        // with keys 0 and 4 missing append "1," and "5,".
                        sb.append(taxmap.get(taxfileId) + 1).append(',');
                    }
                }

                List<Long> pids = new ArrayList<>(persondata.length);
                Arrays.stream(persondata).forEach(dy -> {
                    Long obj = dy.getLong("personindexid");
                    // A null or zero personindexid is replaced with the person's own id before it
                    // is collected, so every found person contributes one non-null id to pids.
                    if (obj == null || obj == 0L) {
                        dy.set("personindexid", dy.getLong("id"));
                    }
                    pids.add(dy.getLong("personindexid"));
                });

                // The filled-in index ids are saved before the certificate update that uses them.
                service.update(persondata);
                Long conytryId = 1000001L;
                DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(conytryId);
                // The certificate is updated for the found persons even when some rows failed; the
                // partial-failure text is shown afterwards instead of a success tip.
                SITCertCommonHelper.updateCert(appInfo.getString("app.id"), "itc_taxfile", pids);

                if (sb != null) {
                    this.getView().showMessage(sb.append(ResManager.loadKDString("行数据关联失败！", "TaxFileList_21", "sit-itc-formplugin", new Object[0])).toString());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("数据关联成功！", "TaxFileList_20", "sit-itc-formplugin", new Object[0]));
                }
                break;
            case "delcertdetail":
                // 删除全部人员许可记录
                HRBaseServiceHelper certHelper = new HRBaseServiceHelper("sitbs_certdetail");
                // The id != 0 filter matches every row with a nonzero id; this runs in the before
                // hook and does not cancel the operation.
                certHelper.deleteByFilter(new QFilter[]{new QFilter("id", "!=", 0)});
                this.getView().showTipNotification(ResManager.loadKDString("删除许可成功！", "TaxFileList_19", "sit-itc-formplugin", new Object[0]));
                break;
            default:
                break;
        }

        // Audit and submit run in batches of 5000, while delete and abandon use PROGRESSBAR_COUNT.
        if ("audit".equals(formOperate.getOperateKey())) {
            formOperate.getOption().setVariableValue("batchop_batchsize", "5000");
        }
        if ("submit".equals(formOperate.getOperateKey())) {
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(5000));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "abandon":
                // Refresh is invoked whether or not the abandon succeeded; only the notification
                // and setCancelRefresh depend on success.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("废弃成功。", "TaxFileList_9", "sit-itc-formplugin", new Object[0]));
                    ((IEntityOperate) formOperate).setCancelRefresh(false);
                }
                this.getView().invokeOperation("refresh");
                break;
            case BTN_DELETE:
                // On success the billlistap control is refreshed directly, and the refresh
                // operation is then invoked in every case.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaxFileList_1", "sit-itc-formplugin", new Object[0]));
                    // 刷新列表
                    BillList billlistap = this.getView().getControl("billlistap");
                    billlistap.refresh();
                }
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_close":
                // The refresh goes two levels up, to the parent's parent view; if either level is
                // empty nothing happens.
                IFormView parentView = this.getView().getParentView();
                if (!ObjectUtils.isEmpty(parentView)) {
                    IFormView taxTaskListView = parentView.getParentView();
                    if (!ObjectUtils.isEmpty(taxTaskListView)) {
                        taxTaskListView.invokeOperation("refresh");
                        // sendFormAction pushes the refresh queued on that other view out to its
                        // client.
                        this.getView().sendFormAction(taxTaskListView);
                    }
                }
                break;
            case "relatesalaryfile":
                // Success is reported only when the result succeeded and carries no error entries
                // at all.
                if (args.getOperationResult().isSuccess() && CollectionUtils.isEmpty(args.getOperationResult().getAllErrorInfo())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("关联成功。", "TaxFileList_15", "sit-itc-formplugin", new Object[0]));
                }
                break;
            case SAVE_AFTER_AUDIT:
                afterSaveShowResult(args);
                break;
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Any result other than Yes, including a closed box, takes the else branch; there an audit
        // confirm does nothing, so the cancelled audit stays cancelled.
        if (evt.getResult() == MessageBoxResult.Yes) {
            switch (callBackId) {
                case CONFIRM_CALLBACK_AUDIT:
                    OperateOption operateOption = OperateOption.create();
                    // The flag lets the re-invoked audit pass the effective-date check in
                    // beforeDoOperation.
                    operateOption.setVariableValue(AUDIT_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("audit", operateOption);
                    break;
                case CONFIRM_CALLBACK_REFER_LATEST:
                    Long currentNewFileId = BaseDataConverter.convert(this.getPageCache().get("currentFileId"), Long.class);
                    Long referOldFileId = BaseDataConverter.convert(this.getPageCache().get("referOldFileId"), Long.class);
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
                    // The cached file is opened for writing with the older file id passed as its
                    // reference; both cache keys are then cleared so a later callback cannot reuse
                    // them.
                    DynamicObject taxFile = serviceHelper.queryOne("id,taxregion", currentNewFileId);
                    this.getPageCache().remove("currentFileId");
                    this.getPageCache().remove("referOldFileId");
                    TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.WRITE, this.getView(), referOldFileId);
                    break;
                default:
                    break;
            }
        } else {
            switch (callBackId) {
                // 参考最新版本，选否时，仅查看最新数据
                case CONFIRM_CALLBACK_REFER_LATEST:
                    Long currentNewFileId = BaseDataConverter.convert(this.getPageCache().get("currentFileId"), Long.class);
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
                    DynamicObject taxFile = serviceHelper.queryOne("id,taxregion", currentNewFileId);
                    // This branch opens the current file in CAN_WRITE mode with 0L as the
                    // reference, and clears the same cache keys.
                    TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.CAN_WRITE, this.getView(), 0L);
                    this.getPageCache().remove("currentFileId");
                    this.getPageCache().remove("referOldFileId");
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (QUIT_TAX_CONFIRM.equals(actionId)) {
            // The follow-up runs only if rows are still selected when the modal closes.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                // Only OK stops tax: a dialog closed without data or with Cancel invokes nothing.
                if (null == returnData || !"ok".equals(returnData.get("clickStatus"))) {
                    return;
                }
                Date bsed = (Date) returnData.get("bsed");
                OperateOption operateOption = OperateOption.create();
                // The date chosen in the modal travels to saveafteraudit as a formatted string in
                // the option, together with a batch size of 5000.
                operateOption.setVariableValue("bsed", HRDateTimeUtils.formatDate(bsed));
                operateOption.setVariableValue("batchop_batchsize", "5000");
                this.getView().invokeOperation(SAVE_AFTER_AUDIT, operateOption);
            }
        }
    }

    /**
     * 对指定档案，校验发证；校验不通过时取消操作
     *
     * @param taxFileIds 指定档案ID
     */
    public void validateTaxFileApplyCert(List<Long> taxFileIds, BeforeDoOperationEventArgs args) {

        Long conytryId = 1000001L;
        // Only the persons returned by getApplyOrReleasePids are checked; a null or empty list
        // skips the certificate check, and the audit goes on.
        List<Long> pids = TaxFileServiceHelper.getApplyOrReleasePids(taxFileIds, conytryId);

        if (pids == null || pids.size() <= 0) {
            // 没有有效数据要发证
            return;
        }

        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(conytryId);
        // The returned map holds a Boolean under "result" and a string map under "msg" with the
        // message, display flag, detail text and info type read below.
        Map<String, Object> verfyMap = SITCertCommonHelper.verifyCertForApply(appInfo.getString("app.id"), "itc_taxfile", pids);
        Boolean result = (Boolean) verfyMap.get("result");
        Map<String, String> resultMap = (HashMap<String, String>) verfyMap.get("msg");

        String certHintMsg = resultMap.get("message");//证件合规提示信息
        String showMessage = resultMap.get("showMessage");
        String certDetailMessage = resultMap.get("certDetailMessage");//超额发证展示详情
        String infoType = resultMap.get("infoType");

        LOGGER.info("SITCertCommonHelper.verifyCertForApply result: {} - {}", certHintMsg, certDetailMessage);
        if (result) {
            // A passing check shows a tip only for EXCEED or WARNING info types when showMessage
            // is "true"; otherwise it stays silent.
            if ((HRCertPromptInfoTypeEnum.EXCEED.getName().equals(infoType) || HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType)) && showMessage.equals("true")) {
                //提示
                this.getView().showTipNotification(certHintMsg);
            }
        } else {
            //警告
            this.getView().showErrorNotification(certHintMsg);
            // A failing check cancels the operation after the error text is shown.
            args.setCancel(true);
        }
    }

    /**
     * 停止算税窗口选择
     */
    private void beforeQuitTax(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // 弹窗确认
        RefObject<String> confirm = new RefObject<>();
        // Without the flag, quittax is cancelled and the modal receives the selected primary keys
        // as a JSON string. Its close is routed to closedCallBack through QUIT_TAX_CONFIRM.
        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            ListSelectedRowCollection selectedData = formOperate.getListSelectedData();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("itc_quittaxconfirm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("操作确认", "TaxFileList_4", "sit-itc-formplugin", new Object[0]));
            parameter.setCustomParam("taxFileIds", SerializationUtils.toJsonString(selectedData.getPrimaryKeyValues()));
            parameter.setCloseCallBack(new CloseCallBack(this, QUIT_TAX_CONFIRM));
            this.getView().showForm(parameter);
            // The flag is written onto this cancelled operation's option; the follow-up in
            // closedCallBack runs saveafteraudit with a new option rather than quittax again.
            formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
        }
    }

    /**
     * 获取所有指定档案有关的数据
     *
     * @param taxFileIds 指定档案id 集合
     * @return 所有档案有关的数据
     */
    private DynamicObject[] getSelectedTaxFile(List<Long> taxFileIds) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "in", taxFileIds);
        // Loads status, bsled and the other listed fields for every given id; isHaveLoseEffectFile
        // reads status and bsled from them.
        return serviceHelper.query("id,status, bsled,depcytype.number,taxperson.phone,number", new QFilter[]{qFilter});
    }

    /**
     * Returns null when no row is selected; otherwise it returns only status, bsled and number for
     * the selected rows.
     */
    private DynamicObject[] getSelectedTaxFileDyobjs() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            return serviceHelper.query("status, bsled, number", new QFilter[]{qFilter});
        }
        return null;
    }

    private boolean isHaveLoseEffectFile(DynamicObject[] taxFileDyObjs) {
        for (DynamicObject taxFileDyobj : taxFileDyObjs) {
            Date brled = taxFileDyobj.getDate("bsled");
            // Returns true at the first file with status "A" whose bsled is before the current
            // instant; files with a null bsled are skipped. For example, a bsled of today at 00:00
            // checked at 10:00 counts, because the time of day is compared too.
            if (HRStringUtils.equals(taxFileDyobj.getString("status"), "A")
                    && null != brled && brled.before(new Date())) {
                return true;
            }
        }
        return false;
    }

    private void selectOneAbandonedTaxFile(BeforeDoOperationEventArgs args) {
        DynamicObject[] abandonDyobjs = getSelectedTaxFileDyobjs();
        // The "E" status is checked only when exactly one row is selected; with two or more rows
        // selected none are checked, and the abandon goes ahead with the batch size set.
        if (null != abandonDyobjs && abandonDyobjs.length == 1
                && HRStringUtils.equals(abandonDyobjs[0].getString("status"), "E")) {
            this.getView().showTipNotification(ResManager.loadKDString("{0}: 数据已为废弃状态！", "TaxFileList_8", "sit-itc-formplugin", abandonDyobjs[0].getString("number")));
            args.setCancel(true);
        } else {
            // 特别处理 废弃操作的进度条
            getProgressBar((FormOperate) args.getSource());
        }
    }

    /**
     * Its only effect is setting batchop_batchsize on the operation's option to PROGRESSBAR_COUNT.
     */
    private void getProgressBar(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        option.setVariableValue("batchop_batchsize", PROGRESSBAR_COUNT);
    }

    /**
     * 组织过滤，当前不追加条件
     *
     * @param originalFilters 原始过滤条件
     */
    private void addOrgFilter(List<QFilter> originalFilters) {
    }

    /*
     * @Description 按业务应用及权限过滤工作组
     */
    private void addEmpGroupFilter(List<QFilter> originalFilters) {
        // Always limits the lookup to work groups returned for the "itc" application number.
        List<Long> empGroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("itc");
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        originalFilters.add(qFilter);

        //非超级管理员时按权限项过滤工作组
        if (!SITPermissionServiceHelper.isSuperUser()) {
            String permItemId = "17/+CT1QBPNP";
            Set<Long> empGrpIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem(permItemId, "itc_taxfile", "47150e89000000ac");
            if (empGrpIds != null) {
                QFilter empGroupFilter = new QFilter("id", "in", empGrpIds);
                originalFilters.add(empGroupFilter);
            }
        }
    }

    /**
     * @Description 查看保存审核操作后结果
     */
    private void afterSaveShowResult(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();

        String msg = ResManager.loadKDString("操作成功。", "TaxFileList_17", "sit-itc-formplugin", new Object[0]);
        //单次操作或操作成功后，不弹窗直接提示，同其他操作一样，
        if (operationResult != null && selectedRows.size() != 1) {
            int totalNum = operationResult.getBillCount();
            int enableNum = operationResult.getSuccessPkIds().size();
            // Failures are the bill count minus the success ids; for example, 10 bills with 7
            // successes give 3 failures, while 10 out of 10 goes to the plain success path.
            int unEnableNum = totalNum - enableNum;
            if (0 == unEnableNum) {
                SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("停止算税", "TaxFileList_18",
                        "sit-itc-formplugin", new Object[0]), msg);
                this.getView().showSuccessNotification(msg);
                return;
            }

            //展示窗口信息
            List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
            List<String> failList = errorInfos.stream().map(IOperateInfo::getMessage).collect(Collectors
                    .toList());
            // The default result message is suppressed so that only the summary form below is
            // shown.
            operationResult.setShowMessage(false);
            FormOperate source = (FormOperate) args.getSource();

            // The format uses placeholders {1} to {3}, so argument 0, the operation name, is not
            // shown. The total comes from the selected row count, so 10 selected, 7 succeeded
            // gives 10, 7 and 3.
            String title = ResManager.loadKDString("停止算税操作完成，共{1}条，成功{2}条，失败{3}条", "TaxFileList_16",
                    "sit-itc-formplugin", new Object[]{source.getOperateName(), selectedRows.size(),
                            enableNum, unEnableNum});
            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(source.getOperateName
                    ().toString(), title, failList);
            //增加日志
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("停止算税", "TaxFileList_18",
                    "sit-itc-formplugin", new Object[0]), title);
            this.getView().showForm(parameter);
            return;
        }
        // For a single row, only a successful result is logged, with the row number joined in
        // front of the message; a failed single row adds no log or notification here.
        if (operationResult != null && operationResult.isSuccess()) {
            List<String> numberList = selectedRows.stream().map(row -> row.getNumber()).collect(Collectors.toList());
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("停止算税", "TaxFileList_18",
                    "sit-itc-formplugin", new Object[0]), Joiner.on(",").join(numberList) + msg);//添加日志
            this.getView().showSuccessNotification(msg);
        }
    }
}
