/*
 * Shows the tax data (itc_taxdata) of one tax task as a list split into tabs by tax group or by
 * tax category, with one extra text column per declare item of the selected tab ("it_" plus the
 * item id). The framework hooks swap in a custom bill list and grid, supply an entity type
 * carrying those item properties, and install an inner data provider. That provider fills in item
 * values, tax unit names and basic statuses, and under a row with several raw data records it adds
 * child rows with negated ids. The selected tab key is stored in GlobalParam on tab change and
 * removed on destroy or release, and taxItemEntities reads it. The page cache holds the collapse
 * set "collapseId", and "dataOfPrevRequest" stores data before a confirm prompt so
 * recoverRefDataFromCache can read it back.
 */
package kd.sit.itc.formplugin.web.taskguide;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewFilter;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.TaxTaskGuideDownLoadTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.itc.formplugin.web.taskguide.model.TaxDataGuideBillList;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxGroupEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbp.formplugin.web.AbstractTabListPlugin;

/**
 * 税款所属期列表的工作流用
 */
public abstract class TaxDataForStepsList extends AbstractTabListPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaxDataForStepsList.class);
    /**
     * Created once by createBillList and reused on each later call, so a tab change extends the
     * same entity type in place instead of building a new list.
     */
    private SitEntityTypeBillList billList;
    /**
     * Created once by createListGridView; its parent is whatever billList holds at that moment.
     */
    private ListGridView gridView;
    protected static final String MUTEX_LOCK_OP_KEY = "calculateguide";
    protected static final String SUCCESS_DATA = "successData";
    /**
     * Close callback ids join a prefix and an op key with ":", for example "confirm:" plus a code.
     * The CAL_TASK and TAX_UNIT prefixes already end with ":", so the op name is appended
     * directly.
     */
    protected static final String CLOSE_CALLBACK_ACT_ID_SPLIT = ":";
    /**
     * Used on its own as the whole close callback id of both raw data selection forms, with no op
     * suffix.
     */
    protected static final String CLOSE_CALLBACK_PREFIX_SELECT = "selectSrcData";
    /**
     * showFormOfCalTaskSelect appends the op enum name, giving an id such as
     * "selectCalTask:ROLLBACK_FEEDBACK".
     */
    protected static final String CLOSE_CALLBACK_PREFIX_CAL_TASK = "selectCalTask:";
    /**
     * The confirm prompts join this with CLOSE_CALLBACK_ACT_ID_SPLIT and the op code, so a
     * listener id reads "confirm:" followed by the code.
     */
    protected static final String CLOSE_CALLBACK_PREFIX_CONFIRM = "confirm";
    protected static final int CLOSE_CALLBACK_ITEM_PARTS = 2;
    protected static final String CLOSE_CALLBACK_TAXTEMPLATE = "taxTemplateCallback";
    protected static final String CLOSE_CALLBACK_TAXIMPORTING = "taxImportCallback";

    /**
     * showFormOfTaxUnitSelect appends the op enum name, the same way as the calculation task
     * prefix.
     */
    protected static final String CLOSE_CALLBACK_PREFIX_TAX_UNIT = "selectTaxUnit:";
    protected static final String CLOSE_CALLBACK_PREPARE_PERSONDECLARE = "prepareAndPersonDeclareConfirm";


    /**
     * Only the keys "billlistap" and "gridview" get custom controls; for any other key the control
     * set by the base class is left untouched.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        if ("billlistap".equals(key)) {
            customControl = createBillList(key);
        } else if ("gridview".equals(key)) {
            customControl = createListGridView(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        args.setNewEntityType(extEntityType(null));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 列表表头的收集
        List<IListColumn> listColumns = args.getListColumns();
        // A dynamic text column whose key starts with "csfd_" is replaced, at the same index, by a
        // plain column without the five-character prefix, e.g. "csfd_taxunit.name" becomes
        // "taxunit.name"; getData strips the same prefix from list field keys.
        for (int i = 0; i < listColumns.size(); i++) {
            IListColumn column = listColumns.get(i);
            if (column instanceof DynamicTextListColumn) {
                String key = ((DynamicTextListColumn) column).getKey();
                if (key.startsWith("csfd_")) {
                    key = key.substring(5);
                    ListColumn newColumn = new ListColumn();
                    newColumn.setKey(key);
                    newColumn.setListFieldKey(key);
                    newColumn.setCaption(column.getCaption());
                    listColumns.set(i, newColumn);
                }
            }
        }
        // Built after the rewrite, so lookups use the stripped keys; on duplicate keys the first
        // column wins instead of toMap throwing. Columns appended below are not in this map.
        Map<String, IListColumn> columnsByKey = listColumns.stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, column -> column, (first, second) -> first));
        // 来源参考号列冻结
        IListColumn srcRefNum = columnsByKey.get("srcrefnum");
        if (srcRefNum != null) {
            srcRefNum.setFixed(true);
        }
        // 自定义序号列
        IListColumn customSeq = columnsByKey.get("customseq");
        if (customSeq != null) {
            customSeq.setFixed(true);
        }
        // 隐藏不必要的列
        Set<String> hiddenKeys = hiddenColumns();
        // A null or empty set from hiddenColumns hides nothing, and a key with no matching column
        // is ignored.
        if (hiddenKeys != null && !hiddenKeys.isEmpty()) {
            for (String hiddenKey : hiddenKeys) {
                IListColumn column = columnsByKey.get(hiddenKey);
                if (column != null) {
                    column.setVisible(0);
                }
            }
        }
        // 申报项目列添加
        List<TaxItemEntity> taxItemEntities = taxItemEntities();
        // Income items are skipped, as are the two income item ids in SITBaseConstants and any
        // "it_" key that already has a column, so running this again does not add duplicate
        // columns.
        for (TaxItemEntity taxItem : taxItemEntities) {
            if (taxItem.isIncomeItem()) {
                continue;
            }
            Long itemId = taxItem.getId();
            String key = "it_" + itemId;
            ListColumn temp;
            if (columnsByKey.containsKey(key)
                    || SITBaseConstants.INCOME_ITEM_1.equals(taxItem.getId())
                    || SITBaseConstants.INCOME_ITEM_2.equals(taxItem.getId())) {
                continue;
            }
            // Decimal items get a right-aligned column that shows zeros and uses the item's own
            // format string; all other data types get a plain column.
            if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
                DecimalListColumn decimalListColumn = new DecimalListColumn();
                decimalListColumn.setDisplayFormatString(taxItem.formatString());
                decimalListColumn.setZeroShow(true);
                decimalListColumn.setTextAlign("right");
                temp = decimalListColumn;
            } else {
                temp = new ListColumn();
            }
            temp.setCaption(LocaleString.fromMap(taxItem.getName()));
            // Sorting and column filters are turned off because getData leaves "it_" keys out of
            // the raw data field list and fills these values from the item entries afterwards.
            temp.setColumnOrder(false);
            temp.setColumnFilter(false);
            temp.setKey(key);
            temp.setListFieldKey(key);
            listColumns.add(temp);
        }
    }


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // convertFilters runs before super.setFilter so the base class works with the adjusted
        // result and status conditions; the person and tax file filters are then appended for the
        // task id passed in the custom parameter "taxTaskId".
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // 处理结果和数据状态的匹配
        TaxTaskGuideOpEnum.convertFilters(qFilters);
        super.setFilter(setFilterEvent);
        // 补充大部分跟界面相关的快速过滤过滤项的过滤条件
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        TaxTaskGuideViewFilter.setPersonFilter(qFilters, taxTaskId);
        TaxTaskGuideViewFilter.setTaxFileFilter(qFilters, "itc_taxdatabasic", taxTaskId);
    }

    /**
     * 过滤条件上 过滤的增加
     *
     * @param args 过滤容器搜索事件参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Adds the scheme filter for the same task id that setFilter uses.
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        TaxTaskGuideViewFilter.setSchemeFilter(args, taxTaskId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 关闭当前页面时主页面同时关闭
        IFormView parentView = getView().getParentView();
        parentView.close();
        getView().sendFormAction(parentView);
    }

    /**
     * 关闭服务端会调用
     */
    @Override
    public void destory() {
        // Clears the tab key stored by tabFilterChanged so taxItemEntities cannot read a stale
        // value later.
        super.destory();
        GlobalParam.remove();
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);
        // Same cleanup as destory, for the page release path.
        GlobalParam.remove();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 自定义的取数方式
        args.setListDataProvider(new TaxTaskGuideDataProviderImpl());
    }


    /**
     * A click on "srcrefnum" toggles the row's collapse state; a click on "taxfile_number" opens
     * the tax file read-only. Other fields fall through without cancelling. A positive key is a
     * tax data row, while a negative key is a raw data child row whose id getData negated, e.g.
     * -42 loads raw row 42 and then the tax data it points to.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        String fieldName = args.getFieldName();
        Long taxDataId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        if ("srcrefnum".equals(fieldName)) {
            collapse(taxDataId);
            args.setCancel(true);
        } else if ("taxfile_number".equals(fieldName)) {
            DynamicObject taxData, taxFile;
            // For a parent row the tax file comes from the tax data, for a child row from the raw
            // data record itself.
            if (taxDataId > 0) {
                QFilter idFilter = new QFilter("id", "=", taxDataId);
                taxData = SitDataServiceHelper.commonQueryOne(
                        new PropertiesQueryInfo("itc_taxdata"), new QFilter[]{idFilter});
                taxFile = taxData.getDynamicObject("taxfile");
            } else {
                QFilter idFilter = new QFilter("id", "=", -taxDataId);
                DynamicObject rawData = SitDataServiceHelper.commonQueryOne(
                        new PropertiesQueryInfo("itc_taxrawdata"), new QFilter[]{idFilter});
                Long id = rawData.getLong("taxdata");
                idFilter = new QFilter("id", "=", id);
                taxData = SitDataServiceHelper.commonQueryOne(
                        new PropertiesQueryInfo("itc_taxdata"), new QFilter[]{idFilter});
                taxFile = rawData.getDynamicObject("taxfile");
            }
            // The tax data basic id is cached under "taxDataBasicForOpenTaxFile" plus the tax file
            // id only when the tax data was found; the tax file is opened either way.
            if (null != taxData) {
                SITPageCache pageCache = new SITPageCache(getView());
                pageCache.put("taxDataBasicForOpenTaxFile" + taxFile.getLong("id"), taxData.getLong("taxdatabasic.id"));
            }
            TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.READ_ONLY, getView(), 0L);

            // Cancelling keeps the default hyperlink handling from also running.
            args.setCancel(true);
        }
    }

    @Override
    protected Object tabFilterValue(String tabKey) {
        // Tab keys are a two-letter prefix plus an id ("gp" for group, "ct" for category), so
        // "gp1001" yields 1001L; a key whose remainder is not a number throws
        // NumberFormatException.
        return Long.parseLong(tabKey.substring(2));
    }

    /**
     * 税种切换时候查询列表项
     *
     * @param tabSelectEvent 切换事件
     */
    @Override
    protected void tabFilterChanged(TabSelectEvent tabSelectEvent) {
        // 设置当前标签，到全局对象里，避免快速过滤条设置的时候，不知道哪个tab被选中
        GlobalParam.set("AbstractTabListPlugin_KEY", tabSelectEvent.getTabKey());
        // Rebuilding the bill list after storing the key makes createBillList extend the existing
        // entity type with the new tab's item properties.
        createBillList("billlistap");
    }

    @Override
    protected TabPageAp[] getTabPage(FormShowParameter parameter) {
        // Subclasses choose the tab dimension through tabByGroup; both branches return an empty
        // array when the task cannot be loaded.
        if (tabByGroup()) {
            return tabPageFromGroup(parameter);
        } else {
            return tabPageFromCat(parameter);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // "refresh" recreates the tab container from the current task and pushes its metadata to
        // the client, so tabs follow any change in groups or categories; "exportbylist" starts the
        // export.
        switch (operateKey) {
            case "refresh":
                FormShowParameter parameter = getView().getFormShowParameter();
                TabAp tabAp = createTab(parameter);
                getView().updateControlMetadata(tabAp.getKey(), tabAp.createControl());
                break;
            case "exportbylist":
                exportByList();
                break;
            default:
                break;
        }
    }


    /**
     * 是否按照计税组维度查看
     */
    protected boolean tabByGroup() {
        // Returning true gives one tab per tax group; subclasses return false for one tab per tax
        // category. showConfirmMsgV1 also uses this to pick the name shown in its message.
        return true;
    }

    /**
     * export by list
     */
    private void exportByList() {
        // Stops with a tip when the task of the view cannot be loaded.
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        if (!taxTaskEntityRes.isSuccess()) {
            getView().showTipNotification(taxTaskEntityRes.getMessage());
            return;
        }
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        int total;
        // Only the selected rows are counted when there is a selection; otherwise the count covers
        // every row the list query returns.
        if (CollectionUtils.isEmpty(selectedRows)) {
            total = billList.queryBillDataCount();
        } else {
            total = selectedRows.size();
        }
        if (total == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "TaxTaskGuidePlugin_2",
                    "sit-itc-formplugin", new Object[0]));
            return;
        }
        TaxTaskGuideDownLoadTask task = new TaxTaskGuideDownLoadTask(taxTaskEntityRes.getData(), billList, stepCaseInfo(taxTaskEntityRes.getData()));
        task.setHandleCase(MultiThreadCase.BY_ACTION);
        // Keeps the export in line with getData, which skips raw data when isNeedRawData is false.
        if (!isNeedRawData()) {
            task.excludeSrcData();
        }
        String dataKey = ResManager.loadKDString("列表数据", "TaxTaskGuidePlugin_9",
                "sit-itc-formplugin", new Object[0]);
        // The data entry is registered under the localized "list data" key with the row count and
        // tagged with the request trace id.
        task.addData(dataKey, total, 500, 1).ofKey(RequestContext.get().getTraceId());
        BatchResult<Map<String, Object>> exportResult = MultiThreadTaskExecutor
                .execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(),
                        SITThreadPoolFactory.getExportHanddataThreadPool());

        // Only a failed export produces a message here.
        if (!exportResult.isSuccess()) {
            getView().showErrorNotification(exportResult.getMessage());
        }
    }

    /**
     * Extension point for the group/category selection that is handed to the export task.
     */
    protected TaxTaskGuideStepCaseInfo stepCaseInfo(TaxTaskEntity taskEntity) {
        return TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taskEntity);
    }


    /**
     * 需要隐藏的列
     */
    protected Set<String> hiddenColumns() {
        // The default null hides no columns in beforeCreateListColumns.
        return null;
    }

    /**
     * 收起数据的扩展点，默认不处理
     */
    protected void collapse() {
    }

    /**
     * 切换指定数据的收起/展开状态
     *
     */
    protected void collapse(Long taxDataId) {
        // Toggles one id in the cached set: with no set yet the set becomes {id}; otherwise remove
        // returning false means the id was absent, so it is added. E.g. {7} then 7 gives {}, then
        // 9 gives {9}. The set is written back and the list refreshed so getData shows the row
        // collapsed ("1") and omits its child rows.
        HRPageCache pageCache = new HRPageCache(this.getView());
        Set<Long> collapseId = pageCache.get("collapseId", Set.class);
        if (collapseId == null) {
            collapseId = Sets.newHashSet(taxDataId);
        } else {
            if (!collapseId.remove(taxDataId)) {
                collapseId.add(taxDataId);
            }
        }
        pageCache.put("collapseId", collapseId);
        ((BillList) this.getControl("billlistap")).refreshData();
    }


    /**
     * @param parameter 按照计税组
     */
    protected TabPageAp[] tabPageFromGroup(FormShowParameter parameter) {
        // Converts the custom parameter "taxTaskId" to a Long and loads the task; a failed load
        // yields no tabs.
        Long taxTaskId = BaseDataConverter.convert(parameter.getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (!taxTaskRes.isSuccess()) {
            return new TabPageAp[0];
        }
        return tabPageFromGroup(taxTaskRes.getData());
    }


    /**
     * @param parameter 按照税种
     */
    protected TabPageAp[] tabPageFromCat(FormShowParameter parameter) {
        // Same as the group variant, but builds category tabs.
        Long taxTaskId = BaseDataConverter.convert(parameter.getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (!taxTaskRes.isSuccess()) {
            return new TabPageAp[0];
        }
        return tabPageFromCat(taxTaskRes.getData());
    }

    /**
     * @param taxTask 按照计税组
     */
    protected TabPageAp[] tabPageFromGroup(TaxTaskEntity taxTask) {
        // One tab per tax group in the order loadTaxGroups returns, keyed "gp" plus the group id
        // with a white background; tabFilterValue and taxItemEntities rely on that two-letter
        // prefix.
        List<TaxGroupEntity> taxGroups = TaxTaskServiceHelper.loadTaxGroups(taxTask);
        if (CollectionUtils.isEmpty(taxGroups)) {
            return new TabPageAp[0];
        }
        TabPageAp[] result = new TabPageAp[taxGroups.size()];
        for (int i = 0; i < taxGroups.size(); i++) {
            TaxGroupEntity group = taxGroups.get(i);
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("gp" + group.getId());
            tabPageAp.setName(group.getNameLocaleString());
            tabPageAp.setBackColor("#ffffff");
            result[i] = tabPageAp;
        }
        return result;
    }

    /**
     * @param taxTask 按照税种
     */
    protected TabPageAp[] tabPageFromCat(TaxTaskEntity taxTask) {
        // One tab per tax category of the task, keyed "ct" plus the category id; an empty or null
        // category list yields no tabs.
        List<TaxCategoryEntity> categoryEntities = taxTask.getTaxCategoryEntityList();
        if (CollectionUtils.isEmpty(categoryEntities)) {
            return new TabPageAp[0];
        }
        TabPageAp[] result = new TabPageAp[categoryEntities.size()];
        for (int i = 0; i < categoryEntities.size(); i++) {
            TaxCategoryEntity cat = categoryEntities.get(i);
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("ct" + cat.getId());
            tabPageAp.setName(cat.getNameLocaleString());
            tabPageAp.setBackColor("#ffffff");
            result[i] = tabPageAp;
        }
        return result;
    }

    /**
     * 扩展实体-税款所属期-自定义申报项目
     */
    protected MainEntityType extEntityType(MainEntityType extTypeTaxData) {

        try {
            if (extTypeTaxData == null) {
                // 获取税款所属期实体
                extTypeTaxData = (MainEntityType) EntityMetadataCache.getDataEntityType("itc_taxdata").clone();
            }
            List<TaxItemEntity> taxItemEntities = taxItemEntities();
            // Unlike beforeCreateListColumns, income items are not skipped here, so every item of
            // the current tab gets a text property "it_" plus its id unless one exists.
            for (TaxItemEntity taxItemEntity : taxItemEntities) {
                String prop = "it_" + taxItemEntity.getId();
                if (extTypeTaxData.getProperties().containsKey(prop)) {
                    continue;
                }
                TextProp property = new TextProp();
                property.setName(prop);
                extTypeTaxData.addProperty(property);
            }
            // Property indexes are rebuilt after adding so the new properties can be read and
            // written by name.
            extTypeTaxData.createPropIndexs();
            return extTypeTaxData;
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("页面实体扩展失败", "TaxPrepareDataList_1",
                    "sit-itc-formplugin", new Object[0])), new Object[0]);
        }

    }

    /**
     * 查询税款所属期时，其中的申报项目列表
     *
     * @return 申报项目列表
     */
    protected List<TaxItemEntity> taxItemEntities() {
        // A task that fails to load yields an empty list, so no item columns or properties are
        // added.
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (!taxTaskRes.isSuccess()) {
            return new ArrayList<>(0);
        }
        TaxTaskEntity taxTask = taxTaskRes.getData();
        // 获取当前选中的tab
        String currentTab = (String) GlobalParam.get("AbstractTabListPlugin_KEY");
        // With no key stored yet, e.g. before any tab change, the tab the base class reports as
        // current is used.
        if (StringUtils.isEmpty(currentTab)) {
            currentTab = currentTab();
        }
        Object tabValue = tabFilterValue(currentTab);
        // The two-letter prefix decides the lookup: "ct55" gives the items of category 55, "gp12"
        // those of group 12; any other prefix throws.
        String type = currentTab.substring(0, 2);
        if ("gp".equals(type)) {
            return taxTask.getTaxItemOfGroup((Long) tabValue);
        } else if ("ct".equals(type)) {
            return taxTask.getTaxItemOfCat((Long) tabValue);
        }
        throw new KDBizException("type not supported");

    }

    /**
     * The first call builds a TaxDataGuideBillList on a fresh extended type; later calls extend
     * the existing list's type for the current tab. The list is then bound to the view and placed
     * into the control tree in place of the control with the same key.
     */
    private BillList createBillList(String key) {
        // 构建div 根据tab的内容切换不同的列表
        if (billList == null) {
            billList = new TaxDataGuideBillList(extEntityType(null));
        } else {
            extEntityType((MainEntityType) billList.getEntityType());
        }
        billList.setKey(key);
        billList.setEntityId("itc_taxdata");
        ListView listView = (ListView) getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);
        Container rootControl = (Container) getView().getRootControl();
        replaceBillList(rootControl.getItems(), billList);
        return billList;
    }


    /**
     * The grid is created once and re-keyed on each call, then swapped into the control tree like
     * the bill list.
     */
    private ListGridView createListGridView(String key) {
        // 构建div 根据tab的内容切换不同的列表
        if (gridView == null) {
            gridView = new ListGridView();
            gridView.setParent(billList);
        }
        gridView.setKey(key);
        Container rootControl = (Container) getView().getRootControl();
        replaceBillList(rootControl.getItems(), gridView);
        return gridView;
    }

    /**
     * Depth-first search through nested containers; a match is replaced and the loop at that level
     * ends, but the return only leaves that call, so the enclosing levels keep scanning their
     * remaining items.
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
     * Name of the entry property holding an item's value; getData uses it in the tax data query,
     * the raw data field list and both item write-backs.
     */
    protected String propNameOfTaxValue() {
        return "itemvalue";
    }

    /**
     * 是否需要计算引擎基数数据
     */
    protected boolean isNeedRawData() {
        // When false, getData issues no raw data query and adds no child rows, and the export
        // excludes source data.
        return true;
    }

    private class TaxTaskGuideDataProviderImpl extends ListDataProvider {

        @Override
        public String getOrderByExpr() {
            String order = super.getOrderByExpr();
            if (StringUtils.isEmpty(order) || "id".equals(order)) {
                return "taxfile.taxunit.id asc, id desc";
            }
            return order;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 处理快速过滤选择项的过滤 与 排序问题
            TaxTaskGuideViewHelper.cacheFilterAndOrderBy(this, TaxDataForStepsList.this.getView().getPageCache());
            // An empty page is returned as it came.
            DynamicObjectCollection data = super.getData(start, limit);
            if (CollectionUtils.isEmpty(data)) {
                return data;
            }
            List<ListField> listFields = this.getListFields();
            DynamicObjectType objectType = data.getDynamicObjectType();
            // 列表列的键
            Set<String> keySet = Sets.newLinkedHashSetWithExpectedSize(listFields.size());
            // Field list for the raw data query: id, the tax data link and the item entries,
            // followed by every shown column that is not an item, "fseq" or "itc_taxdata" column.
            StringBuilder fields = new StringBuilder("id,taxdata,entryentity.taxitem,entryentity." + propNameOfTaxValue());
            // 是否需要进行复杂属性回写
            boolean formPrivate = true;
            // 非申报项目的列。申报项目是收集后动态回写的
            for (final ListField listField : listFields) {
                String listFieldKey = listField.getListFieldKey();
                // Turns false once a "taxcategory" column or one of its sub-fields is found; only
                // then does the rest of this method run.
                if (formPrivate && ("taxcategory".equals(listFieldKey) || listFieldKey.startsWith("taxcategory."))) {
                    formPrivate = false;
                }
                if (listFieldKey.startsWith("csfd_")) {
                    listFieldKey = listFieldKey.substring(5);
                }
                keySet.add(listFieldKey);
                // Item values come from the entries instead, so these keys are not added to the
                // query field list.
                if (listFieldKey.startsWith("it_")
                        || listFieldKey.equals("fseq")
                        || listFieldKey.startsWith("itc_taxdata")) {
                    continue;
                }
                fields.append(',').append(listField);
            }
            // 列表没有税种列时不需要回写复杂型数据
            if (formPrivate) {
                return data;
            }

            // 处理申报项目
            Set<String> itemProps = addItemProps(objectType, keySet);
            // Rows are keyed by id so loaded values can be written back; a duplicate id keeps the
            // first row.
            Map<Long, DynamicObject> dataMap = data.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (first, second) -> first));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
            // Tax unit names, region names and item entries are read by a separate query over the
            // page's ids and copied onto the rows.
            DynamicObject[] loadedRows = serviceHelper.query("id,taxunit,taxunit.name,taxunit.admindivision.name,taxfile.taxunit,entryentity.taxitem,entryentity." + propNameOfTaxValue(), new QFilter[]{
                    new QFilter("id", "in", dataMap.keySet())
            });
            // 名称及申报项目值
            for (DynamicObject loaded : loadedRows) {
                DynamicObject row = dataMap.get(loaded.getLong("id"));
                // The tax unit and its name are copied only when the name column is shown; the
                // region name likewise.
                if (keySet.contains("taxunit.name")) {
                    row.set("taxunit", loaded.get("taxunit"));
                    row.set("taxunit.name", loaded.get("taxunit.name"));
                }
                if (keySet.contains("taxunit.admindivision.name")) {
                    row.set("taxunit.admindivision.name", loaded.get("taxunit.admindivision.name"));
                }
                DynamicObjectCollection entry = loaded.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entry) {
                    String itemId = dynamicObject.getString("taxitem.id");
                    // 显示字段里选择的项目只回写值
                    if (itemProps.contains(itemId)) {
                        row.set("it_" + itemId, dynamicObject.getString(propNameOfTaxValue()));
                    }
                }
            }
            Long taxTaskId = BaseDataConverter.convert(TaxDataForStepsList.this.getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
            // A failed load leaves taxTask null. The raw query then falls back to the
            // always-true filter 1 = 1 instead of the task's year and month.
            TaxTaskEntity taxTask = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId).getData();
            HRBaseServiceHelper rawServiceHelper = new HRBaseServiceHelper("itc_taxrawdata");
            // 是否查询引擎基数
            Map<Long, List<DynamicObject>> groupByTaxData;
            // Raw data records are kept when they match the task's year and month, point to a page
            // row, have a business status at or above TO_DEL, and neither they nor their basic
            // record have status "E"; ordering by id sets the order of child rows.
            if (TaxDataForStepsList.this.isNeedRawData()) {
                QFilter yearMonthFilter;
                if (taxTask != null) {
                    yearMonthFilter = new QFilter("yearmonth", "=", taxTask.yearMonth());
                } else {
                    yearMonthFilter = new QFilter("1", "=", 1);
                }
                DynamicObject[] rawQuery
                        = rawServiceHelper.query(fields.toString(), new QFilter[]{yearMonthFilter, new QFilter("taxdata", "in", dataMap.keySet())
                                , new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.TO_DEL.getCode())
                                , new QFilter("taxdatabasic.status", "!=", "E")
                                , new QFilter("status", "!=", "E")
                        }, "id asc");
                groupByTaxData = Arrays.stream(rawQuery).collect(Collectors.groupingBy(raw -> raw.getLong("taxdata")));
            } else {
                // An empty map leaves every row without raw data, so no child rows are added.
                groupByTaxData = new HashMap<>(0);
            }
            // The page is copied and cleared, then rebuilt row by row so each parent's child rows,
            // appended with addNew, land directly after it.
            ArrayList<DynamicObject> copy = new ArrayList<>(data);
            data.clear();
            // 如果还有子级属性字段
            Set<String> complexProps = Sets.newHashSetWithExpectedSize(listFields.size());
            // Keys used for child rows: "csfd_" columns are skipped, and a dotted key is cut to
            // its first segment, e.g. "taxunit.name" becomes "taxunit", which is also recorded in
            // complexProps for the base data copy below.
            Set<String> fieldKeys = listFields.stream().filter(field -> !field.getListFieldKey().startsWith("csfd_")).map(field -> {
                String listFieldKey = field.getListFieldKey();
                int index = listFieldKey.indexOf('.');
                if (index > 0) {
                    String prefix = listFieldKey.substring(0, index);
                    complexProps.add(prefix);
                    return prefix;
                }
                return listFieldKey;
            }).collect(Collectors.toSet());
            HRPageCache pageCache = new HRPageCache(TaxDataForStepsList.this.getView());
            // A null set means no row is collapsed.
            Set<Long> collapseId = pageCache.get("collapseId", Set.class);
            // 与个税申报信息对应的引擎基数 存在多个互相引用的情况
            Map<Long, DynamicObject> basicOfRawIds = Maps.newHashMapWithExpectedSize(copy.size());
            // 申报信息
            Set<Long> basicIds = Sets.newHashSetWithExpectedSize(copy.size());
            for (int i = 0; i < copy.size(); i++) {
                DynamicObject object = copy.get(i);
                // The status is converted before the row is added back, and the same conversion is
                // applied to each raw record used for a child row.
                TaxTaskGuideOpEnum.convertStatus(object);
                data.add(object);
                // Sequence number across pages: with start 20, the first row gets "21" and its
                // child rows "21.1", "21.2" and so on.
                String customSeq = (i + start + 1) + "";
                if (keySet.contains("customseq")) {
                    object.set("customseq", customSeq);
                }
                long id = object.getLong("id");
                List<DynamicObject> rawRows = groupByTaxData.get(id);
                // The income item comes from the row's tax category on the loaded task and is
                // applied to the row and, below, to its child rows; without the task it is empty.
                String incomeItem = taxTask == null ? null : taxTask.getTaxCategory(object.getLong("taxcategory.id")).getIncomeItemLocaleString();
                boolean hasIncomeItem = keySet.contains("incomeitem");
                if (hasIncomeItem) {
                    object.set("incomeitem", incomeItem);
                }
                // Captured only when the tax unit name is shown, so child rows can reuse the
                // parent's unit.
                Object taxUnit = null;
                if (keySet.contains("taxunit.name")) {
                    taxUnit = object.get("taxunit");
                }

                // A row with no raw data keeps its own values and gets no child rows.
                if (CollectionUtils.isEmpty(rawRows)) {
                    // 无需多余复制
                    continue;
                }
                // 如果引用的数据都是别人用过的，就需要创建副本再进行显示；都没有人用过，就更新状态和日期
                boolean containSrcStatus = keySet.contains("taxdatabasic.srcstatus");
                boolean containCalTaskGetDate = keySet.contains("taxdatabasic.caltaskgetdate");
                if (containSrcStatus || containCalTaskGetDate) {
                    // With one raw record, the first row seen with a given basic id updates its
                    // own basic object and registers it under the raw record's basic id. A later
                    // row sharing that basic id gets a copy shared by all rows whose raw basic id
                    // matches, so its update does not overwrite what the earlier row shows. E.g.
                    // rows A and B both on basic 10, raw basic 100 and 200: A edits basic 10, B
                    // gets a new copy for 200.
                    if (rawRows.size() == 1) {
                        DynamicObject taxDataBasic = object.getDynamicObject("taxdatabasic");
                        long basicId = taxDataBasic.getLong("id");
                        DynamicObject rawDataBasic = rawRows.get(0).getDynamicObject("taxdatabasic");
                        long rawBasicId = rawDataBasic.getLong("id");
                        DynamicObject taxDataBasicNew;
                        if (!basicIds.add(basicId)) {
                            taxDataBasicNew = basicOfRawIds.computeIfAbsent(rawBasicId, rawId -> {
                                DynamicObject res = (DynamicObject) taxDataBasic.getDataEntityType().createInstance();
                                HRDynamicObjectUtils.copy(taxDataBasic, res);
                                return res;
                            });
                            object.set("taxdatabasic", taxDataBasicNew);
                        } else {
                            basicOfRawIds.put(rawBasicId, taxDataBasic);
                            taxDataBasicNew = taxDataBasic;
                        }
                        // 一对一情况更新状态和日期，一对多 也就是一个申报数据对应多个引擎基数，就不更新原对象，新建对象处理
                        if (containSrcStatus) {
                            taxDataBasicNew.set("srcstatus", rawRows.get(0).get("taxdatabasic.srcstatus"));
                        }
                        if (containCalTaskGetDate) {
                            taxDataBasicNew.set("caltaskgetdate", rawRows.get(0).get("taxdatabasic.caltaskgetdate"));
                        }
                    } else if (rawRows.size() > 1) {
                        // With several raw records no single status or date applies, so the row
                        // gets its own copy with a blank status and a null date, and the shared
                        // basic object stays unchanged.
                        DynamicObject taxDataBasic = object.getDynamicObject("taxdatabasic");
                        DynamicObject taxDataBasicNew = (DynamicObject) taxDataBasic.getDataEntityType().createInstance();
                        HRDynamicObjectUtils.copy(taxDataBasic, taxDataBasicNew);
                        if (containSrcStatus) {
                            taxDataBasicNew.set("srcstatus", "");
                        }
                        if (containCalTaskGetDate) {
                            taxDataBasicNew.set("caltaskgetdate", null);
                        }
                        object.set("taxdatabasic", taxDataBasicNew);
                    }

                }


                // With exactly one raw record the parent row already holds its values, so no child
                // row is added and "srcrefnum" is not set.
                if (rawRows.size() == 1) {
                    continue;
                }
                // 为1的时候就不需要
                if (keySet.contains("srcrefnum")) {
                    // "2" marks an expanded row whose child rows follow, "1" a collapsed row whose
                    // child rows are skipped; when the column is not shown, child rows are added
                    // regardless of the collapse set.
                    if (collapseId == null || !collapseId.contains(id)) {
                        object.set("srcrefnum", "2");
                    } else {
                        object.set("srcrefnum", "1");
                        continue;
                    }
                }
                for (int j = 0; j < rawRows.size(); j++) {
                    DynamicObject raw = rawRows.get(j);
                    DynamicObject instance = data.addNew();
                    // 引擎基数行的id取相反数，用于区分税款所属期数据
                    instance.set("id", -raw.getLong("id"));
                    TaxTaskGuideOpEnum.convertStatus(raw);
                    for (String listFieldKey : fieldKeys) {
                        if (listFieldKey.startsWith("it_")
                                || listFieldKey.equals("fseq")
                                || listFieldKey.startsWith("itc_taxdata")) {
                            continue;
                        }
                        // Null and plain values are copied as they are; a base data value is
                        // rebuilt as an instance of the list type's complex type, copying only the
                        // properties whose names exist on both.
                        Object value = raw.get(listFieldKey);
                        if (value == null || !complexProps.contains(listFieldKey)) {
                            instance.set(listFieldKey, value);
                            continue;
                        }
                        // 子级回写
                        DynamicObject srcObj = (DynamicObject) value;
                        // The cast expects the list type's property for this key to be a base data
                        // property.
                        BasedataProp property = (BasedataProp) objectType.getProperty(listFieldKey);
                        IDataEntityType complexType = property.getComplexType();
                        DynamicObject targetObj = (DynamicObject) complexType.createInstance();
                        DataEntityPropertyCollection srcProps = srcObj.getDataEntityType().getProperties();
                        DataEntityPropertyCollection targetProps = complexType.getProperties();
                        for (IDataEntityProperty targetProp : targetProps) {
                            IDataEntityProperty srcProp = srcProps.get(targetProp.getName());
                            if (srcProp != null) {
                                targetProp.setValue(targetObj, srcProp.getValue(srcObj));
                            }
                        }
                        instance.set(listFieldKey, targetObj);
                        // 子级属性的id在筛选等等 非常频繁使用
                        instance.set(listFieldKey + "_id", raw.get(listFieldKey + ".id"));
                    }
                    // 引擎基数 - 申报项目回写
                    DynamicObjectCollection entry = raw.getDynamicObjectCollection("entryentity");
                    // Only entries whose item belongs to the current tab are written, matching the
                    // parent row's write-back.
                    for (DynamicObject dynamicObject : entry) {
                        String itemId = dynamicObject.getString("taxitem.id");
                        // 显示字段里选择的项目只回写值
                        if (itemProps.contains(itemId)) {
                            instance.set("it_" + itemId, dynamicObject.getString(propNameOfTaxValue()));
                        }

                    }
                    // Child rows take the parent's tax unit and income item so those columns are
                    // not blank.
                    if (taxUnit != null) {
                        instance.set("taxunit", taxUnit);
                    }
                    if (hasIncomeItem) {
                        instance.set("incomeitem", incomeItem);
                    }
                    // Two leading spaces and a dotted suffix set child rows apart from parents,
                    // e.g. "  21.2" for the second child of row 21.
                    if (keySet.contains("customseq")) {
                        instance.set("customseq", "  " + customSeq + "." + (j + 1));
                    }
                }
            }
            return data;
        }
    }

    /**
     * 为列表的数据填充申报项目
     *
     * @param mainType   entityType
     * @param listFields 列表的 列对应的FILED 字段
     * @return 收集的 申报项目的id
     */
    private Set<String> addItemProps(DynamicObjectType mainType, Set<String> listFields) {
        // First adds a text property for every shown key the type lacks, then an "it_" property
        // for every item of the current tab. The result holds all those item ids as strings,
        // including items whose property already existed; e.g. item 301 yields "301" and property
        // "it_301".
        List<TaxItemEntity> taxItems = TaxDataForStepsList.this.taxItemEntities();
        DataEntityPropertyCollection properties = mainType.getProperties();
        // 可能已经创建了新的动态属性
        for (String listField : listFields) {
            if (properties.containsKey(listField)) {
                continue;
            }
            TextProp property = new TextProp();
            property.setName(listField);
            mainType.addProperty(property);
        }
        Set<String> result = new HashSet<>(taxItems.size());
        for (TaxItemEntity taxItem : taxItems) {
            String number = "it_" + taxItem.getId();
            result.add(taxItem.getId() + "");
            if (properties.containsKey(number)) {
                continue;
            }
            TextProp property = new TextProp();
            property.setName(number);
            mainType.addProperty(property);
        }
        return result;
    }

    /**
     * 缓存前端确认相关的请求参数
     *
     * @param opEnum         运算的枚举。 与{@code recoverRefDataFromCache} 对应,先执行{@code cacheDataBeforeFrontConfirmRef}
     * @param result         传入的 待处理的数据
     * @param taxTaskEntity  任务信息
     * @param stepCaseInfo   计税组的选择信息
     */
    protected void cacheDataBeforeFrontConfirmRef(TaxTaskGuideOpEnum opEnum, BatchResult<DynamicObject> result,
                                                  TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Overwrites whatever an earlier request left under "dataOfPrevRequest"; the V1 variant
        // writes the same key, so only the latest of either is kept.
        SITPageCache pageCache = new SITPageCache(getView());
        TaxTaskGuideCacheData from = TaxTaskGuideCacheData.from(result, taxTaskEntity, stepCaseInfo, opEnum);
        pageCache.put("dataOfPrevRequest", from);
    }

    /**
     * 缓存前端确认相关的请求参数
     *
     * @param opEnum         运算的枚举。 与{@code recoverRefDataFromCache} 对应,先执行{@code cacheDataBeforeFrontConfirmRef}
     * @param result         传入的 待处理的数据
     * @param taxTaskEntity  任务信息
     * @param stepCaseInfo   计税组的选择信息
     */
    protected void cacheDataBeforeFrontConfirmRefV1(TaxTaskGuideOpEnum opEnum, BatchResult<Long> result,
                                                  TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Same cache entry as cacheDataBeforeFrontConfirmRef, built from a result of ids through
        // fromV1.
        SITPageCache pageCache = new SITPageCache(getView());
        TaxTaskGuideCacheData from = TaxTaskGuideCacheData.fromV1(result, taxTaskEntity, stepCaseInfo, opEnum);
        pageCache.put("dataOfPrevRequest", from);
    }

    /**
     * 从缓存恢复页面前置数据
     *
     * @param opEnum 运算的枚举。 与{@code cacheDataBeforeFrontConfirmRef} 对应,先执行{@code cacheDataBeforeFrontConfirmRef}
     */
    protected TaxTaskGuideCacheData recoverRefDataFromCache(TaxTaskGuideOpEnum opEnum) {
        SITPageCache pageCache = new SITPageCache(getView());
        // Returns null when nothing was cached, e.g. when no confirm prompt preceded this call.
        TaxTaskGuideCacheData from = pageCache.get("dataOfPrevRequest", TaxTaskGuideCacheData.class);
        if (from == null) {
            return null;
        }
        // 避免由于外部处理导致的数据变更。
        TaxTaskGuideServiceHelper.recoverDataFromDb(from, opEnum,
                ((BillList) getControl("billlistap")).getSelectedRows());
        return from;
    }

    /**
     * 显示申报的第二次确认
     *
     */
    protected void showConfirmMsgV1(BatchResult<Long> result, TaxTaskGuideOpEnum opEnum, TaxTaskEntity taxTaskEntity,
                                    TaxTaskGuideStepCaseInfo stepCaseInfo){
        // The request data is cached before the prompt so the handler for "confirm:" plus the op
        // code can restore it with recoverRefDataFromCache.
        cacheDataBeforeFrontConfirmRefV1(opEnum, result, taxTaskEntity, stepCaseInfo);
        String message = opEnum.confirmMsgI18n();
        // For rolling back a lock by person, the confirmation text is formatted with the name of
        // the group (the category on category tabs) on the current tab.
        if (TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON == opEnum) {
            TaxGroupEntity grp = taxTaskEntity.getTaxGroup(stepCaseInfo.getTabValue());
            LocaleString grpName = tabByGroup() ? grp.getNameLocaleString() : taxTaskEntity.getTaxCategory(stepCaseInfo.getTabValue()).getNameLocaleString();
            message = MessageFormat.format(message, grpName);
        }
        // A warning result replaces the default confirm text with its own message.
        if (ResultStatusEnum.WARN.getCode() == result.getStatus()) {
            message = result.getMessage();
        }

        getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(CLOSE_CALLBACK_PREFIX_CONFIRM + CLOSE_CALLBACK_ACT_ID_SPLIT + opEnum.getCode(), this));
    }

    /**
     * 显示申报的第二次确认
     *
     */
    protected void showConfirmMsg(BatchResult<DynamicObject> result, TaxTaskGuideOpEnum opEnum, TaxTaskEntity taxTaskEntity,
                                  TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Same flow as showConfirmMsgV1 for results that carry data objects, without the group
        // name formatting.
        cacheDataBeforeFrontConfirmRef(opEnum, result, taxTaskEntity, stepCaseInfo);
        String message = opEnum.confirmMsgI18n();
        if (ResultStatusEnum.WARN.getCode() == result.getStatus()) {
            message = result.getMessage();
        }

        getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(CLOSE_CALLBACK_PREFIX_CONFIRM + CLOSE_CALLBACK_ACT_ID_SPLIT + opEnum.getCode(), this));
    }

    /**
     * 显示申报的结果信息
     *
     * @param result 操作结果
     */
    protected void showResultMsgAfterOp(BatchResult<DynamicObject> result, TaxTaskGuideOpEnum opEnum) {
        // A failed batch only shows its message; otherwise the list is refreshed before the
        // summary is shown.
        if (!result.isSuccess()) {
            showErrorMsg(result, opEnum);
            return;
        }
        this.getView().invokeOperation("refresh");
        List<ResultItem<DynamicObject>> failResult = result.getFailResultOriginal();
        List<DynamicObject> successResult = result.getSuccessResult();
        // 没有失败数据
        if (CollectionUtils.isEmpty(failResult)) {
            String msg = ResManager.loadKDString("{0}操作完成，成功{1}条。", "TaxTaskGuideStep1Plugin_3", "sit-itc-formplugin", opEnum.loadKDString(), successResult.size());
            this.getView().showSuccessNotification(msg);
            SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), msg);
        } else {
            int successSize = successResult.size();
            int failSize = failResult.size();

            int failSizeOld = failSize;
            int totalSize = failSize + successSize;

            Map<Integer, List<DynamicObject>> status = result.failDataGroupByStatus();

            // Failures whose status code is below ERROR are moved to the success count. E.g. 8
            // successes and 4 failures, one of them a warning: total 12, success 9, fail 3. The
            // result form still lists all 4 messages, because the loop below uses the original
            // failure count.
            for (Map.Entry<Integer, List<DynamicObject>> entry : status.entrySet()) {
                // 低于错误级别的状态也计入成功次数
                if (entry.getKey() < ResultStatusEnum.ERROR.getCode()) {
                    int size = entry.getValue().size();
                    failSize -= size;
                    successSize += size;
                }
            }
            String title = ResManager.loadKDString("{0}操作完成，共{1}条，成功{2}条，失败{3}条", "TaxTaskGuideStep1Plugin_6", "sit-itc-formplugin", opEnum.loadKDString(),
                    totalSize, successSize, failSize);
            SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), title);
            List<String> allMsg = new ArrayList<>(failSizeOld);
            for (int i = 0; i < failSizeOld; i++) {
                String message = failResult.get(i).getMessage();
                DynamicObject data = failResult.get(i).getData();
                allMsg.add(opEnum.resultLoadKDString(message, data.get("taxfile.number"), data.get("taxfile.person.name")));
            }
            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(opEnum.loadKDString(),
                    title, allMsg);
            // For END the result form gets a close callback with the op's button flag so this
            // plugin is called back when it closes.
            if (TaxTaskGuideOpEnum.END == opEnum) {
                parameter.setCloseCallBack(new CloseCallBack(this, TaxTaskGuideOpEnum.END.getBtnFlag()));
            }
            getView().showForm(parameter);
        }
    }

    /**
     * 显示报错的错误信息
     */
    protected void showErrorMsg(BatchResult<?> result, TaxTaskGuideOpEnum opEnum) {
        // The default ignores opEnum and shows only the result message; subclasses can override to
        // react per operation.
        this.getView().showTipNotification(result.getMessage());
    }

    /**
     * 打开引擎基数选择界面（旧版）
     */
    protected void showFormOfDataSrcSelectOld(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Opens the raw data form modally with the tab value as category id, plus taxpayer type,
        // country, task and tax unit ids; the close callback is registered by class name with the
        // plain select prefix.
        FormShowParameter parameter = new FormShowParameter();
        // 打开税源明细界面
        parameter.setFormId("ITC_TAXRAWDATAf7");
        // 传递更多的参数
        Long tabValue = stepCaseInfo.getTabValue();
        parameter.setCustomParam("categoryId", tabValue);
        parameter.setCustomParam("taxpayerTypeId", taxTaskEntity.getTaxCategory(tabValue).getTaxpayerTypeId());
        parameter.setCustomParam("countryId", taxTaskEntity.getCountryId());
        parameter.setCustomParam("taxTaskId", taxTaskEntity.getId());
        parameter.setCustomParam("taxUnitIds", taxTaskEntity.taxUnitIds());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack cb = new CloseCallBack(this.getClass().getName(), CLOSE_CALLBACK_PREFIX_SELECT);
        parameter.setCloseCallBack(cb);
        this.getView().showForm(parameter);
    }

    /**
     * 打开引擎基数选择列表
     */
    protected void showFormOfDataSrcSelect(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Opens the raw data list modally, limited by the filters below to the current category,
        // task and year-month, with status "E" excluded.
        ListShowParameter parameter = new ListShowParameter();
        // 打开税源明细界面
        parameter.setBillFormId("itc_taxrawdata");
        // 传递更多的参数
        Long tabValue = stepCaseInfo.getTabValue();
        parameter.setCustomParam("taxCategoryId", tabValue);
        parameter.setCustomParam("taxTaskId", taxTaskEntity.getId());

        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("taxcategory.id", "=", tabValue));
        filters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        filters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
        filters.add(new QFilter("status", "!=", "E"));
        // 本地计算任务的，要过滤状态
        if (taxTaskEntity.isLocalCal()) {
            filters.add(new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.YES.getCode()));
        }
        // 不使用作废数据
        filters.add(new QFilter("taxdatabasic.status", "!=", "E"));
        // 过滤业务状态
        filters.add(new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.TO_DEL.getCode()));

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack cb = new CloseCallBack(this.getClass().getName(), CLOSE_CALLBACK_PREFIX_SELECT);
        parameter.setCloseCallBack(cb);
        this.getView().showForm(parameter);
    }

    /**
     * 打开计算任务选择界面
     */
    protected void showFormOfCalTaskSelect(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        FormShowParameter parameter = new FormShowParameter();

        // 添加单据数量的判断
        BillList billList = this.getView().getControl("billlistap");
        // Stops with a tip when the list has no rows.
        if (billList.queryBillDataCount() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据。", "TaxTaskGuideStepsPlugin_2",
                    "sit-itc-formplugin", new Object[0]));
            LOGGER.info("QRS_billList----size---0----");
            return;
        }

        // 打开计算任务选择界面
        if (TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK == opEnum) {
            parameter.setFormId("itc_selectrawcaltask_rf");
        }else{
            parameter.setFormId("itc_selectrawcaltask");
        }
        // 传递更多的参数
        List<Long> ids = TaxTaskServiceHelper.loadRawCalTaskIds(taxTaskEntity, stepCaseInfo);
        parameter.setCustomParam("rawCalTaskIds", ids);
        parameter.setCustomParam("opEnum",opEnum.name());
        if ("ROLLBACK_LOCK_BY_TASK".equals(opEnum.name())) {
            parameter.setCaption(ResManager.loadKDString("撤销锁定操作确认",
                    "RawCalTaskForTaxGuidePlugin_4", "sit-itc-formplugin", new Object[0]));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack cb = new CloseCallBack(this.getClass().getName(), CLOSE_CALLBACK_PREFIX_CAL_TASK + opEnum.name());
        parameter.setCloseCallBack(cb);
        this.getView().showForm(parameter);
    }

    /**
     * 打开报税单位选择界面
     */
    protected void showFormOfTaxUnitSelect(Map<Long, String> taxUnitMap, TaxTaskGuideOpEnum opEnum, String description) {
        FormShowParameter parameter = new FormShowParameter();

        // 打开报税单位选择界面
        parameter.setFormId("itc_selecttaxunit");
        // 传递更多的参数
        parameter.setCustomParam("description",description);
        // The id-to-name map is passed as a JSON string in the custom parameter.
        String json = SerializationUtils.toJsonString(taxUnitMap);
        parameter.setCustomParam("taxUnitMap", json);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack cb = new CloseCallBack(this.getClass().getName(), CLOSE_CALLBACK_PREFIX_TAX_UNIT + opEnum.name());

        parameter.setCloseCallBack(cb);

        this.getView().showForm(parameter);
    }


    /**
     * 按报税单位确认：多个单位时打开单位选择界面，只有一个单位时直接弹出确认
     */
    protected void showConfirmMsgForTaxUnit(TaxTaskEntity taxTaskEntity, TaxTaskGuideOpEnum opEnum, String msg,
                                            TaxTaskGuideStepCaseInfo stepCaseInfo) {

        Map<Long, String> taxUnitMap = getTaxUnit(taxTaskEntity, stepCaseInfo, opEnum);

        // More than one unit opens the selection form; none shows a no-data tip; exactly one goes
        // straight to the confirm prompt.
        if (null != taxUnitMap && taxUnitMap.size() > 1) {
            showFormOfTaxUnitSelect(taxUnitMap, opEnum, msg);
        } else if (null == taxUnitMap || taxUnitMap.size() ==0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据",
                    "TaxTaskGuideStep2Plugin_5", "sit-itc-formplugin", new Object[0]));
            LOGGER.info("QRS_taxUnit----size---0----");
        } else {
            Long taxUnitId = null;
            // The map has exactly one entry here, so the loop leaves its key in taxUnitId.
            for (Map.Entry<Long, String> entry : taxUnitMap.entrySet()) {
                taxUnitId = entry.getKey();
            }
            SITPageCache pageCache = new SITPageCache(getView());
            // The chosen unit is cached under "taxUnitId" for the confirm handler.
            pageCache.put("taxUnitId", taxUnitId);

            this.getView().showConfirm(opEnum.confirmMsgI18n(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CLOSE_CALLBACK_PREFIX_CONFIRM + CLOSE_CALLBACK_ACT_ID_SPLIT + opEnum.getCode(), this));

            // A warning result with no data carries the message into the same cache entry that
            // showConfirmMsg writes.
            BatchResult<DynamicObject> result = new BatchResult(false, null)
                    .ofStatus(ResultStatusEnum.WARN.getCode()).ofMessage(msg);

            cacheDataBeforeFrontConfirmRef(opEnum, result, taxTaskEntity, stepCaseInfo);
        }
    }

    private Map<Long, String> getTaxUnit(TaxTaskEntity taxTask, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        // Units are picked by tax file count and declare status, narrowed for ROLLBACK_IMPORT, and
        // then narrowed by permission for users who are not super users.
        Long[] ids = taxTask.taxUnitIds();

        Map<Long, TaxUnitEntity> taxUnitMap = taxTask.getTaxUnitMap();
        Map<Long, String> map = new HashMap<>(ids.length);

        // Rolling back a declaration offers only units that have tax files and a declare status of
        // YES; every other op offers units with tax files whose status is not YES.
        if (TaxTaskGuideOpEnum.ROLLBACK_DECLARE == opEnum) {

            for (Long id : ids) {
                TaxUnitEntity taxUnit = taxUnitMap.get(id);
                String declareStatus = taxUnit.getDeclareStatus();
                int taxFileNum = taxUnit.getTaxFileNum();
                if (taxFileNum > 0 && YesOrNoEnum.YES.getCode().equals(declareStatus)) {
                    map.put(id, taxUnit.localName());
                }
            }
        } else {
            for (Long id : ids) {
                TaxUnitEntity taxUnit = taxUnitMap.get(id);
                String declareStatus = taxUnit.getDeclareStatus();
                LOGGER.info("-----QRS______extraProp--{}",declareStatus);
                int taxFileNum = taxUnit.getTaxFileNum();
                if (taxFileNum > 0 && !YesOrNoEnum.YES.getCode().equals(declareStatus)) {
                    String taxUnitName = taxUnit.localName();
                    map.put(id, taxUnitName);
                    LOGGER.info("-----QRS______taxUnit--{}",taxUnitName);
                }
            }

            if (TaxTaskGuideOpEnum.ROLLBACK_IMPORT == opEnum) {
                Set<Long> rollbackTaxUnitIds = TaxTaskGuideServiceHelper.getTaxUnitMapForRollImport(taxTask, stepCaseInfo);
                // A null rollback set or an empty candidate map returns null, which the caller
                // treats like an empty map.
                if (null == rollbackTaxUnitIds) {
                    return null;
                }
                if (CollectionUtils.isEmpty(map)) {
                    return null;
                }
                HashMap<Long, String> newMap = Maps.newHashMapWithExpectedSize(map.size());

                // Keeps only candidates that are also in the rollback set.
                for (Map.Entry<Long, String> entry : map.entrySet()) {
                    if (rollbackTaxUnitIds.contains(entry.getKey())) {
                        newMap.put(entry.getKey(), entry.getValue());
                    }
                }
                map = newMap;
                LOGGER.info("-----newMap--{}",newMap.size());
            }
        }
        // Super users keep the full map; for others the map is cut to the units the permission
        // lookup returns.
        if (!SITPermissionServiceHelper.isSuperUser()) {
            Set<Long> permItem = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(),
                    "17/+CT1QBPNP", "itc_taxdata", "47150e89000000ac");
            // 为空说明没有配权限项
            if (permItem != null) {
                map.keySet().retainAll(permItem);
                LOGGER.info("-----QRS______no taxunit permission");
            }
        }
        return map;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Only the tax file number filter gets the organization filter for tax files; other fields
        // are left unchanged.
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "taxfile.number":
                // 列表出的数据是经过了组织权限过滤的
                List<QFilter> numberFilters = args.getQfilters();
                TaxTaskGuideViewFilter.addOrgFilterForTaxFile(numberFilters);
                break;
            default:
        }
    }

}
