/*
 * Backs a side panel on a tax file form that lists the salary files linked to that tax file and
 * lets the user link, replace or unlink them. Toolbar operations open a single-select salary file
 * F7 or a delete confirmation. The F7 close callback and the confirm callback then call the remote
 * hsas service to save or delete the link, and refresh the panel on success. The embedded list's
 * page id and a pending salary file id are kept in the page cache between these callbacks. The tax
 * file is read again from its custom "taxfileid" parameter whenever it is needed.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * The page cache key "pageids" must point at the embedded salary file list before any selection
 * can be read. "salaryfile" holds a chosen F7 key while a confirmation is open.
 */
public class TaxFileSideNewPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaxFileSideNewPlugin.class);
    /**
     * These three keys serve as toolbar item keys that get disabled, and also as the
     * close-callback and confirm-callback ids that route results back.
     */
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_MODIFYAFTERAUDIT = "tblmodifyafteraudit";
    private static final String TBL_DELETE = "tbldelete";
    /**
     * Operation keys handled in beforeDoOperation; none of them cancels the operation.
     */
    private static final String DONOTHING_DELETE = "donothing_delete";
    private static final String DONOTHING_NEW = "donothing_new";
    private static final String DONOTHING_MODIFY = "donothing_modify";
    /**
     * Container keys: the salary file list and the empty placeholder are shown in these and
     * toggled so only one is visible.
     */
    private static final String FLEX_LIST = "flexlist";
    private static final String FLEX_EMPTY = "flexempty";
    private static final String HSAS_SALARYFILEF7 = "hsas_salaryfilef7";
    private static final String HSAS_SALARYFILEEXTENDNEW = "hsas_salaryfileextendnew";
    private static final String HSAS_SALARYFILE = "hsas_salaryfile";
    private static final String HSAS_SALARYTAXFILEREL = "hsas_salarytaxfilerel";

    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Forcing the flag to true means the first render includes stopped-payroll salary files;
        // the read-back then drives showFormView.
        this.getModel().setValue("isshowstoppayroll", true);
        //将页面控件的数据进行更新
        Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
        if (null != isShowStopPayroll) {
            this.showFormView(isShowStopPayroll);
        }

    }

    public void propertyChanged(PropertyChangedArgs  args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            //停薪人员标识
            case "isshowstoppayroll":
                // The first change-set entry carries the checkbox's new value, which is used to
                // rebuild the list with or without stopped-payroll files.
                boolean isShowStopPayroll = (boolean) args.getChangeSet()[0].getNewValue();
                this.showFormView(isShowStopPayroll);
                break;
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            case DONOTHING_NEW:
                this.showSalaryFileF7Page(TBL_NEW);
                break;
            case DONOTHING_MODIFY:
                this.showSalaryFileF7Page(TBL_MODIFYAFTERAUDIT);
                break;
            case DONOTHING_DELETE:
                this.operationDelete();
                break;
            default:
                //O:无操作
        }


    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch(actionId) {
            case TBL_NEW:
            case TBL_MODIFYAFTERAUDIT:
                // A null return means the F7 closed without a selection, so nothing is linked.
                ListSelectedRowCollection returnDataCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if (returnDataCollection == null) {
                    return;
                }

                DynamicObject taxFileData = this.getTaxFileData();
                String personId = taxFileData.getString("person.id");
                String taxFileId = taxFileData.getString("id");
                // For replace, the currently selected file is left out of this check. Replacing
                // the only linked file therefore links directly, without asking.
                DynamicObject[] salaryFileObjects = this.querySalaryListData(taxFileId, personId, actionId);
                // The F7 is single-select, so only the first primary key is used.
                String salaryFileId = String.valueOf(returnDataCollection.getPrimaryKeyValues()[0]);
                if (!ObjectUtils.isEmpty(salaryFileObjects)) {
                    HRPageCache pageCache = new HRPageCache(this.getView());
                    // The chosen id is parked in the cache because the confirm callback only
                    // carries the callback id, not the selection.
                    pageCache.put("salaryfile", salaryFileId);
                    String message = ResManager.loadKDString("同一时间点下关联的薪资档案已经存在，是否要增加新的薪资档案？", "TaxFileSideNewPlugin_9", "sit-itc-formplugin", new Object[0]);
                    // The action id is reused as the confirm callback id, so confirmCallBack still
                    // knows whether this is a new link or a replacement.
                    this.validateTip(message, actionId);
                    return;
                }
                this.doAddSalaryTaxFileRel(personId, taxFileId, salaryFileId, actionId);
                break;
            default:
                //O:无操作
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The tax file is loaded before the switch, so every callback id triggers this query,
        // including unknown ones.
        DynamicObject taxFileData = this.getTaxFileData();
        String personId = taxFileData.getString("person.id");
        String taxFileId = taxFileData.getString("id");
        switch(callBackId) {
            case TBL_NEW:
            case TBL_MODIFYAFTERAUDIT:
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    HRPageCache pageCache = new HRPageCache(this.getView());
                    String salaryFileId = pageCache.get("salaryfile", String.class);
                    // The pending id is removed only when the save succeeds; on failure it stays
                    // until the next F7 choice overwrites it.
                    if (this.doAddSalaryTaxFileRel(personId, taxFileId, salaryFileId, callBackId)) {
                        pageCache.remove("salaryfile");
                    }
                }
                break;
            case TBL_DELETE:
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    // The row to unlink is re-read from the embedded list at confirm time, not
                    // captured when the delete was requested.
                    List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
                    if (null != salaryFileListSelectData && salaryFileListSelectData.size() > 0 && null != salaryFileListSelectData.get(0)) {
                        String salaryFileId = String.valueOf(salaryFileListSelectData.get(0));
                        this.doDeleteSalaryTaxFileRel(personId, taxFileId, salaryFileId);
                    }
                }
                break;
            default:
                //O:无操作
        }

    }

    /**
     * Loads the placeholder form into the empty container and passes on this view's custom
     * parameters when there are any.
     */
    private void showEmptyPage() {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_EMPTY);
        showParameter.setFormId("sitbp_abandonnullpage");
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        //操作面板显示指定表单
        view.showForm(showParameter);
    }

    /**
     * TBL_NEW is passed so no selected row is excluded; the answer reflects every visible linked
     * file under the current stopped-payroll setting.
     */
    private boolean isContainData(String personId, String taxFileId) {
        boolean isContainData = true;
        //查询关联的薪资档案列表数据
        DynamicObject[] dynamicObjects = this.querySalaryListData(taxFileId, personId, TBL_NEW);
        //空判断
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            isContainData = false;
        }

        return isContainData;
    }

    /**
     * Loads the linked salary files as shown in the list. Example: linked ids [101, 102, 103],
     * replace with 102 selected → the filter runs over [101, 103], status not E, and paystatus 1
     * when stopped payroll is hidden.
     */
    private DynamicObject[] querySalaryListData(String taxFileId, String personId, String operation) {
        Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
        List<Long> ids = this.getSalaryFileIdByRel(taxFileId, personId);
        if (!CollectionUtils.isEmpty(ids) && HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
            List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
            if (!salaryFileListSelectData.isEmpty() && salaryFileListSelectData.get(0) != null) {
                // List.remove(Object) removes by equality, not by index, so an entry is dropped
                // only if the selected key equals one of the stored Long ids.
                ids.remove(salaryFileListSelectData.get(0));
            }
        }

        QFilter listQFilter = this.getListQFilter(HSAS_SALARYFILEEXTENDNEW, ids, isShowStopPayroll);
        return this.queryDynamicObjects(HSAS_SALARYFILE, new QFilter[]{listQFilter});
    }

    /**
     * Returns the primary keys selected in the embedded list, or an empty list when no list page
     * id is cached or the view is gone; it never returns null.
     */
    private List<Object> getSalaryFileListSelectData() {
        HRPageCache pageCache = new HRPageCache(this.getView());
        String pageIds = pageCache.get("pageids", String.class);
        if (null != pageIds) {
            IListView view = (IListView)this.getView().getViewNoPlugin(pageIds);
            if (null != view && null != view.getSelectedRows()) {
                ListSelectedRowCollection selectedRows = view.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                return Lists.newArrayList(primaryKeyValues);
            } else {
                return Lists.newArrayList();
            }
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Only links in status C are matched. The ids come back as a JSON array string, which the
     * delete service takes as is and the replace path parses again.
     */
    private String querySalaryTaxFileRelId(String personId, String taxFileId, String salaryFileId) {
        QFilter taxFileQFilter = new QFilter("taxfile", "=", Long.parseLong(taxFileId));
        QFilter salaryFileIdQFilter = new QFilter("salaryfile.id", "=", Long.parseLong(salaryFileId));
        QFilter statusQFilter = new QFilter("status", "=", "C");
        DynamicObject[] dynamicObjects = this.queryDynamicObjects(HSAS_SALARYTAXFILEREL, new QFilter[]{taxFileQFilter, salaryFileIdQFilter, statusQFilter});
        List<String> salaryTaxFileRelIds = Arrays.asList(dynamicObjects).stream().map((salaryTaxFileRel) -> {
            return salaryTaxFileRel.getString("id");
        }).collect(Collectors.toList());
        return SerializationUtils.toJsonString(salaryTaxFileRelIds);
    }

    /**
     * Rebuilds the panel: reloads linked ids, re-shows the list, locks editing for a tax file in
     * status E, then chooses between the list and the placeholder.
     */
    private void showFormView(boolean isShowStopPayroll) {
        DynamicObject taxFileData = this.getTaxFileData();
        String taxFileId = taxFileData.getString("id");
        String personId = taxFileData.getString("person.id");
        List<Long> salaryFileIds = this.getSalaryFileIdByRel(taxFileId, personId);
        //显示属于个人当前信息所关联的薪资档案列表
        this.showSalaryFileRelList(salaryFileIds, isShowStopPayroll);
        IFormView view = this.getView();
        //个税档案状态
        String taxFileStatus = view.getFormShowParameter().getCustomParam("status");
        // The "status" custom parameter is the tax file status; "E" disables new, replace and
        // delete.
        if (HRStringUtils.equals("E", taxFileStatus)) {
            view.setEnable(Boolean.FALSE, new String[]{TBL_DELETE, TBL_NEW, TBL_MODIFYAFTERAUDIT});
        }

        //查询关联的薪资档案列表是否存在数据
        if (this.isContainData(personId, taxFileId)) {
            view.setVisible(Boolean.FALSE, new String[]{FLEX_EMPTY});
            view.setVisible(Boolean.TRUE, new String[]{FLEX_LIST});
        } else {
            this.showEmptyPage();
            view.setVisible(Boolean.FALSE, new String[]{FLEX_LIST});
            view.setVisible(Boolean.TRUE, new String[]{FLEX_EMPTY});
        }
    }

    /**
     * desc: 显示查询关联的薪资档案列表
     * @param ids
     * @param isShowStopPayroll
     */
    private void showSalaryFileRelList(List<Long> ids, boolean isShowStopPayroll) {
        IFormView view = this.getView();
        // With no linked ids nothing is shown and "pageids" keeps its previous value, so
        // selections may still be read from an earlier list page.
        if (!HRStringUtils.isEmpty(HSAS_SALARYFILEEXTENDNEW) && null != ids && !ids.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
            showParameter.setFormId("sitbp_nosearch_list");
            showParameter.setBillFormId(HSAS_SALARYFILEEXTENDNEW);
            showParameter.setMultiSelect(false);
            showParameter.setLookUp(false);
            showParameter.setCustomParam("nofilter", Boolean.TRUE);
            showParameter.setHasRight(true);
            QFilter qFilter = this.getListQFilter(HSAS_SALARYFILEEXTENDNEW, ids, isShowStopPayroll);
            if (null != qFilter) {
                ListFilterParameter filterParams = showParameter.getListFilterParameter();
                filterParams.setQFilters(Collections.singletonList(qFilter));
            }

            HRPageCache pageCache = new HRPageCache(view);
            // The page id is cached so later callbacks can reach this list through getViewNoPlugin
            // and read its selection.
            pageCache.put("pageids", showParameter.getPageId());
            //操作面板显示指定表单
            view.showForm(showParameter);
        }

    }

    /**
     * Replace requires a selected row first; new does not.
     */
    private void showSalaryFileF7Page(String operation) {
        if (HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
            boolean flag = this.validateIsSelectRow();
            if (!flag) {
                return;
            }
        }

        // The operation key becomes the close callback's action id, which closedCallBack switches
        // on.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(HSAS_SALARYFILEF7, false);
        showListForm.setFormId("bos_listf7");
        showListForm.setCloseCallBack(new CloseCallBack(this, operation));
        showListForm.setLookUp(true);
        showListForm.setMultiSelect(false);
        DynamicObject taxFileData = this.getTaxFileData();
        String personId = taxFileData.getString("person.id");
        // Without a person on the tax file the F7 is not opened and only a tip is shown.
        if (StringUtils.isEmpty(personId)) {
            this.getView().showTipNotification(ResManager.loadKDString("个人人员对应的算薪人员不存在。", "TaxFileSideNewPlugin_5", "sit-itc-formplugin", new Object[0]));
        } else {
            List<QFilter> filters = Lists.newArrayListWithCapacity(4);
            filters.add(new QFilter("person.id", "=", Long.parseLong(personId)));
            // Candidates are limited to the tax file's person and tax region, current enabled
            // versions, and files not in status E.
            filters.add(new QFilter("payrollregion", "=", taxFileData.getLong("taxregion.id")));
            filters.add(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode()));
            filters.add(new QFilter("enable", "=", YesOrNoEnum.YES.getCode()));
            filters.add(new QFilter("status", "not in", new String[]{"E"}));
            String taxFileId = taxFileData.getString("id");
            List<Long> salaryFileIdByRelIds = this.getSalaryFileIdByRel(taxFileId, personId);
            // Files already linked are excluded, so the same salary file cannot be picked twice,
            // including the one being replaced.
            if (!CollectionUtils.isEmpty(salaryFileIdByRelIds)) {
                filters.add(new QFilter("id", "not in", salaryFileIdByRelIds));
            }

            showListForm.getListFilterParameter().setQFilters(filters);
            this.getView().showForm(showListForm);
        }
    }

    /**
     * Collects salary file ids from every link of this tax file whose status is not E. An
     * immutable empty list is returned when there are none, so callers mutate the result only
     * after checking it is non-empty.
     */
    private List<Long> getSalaryFileIdByRel(String taxFileId, String personId) {
        QFilter qFilter = new QFilter("taxfile", "=", BaseDataConverter.convert(taxFileId, Long.class));
        QFilter statusQFilter = new QFilter("status", "not in", new String[]{"E"});
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HSAS_SALARYTAXFILEREL);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter, statusQFilter});
        List<Long> ids;
        if (!ArrayUtils.isEmpty(dynamicObjects)) {
            ids = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(dynamicObject.getLong("salaryfile.id"));
            }

            return ids;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns false and shows a tip when nothing is selected in the embedded list.
     */
    private boolean validateIsSelectRow() {
        boolean flag = true;
        List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
        if (null != salaryFileListSelectData) {
            if (!salaryFileListSelectData.isEmpty()) {
                //有数据
            } else {
                String message = ResManager.loadKDString("请选择要执行的数据。", "TaxFileSideNewPlugin_6", "sit-itc-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                flag = false;
            }
        } else {
            String message = ResManager.loadKDString("该个税档案没有关联薪资档案数据。", "TaxFileSideNewPlugin_7", "sit-itc-formplugin", new Object[0]);
            this.validateTip(message, null);
            flag = false;
        }

        return flag;
    }

    /**
     * Only the salary file list key yields a filter; any other key returns null, which
     * showSalaryFileRelList skips. Example: ids [5, 7] with the flag off → id in [5, 7] and status
     * != E and paystatus = 1.
     */
    private QFilter getListQFilter(String pageNumber, List<Long> ids, boolean isShowStopPayroll) {
        QFilter qFilter = null;
        switch(pageNumber) {
            case HSAS_SALARYFILEEXTENDNEW:
                qFilter = new QFilter("id", "in", ids);
                qFilter = qFilter.and("status", "!=", "E");
                if (!isShowStopPayroll) {
                    QFilter filter = new QFilter("paystatus", "=", "1");
                    qFilter = qFilter.and(filter);
                }
                break;
            default:
                //O:无操作
        }

        return qFilter;
    }

    /**
     * Only these fields are fetched; callers use just the row count.
     */
    private DynamicObject[] queryDynamicObjects(String pageNumber, QFilter[] qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        return serviceHelper.query("id,paystatus,bsed,bsled,firstbsed", qFilters);
    }

    /**
     * Each call runs a fresh single-row query on the tax file by the custom "taxfileid" parameter.
     */
    private DynamicObject getTaxFileData() {
        IFormView view = this.getView();
        Long taxFileId = (Long)ObjectConverter.convert(view.getFormShowParameter().getCustomParam("taxfileid"), Long.class, true);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "=", taxFileId);
        return serviceHelper.queryOne("id,person,taxregion", qFilter);
    }

    /**
     * With a callback id, shows an OK/Cancel confirm routed to confirmCallBack; without one, shows
     * an error notification only.
     */
    private void validateTip(String message, String callBackId) {
        IFormView view = this.getView();
        if (null != callBackId) {
            view.showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
        } else {
            view.showErrorNotification(message);
        }

    }

    /**
     * Asks for confirmation before unlinking; the actual delete happens in confirmCallBack under
     * TBL_DELETE.
     */
    private void operationDelete() {
        String message;
        boolean flag = this.validateIsSelectRow();
        if (!flag) {
            return;
        }
        DynamicObject taxFileData = this.getTaxFileData();
        String personId = taxFileData.getString("person.id");
        String taxFileId = taxFileData.getString("id");
        //查询关联的薪资档案列表数据
        DynamicObject[] dynamicObjects = this.querySalaryListData(taxFileId, personId, TBL_DELETE);
        int relCount = dynamicObjects.length;
        // The count includes the selected row. Example: 3 visible links → generic "delete 1
        // record" text; exactly 1 → warns that the tax file will be left with no salary file.
        if (1 != relCount) {
            message = ResManager.loadKDString("删除选择的1条记录后将无法恢复，确定要删除该记录吗？", "TaxFileSideNewPlugin_2", "sit-itc-formplugin", new Object[0]);
        } else {
            message = ResManager.loadKDString("删除该记录后，当前个税档案将不再关联任何薪资档案，是否继续？", "TaxFileSideNewPlugin_3", "sit-itc-formplugin", new Object[0]);
        }

        this.validateTip(message, TBL_DELETE);
    }

    /**
     * Builds the service parameters and calls saveOrUpdateSalaryTaxFileRel. Returns true only when
     * the service reports success; the panel is refreshed in that case.
     */
    private boolean doAddSalaryTaxFileRel(String personId, String taxFileId, String salaryFileId, String operation) {
        boolean flag = false;
        Map<String, Object> params = new HashMap<>(16);
        params.put("salaryFile", salaryFileId);
        params.put("taxFile", taxFileId);
        // Only a replacement sends the id of the existing link to supersede; a new link sends a
        // null oldRelId.
        if (HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
            List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
            String salaryTaxFileRelId = null;
            if (null != salaryFileListSelectData && salaryFileListSelectData.size() > 0 && null != salaryFileListSelectData.get(0)) {
                salaryTaxFileRelId = this.querySalaryTaxFileRelId(personId, taxFileId, String.valueOf(salaryFileListSelectData.get(0)));
            }

            try {
                if (!HRStringUtils.isEmpty(salaryTaxFileRelId)) {
                    // The JSON id list is parsed back and the first id is used as the link to
                    // replace.
                    List<Long> idList = (List) HRJSONUtils.cast(salaryTaxFileRelId, ArrayList.class, new Class[]{Long.class});
                    params.put("oldRelId", idList.get(0));
                } else {
                    params.put("oldRelId", null);
                }
            } catch (IOException e) {
                LOGGER.error(e);
            }
        } else {
            params.put("oldRelId", null);
        }

        // A null or empty result map is treated as a timeout. Otherwise the "success" flag decides
        // between refreshing and showing the service's "message".
        Map<String, Object> salaryTaxFileRelInfo = (Map)SITMServiceUtils.invokeSWCService("hsas", "IHSASService", "saveOrUpdateSalaryTaxFileRel", new Object[]{params});
        if (Objects.isNull(salaryTaxFileRelInfo) || salaryTaxFileRelInfo.isEmpty()) {
            String message = ResManager.loadKDString("网络超时，请间隔一段时间重试。", "TaxFileSideNewPlugin_4", "sit-itc-formplugin", new Object[0]);
            this.validateTip(message, null);
            return flag;
        }

        boolean success = (Boolean)salaryTaxFileRelInfo.get("success");
        if (success) {
            flag = true;
            Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
            //刷新页面显示列表
            this.showFormView(isShowStopPayroll);
        } else {
            String message = (String)salaryTaxFileRelInfo.get("message");
            this.validateTip(message, null);
        }

        return flag;
    }

    /**
     * Deletes every status C link between this tax file and the salary file by passing their ids
     * as one JSON array string.
     */
    private boolean doDeleteSalaryTaxFileRel(String personId, String taxFileId, String salaryFileId) {
        boolean flag = false;
        String salaryTaxFileRelId = this.querySalaryTaxFileRelId(personId, taxFileId, salaryFileId);
        Map<String, Object> salaryTaxFileRelInfo = (Map)SITMServiceUtils.invokeSWCService("hsas", "IHSASService", "deleteSalaryTaxFileRel", new Object[]{salaryTaxFileRelId});
        if (Objects.isNull(salaryTaxFileRelInfo) || salaryTaxFileRelInfo.isEmpty()) {
            String message = ResManager.loadKDString("网络超时，请间隔一段时间重试。", "TaxFileSideNewPlugin_4", "sit-itc-formplugin", new Object[0]);
            this.validateTip(message, null);
            return flag;
        }

        boolean success = (Boolean)salaryTaxFileRelInfo.get("success");
        if (success) {
            flag = true;
            // The cached list page id is cleared before the refresh, so an unlinked last file
            // leaves no selection to be read.
            this.clearPageCache();
            Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
            this.showFormView(isShowStopPayroll);
        } else {
            String message = (String)salaryTaxFileRelInfo.get("message");
            this.validateTip(message, null);
        }

        return flag;
    }

    /**
     * Drops "pageids" only when no linked salary files remain visible; the list is then not
     * re-shown, and selection reads return empty.
     */
    private void clearPageCache() {
        DynamicObject taxFileData = this.getTaxFileData();
        String personId = taxFileData.getString("person.id");
        String taxFileId = taxFileData.getString("id");
        DynamicObject[] dynamicObjects = this.querySalaryListData(taxFileId, personId, TBL_DELETE);
        if (null != dynamicObjects && dynamicObjects.length == 0) {
            HRPageCache pageCache = new HRPageCache(this.getView());
            pageCache.remove("pageids");
        }

    }
    
}
