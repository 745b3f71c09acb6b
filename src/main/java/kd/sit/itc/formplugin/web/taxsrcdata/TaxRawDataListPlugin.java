/*
 * Backs the list of tax raw data records for one tax task, whose id arrives as the custom
 * parameter taxTaskId, and widens the list with one text column per tax item of the task's tax
 * category. getEntityType and onGetControl hand the framework a cloned entity type, extended with
 * "it_" plus item id properties, and put the plugin's own bill list and grid into the control
 * tree; beforeCreateListColumns adds matching grouped columns. The private data provider fills
 * those columns per row from the record's entry rows and from a JSON description field. The plugin
 * also starts a multi-threaded export of the listed or selected rows and opens the current user's
 * export logs. billList, gridView and the extended type are built once per plugin instance and
 * reused by later calls.
 */
package kd.sit.itc.formplugin.web.taxsrcdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataDownLoadTask;
import kd.sit.itc.formplugin.web.taskguide.model.TaxDataGuideBillList;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 个税原始数据列表界面
 */
public class TaxRawDataListPlugin extends HRDataBaseList {

    /**
     *  用于获取billlistap控件
     */
    public static final String BILL_LIST_AP = "billlistap";
    /**
     *  用于获取gridview控件
     */
    public static final String GRID_VIEW = "gridview";

    /**
     *  原始列表控件
     */
    private SitEntityTypeBillList billList;

    /**
     *  替换原始列表的表格控件
     */
    private ListGridView gridView;

    /**
     * 缓存动态扩展之后的实体类型
     */
    private MainEntityType extTypeTaxData;

    /**
     * Shows the return-data button only when the task loads, is not ended, is enabled and is not
     * of the local-calculation type; the short-circuit on a failed load keeps the missing task
     * from being read.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> result = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        TaxTaskEntity taxTask = result.getData();
        if (!result.isSuccess() || taxTask.isEnd() || !taxTask.isEnable() || TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTask.getTaxTaskType())) {
            getView().setVisible(Boolean.FALSE, "btn_returndata");
        } else {
            getView().setVisible(Boolean.TRUE, "btn_returndata");
        }
    }

    /**
     * Swaps in plugin-built controls for the two keys; any other key keeps whatever the base class
     * supplied.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        final String key = args.getKey();
        Control customControl = null;
        if (BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        } else if (GRID_VIEW.equals(key)) {
            customControl = createListGridView(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * The list then runs on the extended type, so the dynamic "it_" properties exist when columns
     * and data bind to it.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        args.setNewEntityType(extEntityType());
    }

    /**
     * Hides the columns named by hiddenColumns, then adds one column for each qualifying tax item
     * of the task's category to the flat column list and, where present, to a group.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // The merge function keeps the first column when two columns share a list field key, so
        // duplicate keys can't make toMap throw.
        Map<String, IListColumn> columnsByKey = listColumns.stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, column -> column, (first, second) -> first));
        Set<String> hiddenKeys = hiddenColumns();
        // A null or empty set from hiddenColumns hides nothing; a key with no matching column is
        // skipped.
        if (hiddenKeys != null && !hiddenKeys.isEmpty()) {
            for (String hiddenKey : hiddenKeys) {
                IListColumn column = columnsByKey.get(hiddenKey);
                if (column != null) {
                    // Zero passed to setVisible hides the column.
                    column.setVisible(0);
                }
            }
        }
        // Only groups keyed salary2taxgroup and tax2salarygroup are used; if either is absent, new
        // columns still get added but not grouped there.
        List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();
        ListColumnGroup salary2TaxGroup = null;
        ListColumnGroup tax2SalaryGroup = null;
        if (listGroupColumns != null) {
            for (ListColumnGroup groupColumn : listGroupColumns) {
                if ("salary2taxgroup".equals(groupColumn.getKey())) {
                    salary2TaxGroup = groupColumn;
                } else if ("tax2salarygroup".equals(groupColumn.getKey())) {
                    tax2SalaryGroup = groupColumn;
                }
            }
        }

        List<TaxItemEntity> taxItemEntities = taxItemEntities();
        for (TaxItemEntity taxItem : taxItemEntities) {
            // 收入项不动态添加列
            if (taxItem.isIncomeItem()) {
                continue;
            }
            Long itemId = taxItem.getId();
            // Example: a tax item with id 123 becomes the column key "it_123", the same name
            // extEntityType and the data provider use for its property.
            String key = "it_" + itemId;
            // An existing column with this key, say one from the form design, is left as it is and
            // not duplicated.
            if (columnsByKey.containsKey(key)) {
                continue;
            }
            // 收入1和收入2不动态添加列
            if (SITBaseConstants.INCOME_ITEM_1.equals(taxItem.getId()) || SITBaseConstants.INCOME_ITEM_2.equals(taxItem.getId())) {
                continue;
            }
            ListColumn newColumn;
            // Decimal items get their own display format and show zero values instead of a blank
            // cell; other data types use a plain column.
            if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
                DecimalListColumn decimalColumn = new DecimalListColumn();
                decimalColumn.setDisplayFormatString(taxItem.formatString());
                decimalColumn.setZeroShow(true);
                newColumn = decimalColumn;
            } else {
                newColumn = new ListColumn();
            }
            newColumn.setCaption(LocaleString.fromMap(taxItem.getName()));
            // Sorting and column filtering are off because these keys are not stored fields of
            // itc_taxrawdata.
            newColumn.setColumnOrder(false);
            newColumn.setColumnFilter(false);
            newColumn.setKey(key);
            newColumn.setListFieldKey(key);
            // Items whose calculation type counts as from-tax go under tax2salarygroup; all
            // others, or all items when that group is missing, go under salary2taxgroup if it
            // exists.
            if (tax2SalaryGroup != null && CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())) {
                tax2SalaryGroup.getItems().add(newColumn);
            } else if (salary2TaxGroup != null) {
                salary2TaxGroup.getItems().add(newColumn);
            }
            // The column is added to the flat list even when neither group exists.
            listColumns.add(newColumn);
        }
    }

    /**
     * The conversion runs before super.setFilter so the base class handles the already converted
     * filters.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // 转换上级单据状态
        TaxTaskGuideOpEnum.convertFilters(qFilters);
        super.setFilter(setFilterEvent);
    }

    /**
     * Runs the two custom operations after the framework has finished the operation; other
     * operation keys do nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        switch (operate.getOperateKey()) {
            case "exportbylist":
                exportByList();
                break;
            case "showexportresult":
                showExportResult();
                break;
            default:
                break;
        }
    }


    /**
     * 根据参数获取归档任务
     *
     * @return 任务实体，任务可能为空
     */
    private TaxTaskEntity getTask() {
        // Returns null data when the load fails, so callers must allow for a null task.
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> result = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        return result.getData();
    }

    /**
     * 根据列表导出
     */
    private void exportByList() {
        // 加载任务
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        // A failed task load shows the service message as a tip and starts no export.
        if (!taxTaskEntityRes.isSuccess()) {
            getView().showTipNotification(taxTaskEntityRes.getMessage());
            return;
        }
        SitEntityTypeBillList billList = getControl(BILL_LIST_AP);
        // 获取总记录数
        int total;
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Example: with 3 rows selected, total is 3; with none selected, total is the count of the
        // list's query result.
        if (CollectionUtils.isEmpty(selectedRows)) {
            // 查询导出数量
            total = billList.queryBillDataCount();
        } else {
            total = selectedRows.size();
        }
        // Nothing to export ends here with a tip, before any task or thread work.
        if (total == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "TaxTaskGuidePlugin_2", "sit-itc-formplugin"));
            return;
        }
        // The task gets the loaded task entity, the view and the bill list, the source of the rows
        // it exports.
        TaskGuideRawDataDownLoadTask task = new TaskGuideRawDataDownLoadTask(taxTaskEntityRes.getData(), getView(), billList);
        task.setHandleCase(MultiThreadCase.BY_ACTION);
        // 拼接上数据
        String dataKey = ResManager.loadKDString("列表数据", "TaxTaskGuidePlugin_9", "sit-itc-formplugin");
        // The data block is labelled with the localized "list data" text and keyed by the current
        // request's trace id.
        task.addData(dataKey, total, 500, 1).ofKey(RequestContext.get().getTraceId());
        // Runs the export task on the prepare and handle-data thread pools from
        // SITThreadPoolFactory; only a failed batch result is reported, as an error notification.
        BatchResult<Map<String, Object>> batchResult = MultiThreadTaskExecutor.execute(task,
                true,
                SITThreadPoolFactory.getExportPrepareThreadPool(),
                SITThreadPoolFactory.getExportHanddataThreadPool());
        if (!batchResult.isSuccess()) {
            getView().showErrorNotification(batchResult.getMessage());
        }

    }

    /**
     * 查看导出申请
     */
    private void showExportResult() {
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bos_exportlog");
        param.setFormId("bos_list");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The business object value is the entity number joined directly with the task id, e.g.
        // task 88 gives "itc_taxrawdata88".
        param.getListFilterParameter().setFilter(new QFilter("bizobject", "=",
                "itc_taxrawdata" + taxTaskId));
        param.getListFilterParameter().getQFilters().add(new QFilter("creator.id", "=",
                RequestContext.get().getCurrUserId()));
        getView().showForm(param);
    }

    /**
     * 界面销毁时释放资源
     */
    @Override
    public void destory() {
        super.destory();
        GlobalParam.remove();
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);
        GlobalParam.remove();
    }

    /**
     * Every data request of this list then goes through TaxTaskGuideDataProviderImpl and its extra
     * values.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new TaxTaskGuideDataProviderImpl());
    }

    /**
     * 动态实体扩展
     */
    protected MainEntityType extEntityType() {
        try {
            // Cloning only once means every caller, including the bill list built from it, shares
            // and sees the same mutated type.
            if (extTypeTaxData == null) {
                // 克隆原始实体
                extTypeTaxData = (MainEntityType) EntityMetadataCache.getDataEntityType("itc_taxrawdata").clone();
            }
            // 添加收入项字段
            List<TaxItemEntity> taxItemEntities = taxItemEntities();
            for (TaxItemEntity taxItemEntity : taxItemEntities) {
                String prop = "it_" + taxItemEntity.getId();
                // Properties already added are skipped, so repeated calls add nothing twice.
                if (extTypeTaxData.getProperties().containsKey(prop)) {
                    continue;
                }
                // 创建一个文本字段
                TextProp property = new TextProp();
                property.setName(prop);
                // 添加到实体类型中
                extTypeTaxData.addProperty(property);
            }
            // Indexes are rebuilt after the additions so that lookups find the new properties.
            extTypeTaxData.createPropIndexs();
        } catch (CloneNotSupportedException e) {
            // A clone failure is turned into a business exception with a localized message.
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("页面实体扩展失败。", "TaxRawDataListPlugin_2", "sit-itc-formplugin")));
        }
        return extTypeTaxData;
    }

    /**
     * 获取当前归档维度下的收入项
     */
    protected List<TaxItemEntity> taxItemEntities() {
        Long taxTaskId = BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("taxTaskId"), Long.class);
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (!taxTaskRes.isSuccess()) {
            return new ArrayList<>(0);
        }
        TaxTaskEntity taxTask = taxTaskRes.getData();
        // The category comes from the taxCategoryId custom parameter and picks the task's items
        // for that category.
        return taxTask.getTaxItemOfCat((Long) getView().getFormShowParameter().getCustomParam("taxCategoryId"));
    }

    /**
     * 创建billList
     */
    private BillList createBillList(String key) {
        // The first call builds the bill list on the extended type; later calls only add new item
        // properties to that same shared type.
        if (billList == null) {
            billList = new TaxDataGuideBillList(extEntityType());
        } else {
            //更新扩展字段
            extEntityType();
        }
        billList.setKey(key);
        billList.setEntityId("itc_taxrawdata");
        // The view is cast to ListView; the bill form id and view are set on every call, not just
        // the first.
        ListView listView = (ListView) getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);
        Container rootControl = (Container) getView().getRootControl();
        List<Control> items = rootControl.getItems();
        // Puts the bill list in place of the control with the same key anywhere in the form's
        // control tree.
        replaceControl(items, billList);
        return billList;
    }
    /**
     * 创建 listGridView
     */
    private ListGridView createListGridView(String key) {
        // The grid's parent is whatever billList held when the grid was first built; if the grid
        // key is asked for before the bill list, the parent stays null.
        if (gridView == null) {
            gridView = new ListGridView();
            gridView.setParent(billList);
        }
        gridView.setKey(key);
        Container rootControl = (Container) getView().getRootControl();
        List<Control> items = rootControl.getItems();
        replaceControl(items, gridView);
        return gridView;
    }
    /**
     * 在控件树中替换同 key 的控件
     */
    private void replaceControl(List<Control> items, Control newControl) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(newControl.getKey())) {
                items.set(i, newControl);
                break;
            } else if (control instanceof Container) {
                replaceControl(((Container) control).getItems(), newControl);
            }
        }
    }

    /**
     * 列表数据提供者，补充扩展字段和收入项的值
     */
    private class TaxTaskGuideDataProviderImpl extends ListDataProvider {
        /**
         * Falls back to tax unit id, then tax file number, both ascending, when no order is set or
         * the order is only by id.
         */
        @Override
        public String getOrderByExpr() {
            String order = super.getOrderByExpr();
            if (StringUtils.isEmpty(order) || "id".equals(order)) {
                // 默认排序规则
                return "taxfile.taxunit.id asc, taxfile.number asc";
            }
            return order;
        }

        /**
         * Loads a page of rows from the base provider, then fills dynamic item values and
         * description fields, but only when the list shows a taxcategory field.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Stores the current filter and order in the page cache before loading, on every call,
            // even for empty pages.
            TaxTaskGuideViewHelper.cacheFilterAndOrderBy(this, TaxRawDataListPlugin.this.getView().getPageCache());
            DynamicObjectCollection data = super.getData(start, limit);
            if (CollectionUtils.isEmpty(data)) {
                return data;
            }
            List<ListField> listFields = getListFields();
            DynamicObjectType objectType = data.getDynamicObjectType();
            // A linked set keeps the list field keys unique and in column order.
            Set<String> keySet = Sets.newLinkedHashSetWithExpectedSize(listFields.size());
            boolean noTaxCategoryField = true;
            for (ListField field : listFields) {
                String listFieldKey = field.getListFieldKey();
                // Both the plain key taxcategory and any sub-field key such as "taxcategory.name"
                // count as a tax category field.
                if (noTaxCategoryField && ("taxcategory".equals(listFieldKey) || listFieldKey.startsWith("taxcategory."))) {
                    noTaxCategoryField = false;
                }
                keySet.add(listFieldKey);
            }
            // 不包含表单数据不做处理
            if (noTaxCategoryField) {
                return data;
            }
            // The value property depends on the task type, so the same columns show calculated
            // values for local-calculation tasks and item values otherwise.
            String propNameOfTaxValue = propNameOfTaxValue(getTask());
            // Adds text properties to the row type for list field keys and item keys it lacks, so
            // set calls below don't fail on missing properties.
            addItemProps(objectType, keySet);
            // 去重
            Map<Long, DynamicObject> dataMap = data.stream().collect(Collectors.toMap(dataObject -> dataObject.getLong("id"), dataObject -> dataObject, (first, second) -> first));
            // 查询
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxrawdata");
            // One query fetches the entry rows of every row on the page, matched by id.
            DynamicObject[] query = serviceHelper.query("id,entryentity.taxitem," + "entryentity." + propNameOfTaxValue, new QFilter[]{new QFilter("id", "in", dataMap.keySet())});
            DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("itc_taxrawdata");
            for (DynamicObject queryObject : query) {
                // 扩展字段
                DynamicObject dataObject = dataMap.get(queryObject.getLong("id"));
                // 处理状态转换
                TaxTaskGuideOpEnum.convertStatus(dataObject);

                // 扩展
                String description = dataObject.getString("taxdatabasic.description");
                // Only JSON keys that, once lowercased, name a property on both the row type and
                // itc_taxrawdata are copied, converted to that property's type; e.g. key "TaxUnit"
                // is written to "taxunit".
                JSONObject jsonObject = JSONObject.parseObject(description);
                if (!CollectionUtils.isEmpty(jsonObject)) {
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        String propName = entry.getKey().toLowerCase();
                        IDataEntityProperty property = properties.get(propName);
                        DynamicProperty mainProperty = mainEntityType.getProperty(propName);
                        if (property == null || mainProperty == null) {
                            continue;
                        }
                        // 同名加载
                        dataObject.set(propName, BaseDataConverter
                                .convert(entry.getValue(), mainProperty.getPropertyType()));
                    }
                }

                // Each entry row writes its value as a string to "it_" plus its tax item id, and
                // only when the row type has that property.
                DynamicObjectCollection entry = queryObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entry) {
                    String prop = "it_" + dynamicObject.getString("taxitem.id");
                    if (objectType.getProperties().containsKey(prop)) {
                        dataObject.set(prop, dynamicObject.getString(propNameOfTaxValue));
                    }
                }
            }
            // Returns the same collection the base provider loaded, with the values written into
            // its rows.
            return data;
        }

    }

    /**
     * 增加属性
     *
     * @param mainType   实体类型
     * @param listFields 列表字段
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
            String itemKey = "it_" + taxItem.getId();
            if (properties.containsKey(itemKey)) {
                continue;
            }
            TextProp property = new TextProp();
            property.setName(itemKey);
            mainType.addProperty(property);
        }
    }

    /**
     * 返回表格列名里面存放数据的真实属性值
     *
     * @param task 任务
     * @return 返回任务类型对应的真实值
     */
    protected String propNameOfTaxValue(TaxTaskEntity task) {
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(task.getTaxTaskType())) {
            return "calvalue";
        } else {
            return "itemvalue";
        }
    }

    /**
     * 隐藏一些列,子类需要的时候复写即可
     *
     * @return 隐藏的列key
     */
    protected Set<String> hiddenColumns() {
        // Null here means no column is hidden; beforeCreateListColumns allows for a null result.
        return null;
    }

}
