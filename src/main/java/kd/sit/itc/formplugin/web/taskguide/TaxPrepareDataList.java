/*
 * Shows the tax data records of one tax task as a list and adds one column for each special
 * deduction item of the normal salary category. The view's entity type is a cloned prepare-data
 * type with a text property per item. A custom bill list is built on that type and swapped into
 * the form, and the data provider fills those properties row by row. Toolbar operations are
 * cancelled in beforeDoOperation and continued in confirmCallBack or closedCallBack after the user
 * answers, with the page cache carrying values such as taxUnitId and importUrl between those
 * requests. Export and the prepared-status changes go through helper services and multi-threaded
 * tasks.
 */
package kd.sit.itc.formplugin.web.taskguide;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewFilter;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.imports.TaxTaskGuideImportDBServiceHelper;
import kd.sit.itc.business.taxtaskguide.imports.TaxTaskGuideImportServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.RollbackImportSADTask;
import kd.sit.itc.business.taxtaskguide.task.TaxDataBasicDownLoadTask;
import kd.sit.itc.business.taxtaskguide.task.TaxDataBasicInitTask;
import kd.sit.itc.common.constants.ItcCommConstants;
import kd.sit.itc.common.constants.TaxGuideImportConstants;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * List plugin whose three instance fields are filled lazily on first use and then reused for the
 * rest of the plugin's life, so the extended entity type, the bill list and the list columns all
 * agree on one set of item property names.
 */
public class TaxPrepareDataList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(TaxPrepareDataList.class);

    /**
     * Control keys enabled only when the form was opened with a true hasLock custom parameter;
     * afterBindData disables them when the parameter is missing or false.
     */
    private static final String[] FORBIDDEN_OP_AFTER_MUTEX_LOCK = {"btn_specialadditional", "btn_sadprepared", "btn_more",
            "exportlistbyselectfields", "export_bytemplate", "exportlog", "btn_importsad", "btn_rollbackimportsad",
            "btn_rollbackimportsadbytaxunit", "btn_rollbackprepared", "updatepersonfile"};
    /**
     * Key of the placeholder list control; createBillList replaces it with the custom list, and
     * the rollback and prepared-status handlers read selected rows from it.
     */
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String KEY_FOR_MAIN_ENTITY = "#deductionMain";
    /**
     * Cached clone of the prepare-data entity type extended with the item properties; it stays
     * null until extEntityType first runs.
     */
    private MainEntityType extTypePrepareData;
    /**
     * Custom list built once on the extended type and shared by onGetControl and exportByList.
     */
    private SitEntityTypeBillList billList;
    /**
     * Deduction items of the current task; an empty array is not kept, so deductionItems queries
     * again on the next call.
     */
    private TaxItemEntity[] deductionItems;

    /**
     * Loads the task from the taxTaskId custom parameter so that opening the list fails with a
     * business error when the task no longer loads, before any control or column is built.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter parameter = (FormShowParameter) args.getSource();
        Long taxTaskId = BaseDataConverter.convert(parameter.getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taskResult = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (!taskResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("个税任务已被删除", "TaxPrepareDataList_0", "sit-itc-formplugin", new Object[0]));
        }
    }

    /**
     * Calls GlobalParam.remove() with no key on start, as destory does on close, so the entries
     * read by modifyPrepareStatus are not left over from before this view.
     */
    @Override
    public void initialize() {
        super.initialize();
        GlobalParam.remove();
    }

    /**
     * Swaps in the extended type so the model knows the per-item property keys that the columns
     * and the data provider use.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        args.setNewEntityType(extEntityType());
    }

    /**
     * Only the bill list key gets a custom control; every other key keeps what the base class
     * produced.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * Installs the inner provider that narrows rows to the category's taxpayer type and fills the
     * deduction item values.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new TaxPrepareDataDataProviderImpl());
    }

    /**
     * Appends one column per deduction item after the configured columns; key and list field key
     * both come from keyFromItemNumber, the same name addItemProps gives the property, so values
     * set by the provider show up in these columns.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        for (TaxItemEntity taxItem : deductionItems()) {
            listColumns.add(genColumnFromItem(taxItem));
        }
    }

    /**
     * A Boolean custom parameter is unboxed only after the null check, so a missing hasLock takes
     * the disable branch.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Boolean hasLock = parameter.getCustomParam("hasLock");
        if (hasLock != null && hasLock) {
            this.getView().setEnable(Boolean.TRUE, FORBIDDEN_OP_AFTER_MUTEX_LOCK);
        } else {
            getView().setEnable(Boolean.FALSE, FORBIDDEN_OP_AFTER_MUTEX_LOCK);
        }
    }

    /**
     * Operations that TaxTaskGuideOpEnum.of does not map pass through untouched; each mapped case
     * cancels the standard operation and opens a dialog, and the real work runs later in
     * confirmCallBack or closedCallBack. taxTask() runs before the switch, so a deleted task
     * raises an error even for enum values that fall to default.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The operation key is used as the enum code, the same code later returned as the confirm
        // callback id.
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(opKey);
        if (opEnum == null) {
            return;
        }
        TaxTaskEntity taxTaskEntity = taxTask();
        switch (opEnum) {
            case SAD_PREPARED:
                args.setCancel(true);
                TaxTaskGuideViewHelper.showConfirmBeforePrepared(this.getView(), this, taxTaskEntity);
                return;
            case ROLLBACK_SAD_PREPARED:
                args.setCancel(true);
                TaxTaskGuideViewHelper.showConfirmBeforeRollbackPrepared(this.getView(), this);
                return;
            case IMPORT_SAD:
                args.setCancel(true);
                showImportPage(taxTaskEntity);
                return;
            case ROLLBACK_IMPORT_SAD:
                args.setCancel(true);
                showConfirmRollbackDeductImport(opEnum);
                return;
            case ROLLBACK_IMPORT_SAD_BY_TAX_UNIT:
                args.setCancel(true);
                showConfirmMsgForTaxUnit(opEnum);
                return;
            default:
                break;
        }
    }

    /**
     * The focused row key decides what opens: a negative key such as -123 opens tax file 123
     * directly, while a positive key is an itc_taxdatabasic id whose tax file is looked up first.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Long pkId = (Long) ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        // a negative key carries the tax file id
        if (pkId < 0) {
            // Negating restores the tax file id.
            Long taxFileId = -pkId;
            DynamicObject taxFile = SitDataServiceHelper.commonQueryOne(
                    PropertiesQueryInfo.special("itc_taxfile", new String[]{"id,name,number,taxregion,taxperson,person,taxunit,status,bsed,bsled"}),
                    new QFilter[]{new QFilter("id", "=", taxFileId)});
            TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.READ_ONLY, getView(), 0L);
        } else {
            QFilter idFilter = new QFilter("id", "=", pkId);
            DynamicObject dataBasic = SitDataServiceHelper.commonQueryOne(new PropertiesQueryInfo("itc_taxdatabasic"), new QFilter[]{idFilter});
            DynamicObject taxFile = dataBasic.getDynamicObject("taxfile");
            SITPageCache pageCache = new SITPageCache(getView());
            // Stores the data record id in the page cache under a key built from the tax file id,
            // for example taxDataBasicForOpenTaxFile77 for file 77, before the read-only tax file
            // page opens.
            pageCache.put("taxDataBasicForOpenTaxFile" + taxFile.getLong("id"), dataBasic.getLong("id"));
            TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.READ_ONLY, getView(), 0L);
        }
        // Cancels the default hyperlink handling so only the tax file page opens.
        args.setCancel(true);
    }

    /**
     * Handles follow-up actions by operation key after the standard processing; each key matches
     * at most one branch.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Closing the guide also closes the parent view and refreshes the task list above it;
        // sendFormAction is needed because those actions target views other than the current one.
        if ("donothing_close".equals(operateKey)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.close();
                this.getView().sendFormAction(parentView);
                IFormView taxTaskListView = parentView.getParentView();
                if (!ObjectUtils.isEmpty(taxTaskListView)) {
                    taxTaskListView.invokeOperation("refresh");
                    this.getView().sendFormAction(taxTaskListView);
                }
            }
        }
        // Only the afterprocessclose branch reads this cache.
        PageCache pageCache = new PageCache(this.getView().getPageId());
        if ("afterprocessclose".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
            // Result data left by the earlier request is deserialized from the dataOfPrevRequest
            // cache entry and turned into a summary message.
            TaxTaskGuideCacheData from = SerializationUtils.fromJsonString(pageCache.get("dataOfPrevRequest"), TaxTaskGuideCacheData.class);
            showResultMsgAfterOp(from);
        } else if ("exportbylist".equals(operateKey)) {
            exportByList();
        } else if ("showexportresult".equals(operateKey)) {
            showExportResult();
        } else if ("updatepersonfile".equals(operateKey)) {
            // Uses the task held by the parent view rather than reloading it by id.
            InitTaxDataBasicHelper.confirmVersion(getTaxTask(), this.getView(), true);
        }
    }

    /**
     * Reads the task through the parent guide view's helper, unlike taxTask(), which reloads it by
     * the taxTaskId custom parameter.
     */
    private TaxTaskEntity getTaxTask() {
        return TaxTaskGuideViewHelper.getTaxTask(this.getView().getParentView()).getData();
    }

    /**
     * Two independent checks run in turn: a Yes on the TaxItemConfirm callback opens the import
     * page, then the enum mapped from the callback id decides the prepared-status or rollback
     * flow.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult confirmResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(actionId);
        if (MessageBoxResult.Yes == confirmResult && "TaxItemConfirm".equals(actionId)) {
            TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView().getParentView(), taxTask());
            IPageCache pageCache = getView().getPageCache();
            // importUrl and importTaxUnit are read from this view's page cache; the unit id is
            // converted to Long before being passed on.
            String url = pageCache.get("importUrl");
            Object taxUnitId = pageCache.get("importTaxUnit");
            TaxTaskGuideImportServiceHelper.openImportingPage(url,
                    this.getView(), taxTask(), this.getClass().getName(), "taxSADtImportingCallback",
                    "itc_taxdeduct", stepCaseInfo,
                    TaxTaskGuideOpEnum.of("importsad").loadKDString(), BaseDataConverter.convert(taxUnitId, Long.class));
        }
        if (opEnum == null) {
            return;
        }
        switch (opEnum) {
            // Prepared and rollback-prepared both act only on Yes and share modifyPrepareStatus.
            case SAD_PREPARED:
                if (MessageBoxResult.Yes == confirmResult) {
                    modifyPrepareStatus(TaxTaskGuideOpEnum.SAD_PREPARED);
                }
                return;
            case ROLLBACK_SAD_PREPARED:
                if (MessageBoxResult.Yes == confirmResult) {
                    modifyPrepareStatus(TaxTaskGuideOpEnum.ROLLBACK_SAD_PREPARED);
                }
                return;
            case ROLLBACK_IMPORT_SAD:
            case ROLLBACK_IMPORT_SAD_BY_TAX_UNIT:
                // Any answer other than Yes ends the rollback with no change.
                if (MessageBoxResult.Yes != confirmResult) {
                    return;
                }
                // Rollback by row works on the selected rows, and with nothing selected the
                // confirmation ends without any action; rollback by tax unit works on the people
                // with imported deductions in the unit cached under taxUnitId.
                BillList billList = getView().getControl(KEY_BILL_LIST_AP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD == opEnum && CollectionUtils.isEmpty(selectedRows)) {
                    return;
                }
                // Rollback by row uses the selected primary keys; rollback by unit asks the
                // database for every data record id of the task in the unit stored under taxUnitId
                // by showConfirmMsgForTaxUnit or closedCallBack.
                List<Object> ids = TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD == opEnum ? Arrays.asList(selectedRows.getPrimaryKeyValues())
                        : TaxTaskGuideImportDBServiceHelper.getTaxDataBasicIdsByTaxUnit(taxTask().getId(), Long.valueOf(getPageCache().get("taxUnitId")));
                // Validation runs over the whole id list before any work starts; on failure the
                // message is logged and shown, and nothing is rolled back.
                BatchResult<Long> result = TaxTaskGuideImportServiceHelper.validateRollbackImportSADTask(taxTask(), opEnum, ids);
                if (!result.isSuccess()) {
                    SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), result.getMessage());
                    this.showErrorMsg(result, opEnum);
                    return;
                }
                TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView().getParentView(), taxTask());
                RollbackImportSADTask task = new RollbackImportSADTask(this.getView(), taxTask(), stepCaseInfo, opEnum);
                // The ids are handed to the task with 500 as its size argument before execution.
                task.addData(500, ids);
                // Runs the rollback task on the prepare and handle-data thread pools of the tax
                // task; a failed batch result is logged and shown as an error notification.
                BatchResult<Pair<DynamicObject, DynamicObject>> rollbackResult = MultiThreadTaskExecutor.execute(task, true,
                        SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                if (!rollbackResult.isSuccess()) {
                    SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), rollbackResult.getMessage());
                    this.getView().showErrorNotification(rollbackResult.getMessage());
                    return;
                }
                // On success only a log line is written, with a message built from the operation's
                // display name.
                SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(),
                        MessageFormat.format(ResManager.loadKDString("{0}成功", "TaxPrepareDataList_7", "sit-itc-formplugin", new Object[0]), opEnum.loadKDString()));
                return;
            default:
                break;
        }
    }

    /**
     * Routes closed sub-forms by action id; stepCaseInfo is computed first for every close, which
     * calls taxTask() and so fails if the task was deleted.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView().getParentView(), taxTask());
        if ("taxTemplateCallback".equals(actionId)) {
            // The template selector returns a map of ids to strings; a null map means nothing was
            // chosen and the list is just refreshed.
            Map<Long, String> returnData = (Map<Long, String>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                String opName = TaxTaskGuideOpEnum.of("importsad").loadKDString();
                TaxTaskGuideImportServiceHelper.openImportingPage(returnData,
                        this.getView(), taxTask(), this.getClass().getName(), "taxSADtImportingCallback",
                        "itc_taxdeduct", stepCaseInfo, opName, this);
            } else {
                LOG.info("return data is empty");
                getView().invokeOperation("refresh");
            }
        }
        // Closing the importing page refreshes the list to show imported values.
        if ("taxSADtImportingCallback".equals(actionId)) {
            getView().invokeOperation("refresh");
        }
        if ("afterprocessclose".equals(actionId)) {
            afterUpdateDone();
        }
        // The tax unit selector returns the chosen unit id, which is stored as a string in the
        // page cache before the rollback confirmation is shown; a null return leaves everything
        // unchanged.
        if (TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD_BY_TAX_UNIT.getCode().equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            getPageCache().put("taxUnitId", String.valueOf(closedCallBackEvent.getReturnData()));
            showConfirmRollbackDeductImport(TaxTaskGuideOpEnum.ROLLBACK_IMPORT_SAD_BY_TAX_UNIT);
        }
    }

    /**
     * Refreshes the list and reports the success count that was cached under totalNum.
     */
    private void afterUpdateDone() {
        this.getView().invokeOperation("refresh");
        String totalNum = this.getView().getPageCache().get("totalNum");
        this.getView().showSuccessNotification(ResManager.loadKDString("更新个税人员操作完成，成功{0}条。", "TaxFileDeclarePlugin_9", "sit-itc-formplugin", totalNum));
    }

    /**
     * Clears GlobalParam when the view is torn down, matching initialize.
     */
    @Override
    public void destory() {
        super.destory();
        GlobalParam.remove();
    }

    /**
     * Reloads the task on every call from the taxTaskId custom parameter and throws a business
     * error when loading fails, so every caller stops at that point instead of working on a
     * missing task.
     */
    private TaxTaskEntity taxTask() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taxTaskId = BaseDataConverter.convert(parameter.getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taskResult = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (!taskResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("个税任务已被删除", "TaxPrepareDataList_0", "sit-itc-formplugin", new Object[0]));
        }
        return taskResult.getData();
    }

    /**
     * Builds the extended type once: it clones the cached metadata so that adding properties
     * leaves the shared cached type untouched, then rebuilds the property indexes so the new item
     * properties can be found by name.
     */
    private MainEntityType extEntityType() {
        if (extTypePrepareData != null) {
            return extTypePrepareData;
        }
        try {
            extTypePrepareData = (MainEntityType) EntityMetadataCache.getDataEntityType("itc_taxpreparedata").clone();
            addItemProps(extTypePrepareData);
            extTypePrepareData.createPropIndexs();
        } catch (CloneNotSupportedException e) {
            LOG.error("Error occurs", e);
            // A failed clone is logged and rethrown as a business error that ends page creation.
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("页面实体扩展失败", "TaxPrepareDataList_1",
                    "sit-itc-formplugin", new Object[0])));
        }
        return extTypePrepareData;
    }

    /**
     * Creates the list once; it keeps the itc_taxpreparedata entity id and the view's bill form id
     * while using the extended type, then puts it in place of the placeholder in the root control
     * tree.
     */
    private BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }
        billList = new SitEntityTypeBillList(extEntityType());
        billList.setKey(key);
        billList.setEntityId("itc_taxpreparedata");
        ListView listView = (ListView) getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);

        Container rootControl = (Container) getView().getRootControl();
        replaceBillList(rootControl.getItems(), billList);
        return billList;
    }

    /**
     * Walks the control tree depth first and replaces the first control with the same key at each
     * level; a replacement inside a nested container ends only that inner loop, and the outer
     * levels keep scanning.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * Adds one text property per deduction item, named by keyFromItemNumber from the item number;
     * the same names are used as column keys and as keys of the provider's deduction maps.
     */
    private void addItemProps(DynamicObjectType mainType) {
        TaxItemEntity[] taxItems = deductionItems();
        for (TaxItemEntity taxItem : taxItems) {
            TextProp property = new TextProp();
            String number = TaxDataBasicInitTask.keyFromItemNumber(taxItem.getNumber());
            property.setName(number);
            mainType.addProperty(property);
        }
    }

    /**
     * Caption comes from the item's localized name map; key and list field key are both the
     * derived property name.
     */
    private IListColumn genColumnFromItem(TaxItemEntity taxItem) {
        ListColumn column = new ListColumn();
        column.setCaption(LocaleString.fromMap(taxItem.getName()));
        String number = TaxDataBasicInitTask.keyFromItemNumber(taxItem.getNumber());
        column.setKey(number);
        column.setListFieldKey(number);
        return column;
    }


    /**
     * Keeps only the task's items whose item type equals the fixed type id and that belong to the
     * category from taxCategory().
     */
    private TaxItemEntity[] deductionItems() {
        if (!ArrayUtils.isEmpty(deductionItems)) {
            return deductionItems;
        }
        long categoryId = taxCategory();
        deductionItems = taxTask().getTaxItems(taxItem -> {
            return taxItem.getTaxItemType() == 1300725425890280448L
                    && taxItem.isCategory(categoryId);
        });
        return deductionItems;
    }

    /**
     * The category is always the normal salary income id, so the columns, filters and queries all
     * refer to that one category.
     */
    private long taxCategory() {
        return ItcCommConstants.NORMAL_SALARY_INCOME_ID;
    }

    /**
     * Checks first that an import SAD task can be found for the task; otherwise it reports the
     * result message and stops. The confirm uses the operation code as callback id so
     * confirmCallBack can map the answer back to the same enum.
     */
    private void showConfirmRollbackDeductImport(TaxTaskGuideOpEnum opEnum) {
        BatchResult<Long> result = TaxTaskGuideImportServiceHelper.getOneImportSADTask(taxTask());
        if (!result.isSuccess()) {
            this.showErrorMsg(result, opEnum);
            return;
        }
        String message = opEnum.confirmMsgI18n();
        this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(opEnum.getCode(), this));
    }

    /**
     * Does nothing without a selection; total is the number of selected rows and is later used to
     * work out the success count.
     */
    private void modifyPrepareStatus(TaxTaskGuideOpEnum opEnum) {
        BillList billList = getView().getControl(KEY_BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        int total = selectedRows.size();
        // After the status change, rows that failed checks are read from GlobalParam for rollback
        // only, and both entries are removed so they do not show up again on the next call.
        TaxTaskGuideServiceHelper.markPreparedStatus(taxTask(), selectedRows.getPrimaryKeyValues(), opEnum);
        String msg = ResManager.loadKDString("操作成功。", "TaxPrepareDataList_4", "sit-itc-formplugin", new Object[0]);
        SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), msg);
        if (TaxTaskGuideOpEnum.SAD_PREPARED == opEnum) {
            getView().showSuccessNotification(msg);
        } else {
            List<DynamicObject> unPassSrcRefTaxDataBasicDys = (List<DynamicObject>) GlobalParam.get("unPassSrcRefTaxDataBasicDys");
            List<DynamicObject> unPassPreStatusTaxDataBasicDys = (List<DynamicObject>) GlobalParam.get("unPassPreStatusTaxDataBasicDys");
            GlobalParam.remove("unPassSrcRefTaxDataBasicDys");
            GlobalParam.remove("unPassPreStatusTaxDataBasicDys");
            // The tips appear only when at least one list has entries.
            if (!CollectionUtils.isEmpty(unPassSrcRefTaxDataBasicDys) || !CollectionUtils.isEmpty(unPassPreStatusTaxDataBasicDys)) {
                showPrepareStatusTips(unPassSrcRefTaxDataBasicDys, unPassPreStatusTaxDataBasicDys, opEnum, total);
            }
        }

        // Removes the GlobalParam entry keyed by taxTaskEntity plus the task id, then writes a
        // task record for the step and refreshes the list.
        GlobalParam.remove("taxTaskEntity" + taxTask().getId());
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView(), taxTask());
        TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTask(), stepCaseInfo, opEnum, null);
        getView().invokeOperation("refresh");
    }

    /**
     * failNum is the sum of both list sizes, treating null as zero, and successNum is total minus
     * failNum; for example 5 selected rows with 1 source-reference failure and 1 status failure
     * give 3 successes and 2 failures.
     */
    private void showPrepareStatusTips(List<DynamicObject> unPassSrcRefTaxDataBasicDys, List<DynamicObject> unPassPreStatusTaxDataBasicDys,
                                       TaxTaskGuideOpEnum opEnum, int total) {
        int failNum = (unPassSrcRefTaxDataBasicDys == null ? 0 : unPassSrcRefTaxDataBasicDys.size())
                + (unPassPreStatusTaxDataBasicDys == null ? 0 : unPassPreStatusTaxDataBasicDys.size());
        int successNum = total - failNum;
        String totalMsg = ResManager.loadKDString("成功{0}条，失败{1}条，存在下列数据未通过校验：", "TaxPrepareDataList_10",
                "sit-itc-formplugin", new Object[]{successNum, failNum});
        List<String> allMsg = Lists.newArrayListWithExpectedSize(failNum);
        if (!CollectionUtils.isEmpty(unPassSrcRefTaxDataBasicDys)) {
            for (DynamicObject unpassTaxDataBasicDy : unPassSrcRefTaxDataBasicDys) {
                String message = ResManager.loadKDString("{0}{1}：已导入算薪数据，无法撤销数据准备。", "TaxPrepareDataList_11",
                        "sit-itc-formplugin", new Object[]{unpassTaxDataBasicDy.getString("taxfile.number"),
                                unpassTaxDataBasicDy.getString("taxperson.name")});
                allMsg.add(message);
            }
        }
        if (!CollectionUtils.isEmpty(unPassPreStatusTaxDataBasicDys)) {
            for (DynamicObject unPassPreStatusTaxDataBasicDy : unPassPreStatusTaxDataBasicDys) {
                String message = ResManager.loadKDString("{0}{1}：数据准备状态为未完成，无法撤销数据准备。", "TaxPrepareDataList_12",
                        "sit-itc-formplugin", new Object[]{unPassPreStatusTaxDataBasicDy.getString("taxfile.number"),
                                unPassPreStatusTaxDataBasicDy.getString("taxperson.name")});
                allMsg.add(message);
            }
        }
        // With more than one selected row the summary and every message go to a result form; with
        // a single row the first message is shown as an error notification, and since this method
        // is called only when a list has entries, that message exists.
        if (total > 1) {
            FormShowParameter parameters = SITShowFormServiceHelper.getOperationResultParameter(opEnum.loadKDString(), totalMsg, allMsg);
            getView().showForm(parameters);
        } else {
            this.getView().showErrorNotification(allMsg.get(0));
        }
    }

    /**
     * Returns null when no tax unit ids come back; otherwise maps each unit id to the local name
     * taken from the task's own unit map.
     */
    private Map<Long, String> getTaxUnit(TaxTaskEntity taxTask) {
        List<Long> ids = TaxTaskGuideImportDBServiceHelper.getTaxUnitIdByBizStatus(taxTask.getId());
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        Map<Long, String> map = new HashMap<>(ids.size());
        Map<Long, TaxUnitEntity> taxUnitMap = taxTask.getTaxUnitMap();
        for (Long id : ids) {
            TaxUnitEntity taxUnit = taxUnitMap.get(id);
            map.put(id, taxUnit.localName());
        }
        return map;
    }

    /**
     * Exports the selected rows in selection order, or, with no selection, every row the list
     * query would show, rebuilt from the filters and order that the data provider cached.
     */
    private void exportByList() {
        BillList billListAp = createBillList(KEY_BILL_LIST_AP);
        TaxTaskEntity taxTaskEntity = taxTask();
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        TaxDataBasicDownLoadTask task = new TaxDataBasicDownLoadTask(taxTaskEntity, billListAp, "1");
        task.setDeductionItems(deductionItems());
        List<Object> keys = null;
        if (!CollectionUtils.isEmpty(selectedRows)) {
            keys = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                keys.add(selectedRow.getPrimaryKeyValue());
            }
        } else {
            List<QFilter> qFilters = TaxTaskGuideViewHelper.fetchListDataProviderQFilters(this.getView().getPageCache());
            // Adds the same taxpayer-type filter as the provider, or an id = 0 filter when the
            // task lacks the category, so the export matches the on-screen rows.
            TaxCategoryEntity taxCategory = taxTaskEntity.getTaxCategory(taxCategory());
            if (taxCategory != null) {
                long taxpayerTypeId = taxCategory.getTaxpayerTypeId();
                qFilters.add(new QFilter("employment.taxpayertype.id", "=", taxpayerTypeId));
            } else {
                qFilters.add(new QFilter("id", "=", 0L));
            }
            String orderBy = TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(this.getView().getPageCache());
            // Orders so that records with equal sort values keep a fixed order: an empty or plain
            // id order becomes taxfile.taxunit.id asc, id desc, and any other order such as
            // taxfile.number asc gets id desc appended unless it already contains ,id or , id.
            if (StringUtils.isEmpty(orderBy) || "id".equals(orderBy)) {
                orderBy = "taxfile.taxunit.id asc, id desc";
            } else if (!(orderBy.contains(",id") || orderBy.contains(", id"))) {
                orderBy = orderBy + ", id desc";
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
            DynamicObject[] idRows = serviceHelper.query("id", qFilters.toArray(new QFilter[]{}), orderBy);
            if (!ArrayUtils.isEmpty(idRows)) {
                keys = Stream.of(idRows).map(row -> row.getLong("id")).collect(Collectors.toList());
            }
        }
        // Both an empty selection result and an empty query result end with a no-data tip.
        if (CollectionUtils.isEmpty(keys)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "TaxTaskGuidePlugin_2", "sit-itc-formplugin", new Object[0]));
            return;
        }
        String dataKey = ResManager.loadKDString("列表数据", "TaxTaskGuidePlugin_9", "sit-itc-formplugin", new Object[0]);
        // The localized label names the data set, and the keys are handed to the task with sizes
        // 500 and 1 under the BY_ACTION case; only failure produces a message here.
        task.setHandleCase(MultiThreadCase.BY_ACTION);
        task.addData(dataKey, 500, keys, 1);
        BatchResult<Map<String, Object>> exportResult = MultiThreadTaskExecutor.execute(task, true,
                SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        if (!exportResult.isSuccess()) {
            showErrorMsg(exportResult, TaxTaskGuideOpEnum.EXPORT_BY_LIST);
        }
    }

    /**
     * Opens the export log list in a new main tab, limited to the current user's entries for the
     * business object key itc_taxpreparedata plus the task id, for example itc_taxpreparedata42
     * for task 42.
     */
    private void showExportResult() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bos_exportlog");
        param.setFormId("bos_list");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getListFilterParameter().getQFilters().add(new QFilter("bizobject", "=", "itc_taxpreparedata" + taxTask().getId()));
        param.getListFilterParameter().getQFilters().add(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
        getView().showForm(param);
    }

    /**
     * With no unit it shows a tip, with several it opens the unit selector, and with exactly one
     * it stores that unit id and goes straight to the confirmation.
     */
    private void showConfirmMsgForTaxUnit(TaxTaskGuideOpEnum opEnum) {
        Map<Long, String> taxUnitMap = getTaxUnit(taxTask());
        if (null == taxUnitMap || taxUnitMap.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据", "TaxTaskGuideStep2Plugin_5", "sit-itc-formplugin", new Object[0]));
            return;
        } else if (taxUnitMap.size() > 1) {
            String msg = ResManager.loadKDString("请选择要清除专项附加扣除数据的纳税单位", "TaxPrepareDataList_3",
                    "sit-itc-formplugin", new Object[0]);
            showFormOfTaxUnitSelect(taxUnitMap, opEnum, msg);
        } else {
            Long[] ids = taxUnitMap.keySet().toArray(new Long[0]);
            getPageCache().put("taxUnitId", String.valueOf(ids[0]));
            showConfirmRollbackDeductImport(opEnum);
        }
    }

    /**
     * Passes the unit map as JSON and the description to a modal selector; the close callback id
     * is the operation code, which closedCallBack matches against ROLLBACK_IMPORT_SAD_BY_TAX_UNIT.
     */
    protected void showFormOfTaxUnitSelect(Map<Long, String> taxUnitMap, TaxTaskGuideOpEnum opEnum, String description) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itc_selecttaxunit");
        parameter.setCustomParam("description", description);
        String json = SerializationUtils.toJsonString(taxUnitMap);
        parameter.setCustomParam("taxUnitMap", json);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack cb = new CloseCallBack(this.getClass().getName(), opEnum.getCode());
        parameter.setCloseCallBack(cb);
        getView().showForm(parameter);
    }

    /**
     * A fatal result shows its fatal message; otherwise ids are counted by status, where codes at
     * or above the error code are failures, for example 3 ids under a success code and 1 under an
     * error code give total 4, success 3, fail 1.
     */
    public void showResultMsgAfterOp(TaxTaskGuideCacheData taskGuideCacheData) {
        String opName = taskGuideCacheData.getOpName();
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(opName);
        if (!taskGuideCacheData.isToContinue()) {
            showErrorMsg(taskGuideCacheData.getFatalMsg(), opEnum);
            return;
        }
        int successSize = 0, failSize = 0;
        Map<Integer, List<Long>> statusIdMap = taskGuideCacheData.getStatusIdMap();
        for (Map.Entry<Integer, List<Long>> entry : statusIdMap.entrySet()) {
            if (entry.getKey() >= ResultStatusEnum.ERROR.getCode()) {
                failSize += entry.getValue().size();
            } else {
                successSize += entry.getValue().size();
            }
        }
        int totalSize = successSize + failSize;
        Map<Long, String> idMsgMap = taskGuideCacheData.getIdMsgMap();
        // With no per-id messages only a success notification with the total is shown.
        if (CollectionUtils.isEmpty(idMsgMap)) {
            getView().showSuccessNotification(ResManager.loadKDString("{0}操作完成，成功{1}条。", "TaxTaskGuideStep1Plugin_3",
                    "sit-itc-formplugin", opEnum.loadKDString(), totalSize));
            return;
        }
        String title;
        // Declare reports only the failing count in the title; other operations report total,
        // success and failure counts.
        if (TaxTaskGuideOpEnum.DECLARE == opEnum) {
            title = ResManager.loadKDString("{0}失败，{1}条记录不符合条件：", "TaxTaskGuideStep1Plugin_10", "sit-itc-formplugin", opEnum.loadKDString(), failSize);
        } else {
            title = ResManager.loadKDString("{0}操作完成，共{1}条，成功{2}条，失败{3}条", "TaxTaskGuideStep1Plugin_6", "sit-itc-formplugin", opEnum.loadKDString(), totalSize, successSize, failSize);
        }
        FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(opEnum.loadKDString(), title, new ArrayList<>(idMsgMap.values()));
        parameter.setCloseCallBack(new CloseCallBack(this, "AfterOp" + opEnum.getCode()));
        getView().showForm(parameter);
    }

    /**
     * Overridable hook that shows the message as a tip notification.
     */
    protected void showErrorMsg(String message, TaxTaskGuideOpEnum opEnum) {
        this.getView().showTipNotification(message);
    }

    /**
     * Logs the batch message under the operation name before showing it as a tip.
     */
    protected void showErrorMsg(BatchResult<?> result, TaxTaskGuideOpEnum opEnum) {
        SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }

    /**
     * Import is refused when the task has no normal salary income category; otherwise the selector
     * opens with taxTemplateCallback as the callback id, which closedCallBack then handles.
     */
    private void showImportPage(TaxTaskEntity taxTaskEntity) {

        TaxCategoryEntity taxCategory = taxTaskEntity.getTaxCategory(TaxGuideImportConstants.NORMAL_SALARY_INCOME_ID);
        if (null == taxCategory) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务没有选择个税种类“正常工资薪金”，不需要导入专扣数据。",
                    "TaxPrepareDataList_9", "sit-itc-formplugin", new Object[0]));
            return;
        }
        TaxTaskGuideImportServiceHelper.showSelectForm(this.getView(), 0L, "4",
                this.getClass().getName(), "taxTemplateCallback", taxTaskEntity);
    }

    /**
     * Restricts F7 lookups in the filter panel: tax file number lookups get
     * TaxTaskGuideViewFilter's org filter, org name lookups go through addOrgFilter, and other
     * fields are left as they are.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "org.name":
                List<QFilter> orgFilters = args.getQfilters();
                addOrgFilter(orgFilters);
                break;
            case "taxfile.number":
                List<QFilter> numberFilters = args.getQfilters();
                TaxTaskGuideViewFilter.addOrgFilterForTaxFile(numberFilters);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the task's scheme filter after the base search handling.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taxTaskId = BaseDataConverter.convert(parameter.getCustomParam("taxTaskId"), Long.class);
        TaxTaskGuideViewFilter.setSchemeFilter(args, taxTaskId);
    }

    /**
     * Adds the task's person and tax file filters to every list query after the base filters.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taxTaskId = BaseDataConverter.convert(parameter.getCustomParam("taxTaskId"), Long.class);
        TaxTaskGuideViewFilter.setPersonFilter(qFilters, taxTaskId);
        TaxTaskGuideViewFilter.setTaxFileFilter(qFilters, "itc_taxdatabasic", taxTaskId);
    }

    /**
     * Applies addOrgFilter to the org name column filter only.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if ("org.name".equals(fieldName)) {
            List<QFilter> orgFilter = args.getQFilters();
            addOrgFilter(orgFilter);
        }
    }

    private void addOrgFilter(List<QFilter> originalFilters) {
    }


    /**
     * Inner, non-static provider so it can reach the outer plugin's task, category, view and
     * addItemProps.
     */
    public class TaxPrepareDataDataProviderImpl extends ListDataProvider {

        /**
         * Adds the taxpayer type of the task's category to the base filters, or id = 0 when the
         * task lacks the category.
         */
        @Override
        public List<QFilter> getQFilters() {
            List<QFilter> qFilters = super.getQFilters();
            TaxCategoryEntity taxCategory = taxTask().getTaxCategory(taxCategory());
            if (taxCategory != null) {
                long taxpayerTypeId = taxCategory.getTaxpayerTypeId();
                qFilters.add(new QFilter("employment.taxpayertype.id", "=", taxpayerTypeId));
            } else {
                qFilters.add(new QFilter("id", "=", 0L));
            }
            return qFilters;
        }

        /**
         * Caches the filters and order for exportByList before querying, then adds the item
         * properties to the returned row type.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            TaxTaskGuideViewHelper.cacheFilterAndOrderBy(this, TaxPrepareDataList.this.getView().getPageCache());
            DynamicObjectCollection taxDataBasics = super.getData(start, limit);
            addItemProps(taxDataBasics.getDynamicObjectType());
            DataEntityPropertyCollection properties = taxDataBasics.getDynamicObjectType().getProperties();
            // An empty page or a type without a taxfile property comes back without deduction
            // values.
            if (CollectionUtils.isEmpty(taxDataBasics)) {
                return taxDataBasics;
            }
            if (!properties.containsKey("taxfile")) {
                return taxDataBasics;
            }
            List<Long> dataBasicIds = taxDataBasics.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            QFilter dataBasicFilter = new QFilter("taxdatabasic.id", "in", dataBasicIds);
            List<QFilter> filters = Lists.newArrayList(dataBasicFilter);
            // Deduction data for the page's record ids comes back keyed by tax file boid, and each
            // value maps property names to entries.
            Map<Long, Map<String, Object>> deductionsByTaxFile = TaxDataBasicInitTask.queryDeductionData(
                    TaxPrepareDataList.this.taxTask(), TaxPrepareDataList.this.taxCategory(), filters);


            for (DynamicObject taxDataBasic : taxDataBasics) {
                Map<String, Object> deductionMap = deductionsByTaxFile.get(taxDataBasic.getLong("taxfile.boid"));
                // refstatus is taken out of the map before the item loop so it is never treated as
                // an item value; it is copied only when the row type has that property.
                if (deductionMap != null && properties.containsKey("refstatus")) {
                    taxDataBasic.set("refstatus", deductionMap.remove("refstatus"));
                }
                if (deductionMap == null) {
                    continue;
                }
                // Only DynamicObject values are items; each one's itemvalue goes into the row
                // property of the same name, so a map holding refstatus and one item key sets
                // refstatus and that item's column.
                for (Map.Entry<String, Object> entry : deductionMap.entrySet()) {
                    if (!(entry.getValue() instanceof DynamicObject)) {
                        continue;
                    }
                    taxDataBasic.set(entry.getKey(), ((DynamicObject) entry.getValue()).get("itemvalue"));
                }
            }
            return taxDataBasics;
        }
    }
}
