/*
 * Builds the individual income tax difference report list on top of TaxDataForStep70List. For each
 * qualifying tax item it adds a column group with three text columns: tax bureau result,
 * calculated result and difference. A custom data provider fills those columns from the
 * itc_taxdata entry rows of the page being shown. The keys rp_<itemId>_t, _c and _d tie the work
 * together: column creation, the property extension in addItemProps and extEntityType, and the row
 * filling in getData all build the same keys, so a renamed suffix in one place leaves cells empty.
 * Two list operations start an asynchronous export of the report and open the current user's
 * export log for this task.
 */
package kd.sit.itc.formplugin.web.taskguide;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideDifferenceReportDownLoadTask;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @description: 个税差异报表列表
 */
public class TaxDataDiffReportList extends TaxDataForStep70List {
    /**
     * Tax item ids for which isCalDifference returns false, so beforeCreateListColumns never
     * builds difference columns for them.
     */
    private final Set<Long> noCalDiffItemIds = Sets.newHashSet(1123912110976296960L, 1123912111093736448L);
    /**
     * Comma-joined id text; beforeCreateListColumns searches it with String.contains on the item
     * id's decimal text rather than splitting it into a set.
     */
    private static final String FILTER_ITEM = "1123912112880510976,1287527446161246208,1123912110850466816,1123912110976296960,1123912111093736448";

    /**
     * A tax item gets a column group only if it is not an income item, is not in noCalDiffItemIds,
     * is not listed in FILTER_ITEM, has an amount or number data type, and has the RETURN calc-tax
     * type. Both ids in noCalDiffItemIds also appear in FILTER_ITEM, so either check drops them.
     */
    @Override public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<TaxItemEntity> taxItemEntities = taxItemEntities();
        List<IListColumn> allColumn = args.getListColumns();
        List<ListColumnGroup> groupColumns = args.getListGroupColumns();

        for (TaxItemEntity taxItem : taxItemEntities) {
            if (taxItem.isIncomeItem() || !isCalDifference(taxItem)) {
                continue;
            }
            if (FILTER_ITEM.contains(String.valueOf(taxItem.getId()))) {
                continue;
            }
            if ((SitDataTypeEnum.AMOUNT.getId() == taxItem.getDatatypeId() || SitDataTypeEnum.NUMBER.getId() == taxItem.getDatatypeId()) && CalTaxTypeEnum.RETURN.getId() == taxItem.getCaltaxtypeId()) {
                createTaxItemGroupColumnList(allColumn, groupColumns, taxItem);
            }
        }
    }

    /**
     * For a tax item with id 5 this builds group rp_5 with child columns rp_5_t, rp_5_c and
     * rp_5_d. Each child goes both into the group's items and into the flat column list, and the
     * group goes into the group list, so the grid shows the three columns under the item's
     * localized name.
     */
    private void createTaxItemGroupColumnList(List<IListColumn> columns, List<ListColumnGroup> groupColumns, TaxItemEntity taxItem) {
        String key = "rp_" + taxItem.getId();
        ListColumnGroup listColumnGroup = new ListColumnGroup();
        List<Control> items = new ArrayList<>();
        listColumnGroup.setKey(key);
        listColumnGroup.setName(LocaleString.fromMap(taxItem.getName()));
        listColumnGroup.setParentViewKey("gridview");
        listColumnGroup.setVisible(63);

        // The three captions are localized through ResManager under the sit-itc-formplugin
        // resource keys, so their text is looked up at runtime and the Chinese literals are only
        // defaults.
        String taxRes = ResManager.loadKDString("税局结果", "TaxDataDiffReportList_0", "sit-itc-formplugin");
        String calRes = ResManager.loadKDString("计算结果", "TaxDataDiffReportList_1", "sit-itc-formplugin");
        String diffRes = ResManager.loadKDString("差值", "TaxDataDiffReportList_2", "sit-itc-formplugin");

        ListColumn itemValueCol = createListColumn(taxRes, key + "_t", listColumnGroup);
        items.add(itemValueCol);

        ListColumn calValueCol = createListColumn(calRes, key + "_c", listColumnGroup);
        items.add(calValueCol);

        ListColumn diffValueCol = createListColumn(diffRes, key + "_d", listColumnGroup);
        items.add(diffValueCol);
        listColumnGroup.getItems().addAll(items);

        // The group is wrapped in a one-element list and appended with addAll; the effect is the
        // same as adding the single group.
        List<ListColumnGroup> newGroupColumnList = new ArrayList<>();
        newGroupColumnList.add(listColumnGroup);

        columns.add(itemValueCol);
        columns.add(calValueCol);
        columns.add(diffValueCol);
        groupColumns.addAll(newGroupColumnList);
    }

    /**
     * Every difference column is a ComboListColumn whose list field key, field name and control
     * key are all the same column key. That key is how getData later finds the matching row
     * property. Column filtering and column sorting are turned off, and the parent view key is
     * taken from the group.
     */
    private ListColumn createListColumn(String columnName, String columnKey, Container parentContainer) {
        ListColumn col = new ComboListColumn();
        col.setListFieldKey(columnKey);
        col.setCaption(new LocaleString(columnName));
        col.setFieldName(columnKey);
        col.setParent(parentContainer);
        col.setParentViewKey(parentContainer.getKey());
        col.setKey(columnKey);
        col.setVisible(1 + 2 + 8);
        col.setColumnFilter(false);
        col.setColumnOrder(false);
        return col;
    }

    @Override public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The parent's setup runs first and its provider is then replaced, so this list always
        // reads through TaxDiffReportDataProviderImpl.
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new TaxDiffReportDataProviderImpl());
    }

    private class TaxDiffReportDataProviderImpl extends ListDataProvider {
        /**
         * When no sort is chosen, or the sort is just the default "id", rows are ordered by tax
         * unit id and then tax file number. Any other user-chosen order is returned unchanged.
         */
        @Override public String getOrderByExpr() {
            String order = super.getOrderByExpr();
            if (StringUtils.isEmpty(order) || "id".equals(order)) {
                order = "taxfile.taxunit.id asc, taxfile.number asc";
            }
            return order;
        }

        @Override public DynamicObjectCollection getData(int start, int limit) {
            // The provider and the page cache are handed to the helper before any rows are loaded,
            // so the current filter and order are stored for later use in the view.
            TaxTaskGuideViewHelper.cacheFilterAndOrderBy(this, getView().getPageCache());
            DynamicObjectCollection data = super.getData(start, limit);
            // An empty page is returned at once, without extending the row type or querying
            // entries.
            if (CollectionUtils.isEmpty(data)) {
                return data;
            }

            List<ListField> listFields = getListFields();
            DynamicObjectType objectType = data.getDynamicObjectType();
            // A linked set keeps the list field keys in column order and drops duplicates before
            // they become row properties.
            Set<String> keySet = Sets.newLinkedHashSetWithExpectedSize(listFields.size());
            listFields.forEach(field -> {
                String listFieldKey = field.getListFieldKey();
                keySet.add(listFieldKey);
            });
            // The row type must have a property for every list field and every rp_ key before
            // dataObj.set is called below.
            addItemProps(objectType, keySet);

            // Rows are indexed by id; if two rows share an id, the first one is kept and the
            // second is ignored.
            Map<Long, DynamicObject> dataMap = data.stream()
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (first, second) -> first));

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
            // One query loads the entry rows (item id, tax result, calculated value, difference)
            // for all ids on the current page, rather than one query per row.
            DynamicObject[] loadedRows = serviceHelper.query("id,entryentity.taxitem.id,entryentity.taxitem,entryentity.itemvalue,entryentity.calvalue,entryentity.diffvalue", new QFilter[] {new QFilter("id", "in", dataMap.keySet())});

            // The tax task comes from the form's taxTaskId custom parameter; when the load gives
            // no data, incomeitem is set to null for every row.
            Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
            TaxTaskEntity taxTask = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId).getData();

            // If the row type has no customseq property, the page is returned with neither
            // sequence numbers nor rp_ values filled in.
            if (!data.getDynamicObjectType().getProperties().containsKey("customseq")) {
                return data;
            }
            setCustomSeq(data, start);
            for (DynamicObject queryObj : loadedRows) {
                DynamicObject dataObj = dataMap.get(queryObj.getLong("id"));
                DynamicObjectCollection entry = queryObj.getDynamicObjectCollection("entryentity");
                String incomeItem = taxTask == null ? null : taxTask.getTaxCategory(dataObj.getLong("taxcategory.id")).getIncomeItemLocaleString();
                dataObj.set("incomeitem", incomeItem);
                // Entries are written only for items whose rp_<id>_t property exists on the row
                // type; values are stored as strings.
                for (DynamicObject dynamicObject : entry) {
                    String itemId = dynamicObject.getString("taxitem.id");
                    if (dataObj.getDataEntityType().getProperties().containsKey("rp_" + itemId + "_t")) {
                        String itemvalue = dynamicObject.getString("itemvalue");
                        String calvalue = dynamicObject.getString("calvalue");
                        String diffvalue = dynamicObject.getString("diffvalue");
                        dataObj.set("rp_" + itemId + "_t", itemvalue);
                        dataObj.set("rp_" + itemId + "_c", calvalue);
                        // When both the tax and calculated values are blank, the stored difference
                        // is copied as it is, blank included. Otherwise a blank difference is
                        // shown as "0.00"; for example, tax "120.00" with calculated "" and no
                        // stored diff shows 0.00.
                        if (StringUtils.isBlank(itemvalue) && StringUtils.isBlank(calvalue)) {
                            dataObj.set("rp_" + itemId + "_d", diffvalue);
                        } else {
                            dataObj.set("rp_" + itemId + "_d", StringUtils.isBlank(diffvalue) ? "0.00" : diffvalue);
                        }
                    }
                }
            }
            return data;
        }
    }

    /**
     * Numbers rows from start plus one: with start 20 and three rows, customseq becomes 21, 22 and
     * 23, so numbering carries on across pages.
     */
    private void setCustomSeq(DynamicObjectCollection data, int start) {
        for (DynamicObject obj : data) {
            start++;
            obj.set("customseq", start);
        }
    }

    /**
     * Adds a TextProp for each list field key the type lacks. It then adds _t, _c and _d text
     * properties for every tax item, not only those shown as columns, skipping an item when its _t
     * key already exists.
     */
    private void addItemProps(DynamicObjectType mainType, Set<String> listFields) {
        List<TaxItemEntity> taxItems = taxItemEntities();
        DataEntityPropertyCollection properties = mainType.getProperties();
        for (String listField : listFields) {
            if (properties.containsKey(listField)) {
                continue;
            }
            TextProp property = new TextProp();
            property.setName(listField);
            mainType.addProperty(property);
        }
        for (TaxItemEntity taxItem : taxItems) {
            String number = "rp_" + taxItem.getId();
            if (!properties.containsKey(number + "_t")) {
                TextProp itemValueProp = new TextProp();
                itemValueProp.setName(number + "_t");
                mainType.addProperty(itemValueProp);
                TextProp calValueProp = new TextProp();
                calValueProp.setName(number + "_c");
                mainType.addProperty(calValueProp);
                TextProp diffValueProp = new TextProp();
                diffValueProp.setName(number + "_d");
                mainType.addProperty(diffValueProp);
            }
        }
    }

    /**
     * When no type is passed in, a clone of the cached itc_taxdata type is extended, so the cached
     * metadata itself is not changed. createPropIndexs is called after all properties are added so
     * that lookups see the new names. A failed clone is rethrown as a KDBizException with a
     * localized message.
     */
    @Override protected MainEntityType extEntityType(MainEntityType extTypeTaxData) {
        try {
            if (extTypeTaxData == null) {
                extTypeTaxData = (MainEntityType)EntityMetadataCache.getDataEntityType("itc_taxdata").clone();
            }
            List<TaxItemEntity> taxItemEntities = taxItemEntities();
            for (TaxItemEntity taxItemEntity : taxItemEntities) {
                String prop = "rp_" + taxItemEntity.getId();
                // This check looks for the bare rp_<id> name, while the properties added below
                // carry the _t, _c and _d suffixes.
                if (extTypeTaxData.getProperties().containsKey(prop)) {
                    continue;
                }
                TextProp itemValueProp = new TextProp();
                itemValueProp.setName(prop + "_t");
                extTypeTaxData.addProperty(itemValueProp);
                TextProp calValueProp = new TextProp();
                calValueProp.setName(prop + "_c");
                extTypeTaxData.addProperty(calValueProp);
                TextProp diffValueProp = new TextProp();
                diffValueProp.setName(prop + "_d");
                extTypeTaxData.addProperty(diffValueProp);
            }
            extTypeTaxData.createPropIndexs();
            return extTypeTaxData;
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("个税差值报表页面实体扩展失败", "TaxDataDiffReportList_8", "sit-itc-formplugin")));
        }
    }

    /**
     * Returns false only for the two ids in noCalDiffItemIds.
     */
    public boolean isCalDifference(TaxItemEntity taxItem) {
        return !noCalDiffItemIds.contains(taxItem.getId());
    }

    /**
     * True only when the entry's itemvalue is non-empty, CalTaxTypeEnum.fromTaxById accepts the
     * item's calc-tax type id, and the item is not an income item.
     */
    public boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem) {
        return !StringUtils.isEmpty(taxDataItem.getString("itemvalue")) && CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId()) && !taxItem.isIncomeItem();
    }

    /**
     * Empty override that does not call super, so the parent's before-close handling does not run
     * for this list.
     */
    @Override public void beforeClosed(BeforeClosedEvent event) {

    }

    @Override protected boolean isNeedRawData() {
        return true;
    }

    @Override protected String tabFilterKey() {
        return "taxcategory.group.id";
    }

    /**
     * The parent's handling runs first; only the export-diff-report and show-export-result
     * operation codes are handled here.
     */
    @Override public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (TaxTaskGuideOpEnum.EXPORT_DIFFREPORT.getCode().equals(operateKey)) {
            exportByList();
        } else if (TaxTaskGuideOpEnum.SHOW_DREXPORT_RESULT.getCode().equals(operateKey)) {
            showExportResult();
        }
    }

    // ========================================== 异步导出差异报表 start ==========================================
    private void exportByList() {
        // If the tax task cannot be resolved from the view, its message is shown as a tip and
        // nothing is exported.
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        if (!taxTaskEntityRes.isSuccess()) {
            getView().showTipNotification(taxTaskEntityRes.getMessage());
            return;
        }
        BillList billList = getControl("billlistap");
        TaskGuideDifferenceReportDownLoadTask task =
            new TaskGuideDifferenceReportDownLoadTask(taxTaskEntityRes.getData(), billList, stepCaseInfo(taxTaskEntityRes.getData()));
        task.setHandleCase(MultiThreadCase.BY_ACTION);
        int total;
        // The export covers the selected rows when there are any; otherwise it covers every row
        // the list query counts. A total of zero stops with a tip.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            total = billList.queryBillDataCount();
        } else {
            total = selectedRows.size();
        }
        if (total == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "TaxDataDiffReportList_4", "sit-itc-formplugin"));
            return;
        }
        // The row total is registered with the task in units of 500, keyed by the request's trace
        // id. The task then runs through the export prepare and data-handling thread pools, and
        // only a failed result is reported to the user.
        task.addData(total, 500).ofKey(RequestContext.get().getTraceId());
        BatchResult<Map<String, Object>> exportResult =
            MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        if (!exportResult.isSuccess()) {
            getView().showErrorNotification(exportResult.getMessage());
        }
    }

    private void showExportResult() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bos_exportlog");
        param.setFormId("bos_list");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // both conditions must apply; a second setFilter would replace the first
        QFilter filter = new QFilter("bizobject", "=", "itc_taxdatadiffreport" + taxTask().getId());
        filter.and(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
        param.getListFilterParameter().setFilter(filter);
        getView().showForm(param);
    }

    /**
     * Reads taxTaskId from the form's custom parameters and loads the task. If the load is not
     * successful, it throws a localized "tax task has been deleted" KDBizException instead of
     * returning null.
     */
    private TaxTaskEntity taxTask() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Long taxTaskId = BaseDataConverter.convert(parameter.getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taskResult = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (taskResult.isSuccess()) {
            return taskResult.getData();
        }
        throw new KDBizException(ResManager.loadKDString("个税任务已被删除。", "TaxDataDiffReportList_5", "sit-itc-formplugin"));
    }
    // ========================================== 异步导出差异报表 end ==========================================

}
