/*
 * Drives a list of tax-data rows (itc_taxdatabasic) for one tax task inside a task guide, with the
 * task read from the parent view. Three tabs (changed this period, unchanged, all) decide which
 * filter columns and list columns appear, which changetype codes are queried and which buttons
 * show. Quick-filter values are saved to and restored from the page cache, so a filter panel
 * rebuilt after a tab switch keeps the user's choices. Exporting the list runs as a background
 * multi-thread task named after the current tab. The export-details operation instead opens the
 * user's export log for this task and tab.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterField;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewFilter;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideStep0RawDataDownLoadTask;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;

public class TaxDataForStep10List extends HRDataBaseList implements TabSelectListener, FilterContainerInitListener {
    /**
     * Page-cache key for a map from filter field name to its chosen values; filterContainerInit
     * reads it to seed defaults and then overwrites it with the current values.
     */
    private static final String GLOBAL_FILTER = "global_filter";//全局过滤缓存键
    private static final String EXPORT_DECLARE_AND_MARK = "exportdeclareandmark";//导出申报和标记申报状态-按钮操作
    private static final String UNMARK_DECLARE_STATUS = "unmarkdeclarestatus";//取消标记申报状态-按钮操作
    private static final String BTN_EXPORT_DECLARE = "btn_exportdeclare";//导出申报文件-按钮操作
    private static final String CHANGED_TAB = "changedtab";//本期变动-页签key
    private static final String UNCHANGED_TAB = "unchangedtab";//未变动-页签key
    private static final String ALL_TAB = "alltab";//全部-页签key
    /**
     * Disabled together in afterBindData when the form was opened without a true hasLock custom
     * parameter.
     */
    private static final String[] FORBIDDEN_OP_AFTER_MUTEX_LOCK = {
        EXPORT_DECLARE_AND_MARK, "exportdeclare", "exportdetails_declare",
        UNMARK_DECLARE_STATUS, "updatepersonfile", BTN_EXPORT_DECLARE};//未获得互斥锁时禁用

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // A tab switch calls tabSelected, which clears the list's query filters and refreshes, so
        // setFilter rebuilds them for the new tab.
        Tab tab = super.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = super.getControl("filtercontainerap");
        // The filter container may be absent; without this listener filterContainerInit would not
        // run and neither tab-based column removal nor cached defaults would apply.
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        String currentTab = this.getCurrentTab();
        SchemeFilterColumn declareStatusColumn = new SchemeFilterColumn("taxfile.declarestatus");
        SchemeFilterColumn changeTypeColumn = new SchemeFilterColumn("changetype");
        // The changed tab, including an empty tab key, takes the default branch and keeps both
        // columns; unchanged drops declare status and change type; all drops only change type.
        switch (currentTab) {
            case UNCHANGED_TAB:
                commonFilterColumns.remove(evt.getFilterColumn("taxfile.declarestatus"));
                commonFilterColumns.remove(evt.getFilterColumn("changetype"));
                // List.remove matches by equals, so these newly built scheme columns are removed
                // only where they compare equal to the ones already in the list.
                schemeFilterColumns.remove(declareStatusColumn);
                schemeFilterColumns.remove(changeTypeColumn);
                break;
            case ALL_TAB:
                commonFilterColumns.remove(evt.getFilterColumn("changetype"));
                schemeFilterColumns.remove(changeTypeColumn);
                break;
            default:
                break;
        }
        HRPageCache pageCache = new HRPageCache(super.getView());
        // Cached values are reapplied only to common columns with a non-empty list; for example a
        // cached entry org.name -> [100] makes 100 the org column's default.
        Map<String, List<Object>> cacheFilterMap = (Map<String, List<Object>>) pageCache.get(GLOBAL_FILTER, Map.class);
        if (!CollectionUtils.isEmpty(cacheFilterMap)) {
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                FilterField filterField = commonFilterColumn.getFilterField();
                List<Object> values = cacheFilterMap.get(filterField.getFieldName());
                if (!CollectionUtils.isEmpty(values)) {
                    commonFilterColumn.setDefaultValues(values);
                }
            }
        }
        // Runs after defaults are restored, so the cache keeps the latest values; the whole map is
        // replaced, not merged, dropping fields that no longer have a control filter.
        ControlFilters filters = this.getControlFilters();
        if (null != filters) {
            Map<String, ControlFilter> filtersMap = filters.getFilters();
            Map<String, List<Object>> filterValueMap = new HashMap(16);
            for (Map.Entry<String, ControlFilter> filterEntry : filtersMap.entrySet()) {
                filterValueMap.put(filterEntry.getKey(), filterEntry.getValue().getValue());
            }
            pageCache.put(GLOBAL_FILTER, filterValueMap);
        }
        ListShowParameter listShowParameter = (ListShowParameter) super.getView().getFormShowParameter();
        // Resets the caption, because setCaptionByTab renames the list to a tab name before
        // exports; cacheFormShowParameter keeps the change in the cached show parameter.
        listShowParameter.setCaption(ResManager.loadKDString("人员报送", "TaxFileTreeList4GuidePlugin_3", "sit-itc-formplugin", new Object[0]));
        super.getView().cacheFormShowParameter();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) super.getView().getFormShowParameter();
        // Removes filters left from the previous tab so they do not stack with the ones setFilter
        // adds for the new tab.
        listShowParameter.getListFilterParameter().getQFilters().clear();
        this.showTab();
        super.getView().updateView();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String currentTab = this.getCurrentTab();
        // 本期变动才展示变动类型
        List<IListColumn> columns = args.getListColumns();
        // An empty tab key counts as the changed tab here too, so the change type column stays in
        // that case.
        if (!HRStringUtils.equals(CHANGED_TAB, currentTab)) {
            IListColumn changeTypeColumn = args.getListColumn("changetype");
            columns.remove(changeTypeColumn);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelled so the default hyperlink handling does not run; the linked tax file is opened
        // read-only instead.
        args.setCancel(true);
        //获取当前行数据
        Long taxDataBasicId = (Long) ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        QFilter idFilter = new QFilter("id", "=", taxDataBasicId);
        // 查询报税数据基础(itc_taxdatabasic)
        DynamicObject taxDataBasic = SitDataServiceHelper.commonQueryOne(new PropertiesQueryInfo("itc_taxdatabasic"), new QFilter[]{idFilter});
        DynamicObject taxFile = taxDataBasic.getDynamicObject("taxfile");
        //缓存当前报税数据ID
        SITPageCache pageCache = new SITPageCache(super.getView());
        // Keyed by tax file id, e.g. tax file 42 gives "taxDataBasicForOpenTaxFile42", so each
        // opened tax file has its own entry holding the data row id.
        pageCache.put("taxDataBasicForOpenTaxFile" + taxFile.getLong("id"), taxDataBasic.getLong("id"));
        TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.READ_ONLY, super.getView(), 0L);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        TaxTaskEntity taxTask = this.getTaxTask();
        if (taxTask == null) {
            // 1 = 2 never holds, so without a tax task the list is empty instead of showing every
            // task's data.
            qFilters.add(new QFilter("1", "=", "2"));
            return;
        }
        // As for the columns and filter columns, an empty tab key counts as the changed tab.
        String currentTab = this.getCurrentTab();
        // 根据申报任务过滤
        QFilter qFilter = new QFilter("taxtask", "=", taxTask.getId());
        // 状态为C
        qFilter.and(new QFilter("status", "=", "C"));
        // 根据页签过滤变动类型：本期变动为1、2、3，未变动为0
        if (CHANGED_TAB.equals(currentTab)) {
            qFilter.and(new QFilter("changetype", "in", new Object[]{"1", "2", "3"}));
        } else if (UNCHANGED_TAB.equals(currentTab)) {
            // The all tab adds no changetype condition, so it lists every code, 0 to 3 and any
            // other value.
            qFilter.and(new QFilter("changetype", "in", new Object[]{"0"}));
        }
        qFilters.add(qFilter);
        // Both calls add task-specific restrictions to the same list after the base filter, keyed
        // by the task id.
        TaxTaskGuideViewFilter.setPersonFilter(qFilters, taxTask.getId());
        TaxTaskGuideViewFilter.setTaxFileFilter(qFilters, "itc_taxdatabasic", taxTask.getId());
        // Sorted by tax unit name, then tax file number, then person number.
        evt.setOrderBy("taxunit.name asc,taxfile.number asc,taxfile.person.number asc");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        TaxTaskEntity taxTask = this.getTaxTask();
        // Without a tax task the list already shows no rows (see setFilter), so nothing is narrowed.
        if (taxTask != null) {
            TaxTaskGuideViewFilter.setSchemeFilter(args, taxTask.getId());
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter parameter = super.getView().getFormShowParameter();
        Boolean hasLock = parameter.getCustomParam("hasLock");
        // A missing hasLock counts as no lock, so the operations in FORBIDDEN_OP_AFTER_MUTEX_LOCK
        // stay disabled unless the opener set it to true.
        if (hasLock == null || !hasLock) {
            super.getView().setEnable(Boolean.FALSE, FORBIDDEN_OP_AFTER_MUTEX_LOCK);
        }
        // Button visibility is set again after each data binding, matching the tab selected at
        // that point.
        this.rebuildTabButton();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Closes the parent form, then asks the parent's own parent to refresh; sendFormAction
        // sends each view's pending actions to the client.
        if ("donothing_close".equals(operateKey)) {
            //关闭父页面
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.close();
                super.getView().sendFormAction(parentView);
                //刷新上一级页面
                IFormView taxTaskListView = parentView.getParentView();
                if (!ObjectUtils.isEmpty(taxTaskListView)) {
                    taxTaskListView.invokeOperation("refresh");
                    super.getView().sendFormAction(taxTaskListView);
                }
            }
        }
        if ("exportlistbyselectfields".equals(operateKey) || "exportdetails".equals(operateKey)) {
            // Both operations are cancelled in beforeDoOperation, so this restore does not run
            // after them; the export sets the caption to its tab's name before it starts.
            ListShowParameter listShowParameter = (ListShowParameter) super.getView().getFormShowParameter();
            listShowParameter.setCaption(ResManager.loadKDString("人员报送", "TaxFileTreeList4GuidePlugin_3", "sit-itc-formplugin", new Object[0]));
            super.getView().cacheFormShowParameter();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 自定义数据提供者，缓存过滤条件和排序
        args.setListDataProvider(new TaxDataProviderImpl());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("exportlistbyselectfields".equals(operateKey)) {
            // 本期变动/未变动/全部 导出清单
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 如果没有选择明细数据，默认为全选，即所有明细数据
            int total;
            // No selection means all rows matching the list's filter; e.g. 1200 matching rows and
            // none selected gives total 1200, and 3 selected rows give 3.
            if (CollectionUtils.isEmpty(selectedRows)) {
                total = billList.queryBillDataCount();
            } else {
                total = selectedRows.size();
            }
            if (total == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "TaxDataDiffReportList_4", "sit-itc-formplugin", new Object[0]));
                return;
            }
            // 获取申报任务
            TaxTaskEntity taxTask = this.getTaxTask();
            if (taxTask == null) {
                args.setCancel(true);
                return;
            }
            // The caption names the exported file, so it is the tab's name, not one left by another tab.
            this.setCaptionByTab();
            TaskGuideStep0RawDataDownLoadTask task = new TaskGuideStep0RawDataDownLoadTask(taxTask, billList);
            task.setHandleCase(MultiThreadCase.BY_ACTION);
            String dataKey = ResManager.loadKDString("列表数据", "TaxTaskGuidePlugin_9", "sit-itc-formplugin", new Object[0]);
            // The data is registered under a localized key with the row total, and the task is
            // keyed by this request's trace id.
            task.addData(dataKey, total, 500, 1).ofKey(RequestContext.get().getTraceId());
            // One pool prepares and one handles the export data; the export runs outside this
            // request thread.
            MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        }
        if ("exportdetails".equals(operateKey)) {
            // The default operation is cancelled and the user's export records for this task and
            // tab are shown.
            args.setCancel(true);
            this.showExportResult();
        }
    }

    /**
     * 过滤f7选择
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 获取当前字段名称
        String fieldName = args.getFieldName();
        // 过滤
        switch (fieldName) {
            // 人员信息表：人员组
            case "taxfile.empgroup.name":
                // F7 lookups on the person-group column are limited the same way as quick filters
                // on it.
                List<QFilter> empGroupFilters = args.getQfilters();
                this.addEmpGroupFilter(empGroupFilters);
                break;
            // 组织
            case "org.name":
                List<QFilter> orgFilters = args.getQfilters();
                this.addOrgFilter(orgFilters);
                break;
            // 人员信息表编号：按组织过滤
            case "taxfile.number":
                List<QFilter> numberFilters = args.getQfilters();
                // Tax file numbers offered by the F7 lookup are limited by organization.
                TaxTaskGuideViewFilter.addOrgFilterForTaxFile(numberFilters);
                break;
            default:
                break;
        }
    }

    /**
     * 列表界面快速过滤的数据过滤
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 获取过滤字段
        String fieldName = args.getFieldName();
        // 人员组过滤
        if ("taxfile.empgroup.name".equals(fieldName)) {
            // Quick filtering on person group narrows the choices as the F7 lookup does.
            List<QFilter> empGroupFilters = args.getQFilters();
            this.addEmpGroupFilter(empGroupFilters);
        }
        // 组织过滤
        if ("org.name".equals(fieldName)) {
            List<QFilter> orgFilter = args.getQFilters();
            this.addOrgFilter(orgFilter);
        }
    }

    /**
     * 切换tab页展示
     */
    private void showTab() {
        // Buttons are rebuilt before the refresh so the new tab's buttons show with its data.
        this.rebuildTabButton();
        super.getView().invokeOperation("refresh");
    }

    /**
     * 重新设置页签下的按钮信息
     */
    private void rebuildTabButton() {
        Tab tab = super.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Uses the raw tab key, unlike getCurrentTab; a key not listed leaves visibility
        // unchanged.
        switch (currentTab) {
            case CHANGED_TAB:
                // Changed tab: export-and-mark, unmark and update-person-file shown,
                // export-declare-file hidden.
                super.getView().setVisible(Boolean.TRUE, new String[]{EXPORT_DECLARE_AND_MARK});
                super.getView().setVisible(Boolean.TRUE, new String[]{UNMARK_DECLARE_STATUS});
                //更新人员信息表
                super.getView().setVisible(Boolean.TRUE, new String[]{"updatepersonfile"});
                //导出申报文件
                super.getView().setVisible(Boolean.FALSE, new String[]{BTN_EXPORT_DECLARE});
                break;
            case ALL_TAB:
                // All tab: export-declare-file shown instead of export-and-mark; unmark and
                // update-person-file stay shown.
                super.getView().setVisible(Boolean.FALSE, new String[]{EXPORT_DECLARE_AND_MARK});
                super.getView().setVisible(Boolean.TRUE, new String[]{UNMARK_DECLARE_STATUS});
                //更新人员信息表
                super.getView().setVisible(Boolean.TRUE, new String[]{"updatepersonfile"});
                //导出申报文件
                super.getView().setVisible(Boolean.TRUE, new String[]{BTN_EXPORT_DECLARE});
                break;
            case UNCHANGED_TAB:
                //本期未变动
                super.getView().setVisible(Boolean.FALSE, new String[]{EXPORT_DECLARE_AND_MARK});
                super.getView().setVisible(Boolean.FALSE, new String[]{UNMARK_DECLARE_STATUS});
                super.getView().setVisible(Boolean.FALSE, new String[]{"updatepersonfile"});
                super.getView().setVisible(Boolean.FALSE, new String[]{BTN_EXPORT_DECLARE});
                break;
            default:
                break;
        }
    }

    /**
     * 从父页面获取申报任务对象
     * @return TaxTaskEntity
     */
    private TaxTaskEntity getTaxTask() {
        IFormView view = super.getView().getParentView();
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(view);
        // The result can be null; each caller checks it and then shows nothing or does nothing.
        return taxTaskRes.getData();
    }

    /**
     * 获取当前页签key，为空时默认本期变动
     */
    private String getCurrentTab() {
        Tab tab = super.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // An empty key maps to the changed tab, the view used for columns, filter columns and the
        // query.
        return StringUtils.isEmpty(currentTab) ? CHANGED_TAB : currentTab;
    }

    /**
     * 打开导出记录列表
     */
    private void showExportResult() {
        TaxTaskEntity taxTaskEntity = this.getTaxTask();
        if (taxTaskEntity == null) {
            return;
        }
        Tab tab = super.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // E.g. task 7 on the changed tab gives "itc_taxdatabasic7changedtab"; records are further
        // limited to those the current user created.
        String bizObject = "itc_taxdatabasic" + taxTaskEntity.getId() + currentTab;
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bos_exportlog");
        param.setFormId("bos_list");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getListFilterParameter().getQFilters().add(new QFilter("bizobject", "=", bizObject));
        param.getListFilterParameter().getQFilters().add(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
        // Besides supplying the new tab's caption, this also renames the current list; for a tab
        // key not listed the caption is null.
        param.setCaption(this.setCaptionByTab());
        super.getView().showForm(param);
    }

    /**
     * 设置导出明细页面标题
     */
    private String setCaptionByTab() {
        Tab tab = super.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Stays null when the tab key matches none of the three tabs, and then the list caption is
        // not changed.
        String caption = null;
        if (CHANGED_TAB.equals(currentTab)) {
            ListShowParameter listShowParameter = (ListShowParameter) super.getView().getFormShowParameter();
            caption = ResManager.loadKDString("本期变动", "TaxFileTreeList4GuidePlugin_0", "sit-itc-formplugin", new Object[0]);
            listShowParameter.setCaption(caption);
            super.getView().cacheFormShowParameter();
        } else if (UNCHANGED_TAB.equals(currentTab)) {
            ListShowParameter listShowParameter = (ListShowParameter) super.getView().getFormShowParameter();
            caption = ResManager.loadKDString("未变动", "TaxFileTreeList4GuidePlugin_1", "sit-itc-formplugin", new Object[0]);
            listShowParameter.setCaption(caption);
            super.getView().cacheFormShowParameter();
        } else if (ALL_TAB.equals(currentTab)) {
            ListShowParameter listShowParameter = (ListShowParameter) super.getView().getFormShowParameter();
            caption = ResManager.loadKDString("全部", "TaxFileTreeList4GuidePlugin_2", "sit-itc-formplugin", new Object[0]);
            listShowParameter.setCaption(caption);
            super.getView().cacheFormShowParameter();
        }
        return caption;
    }

    /**
     * 组织过滤：当前不添加任何条件
     */
    private void addOrgFilter(List<QFilter> originalFilters) {
    }

    /**
     * 添加过滤：人员组
     */
    private void addEmpGroupFilter(List<QFilter> originalFilters) {
        // 限定为应用itc可用的人员组
        List<Long> empGroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("itc");
        // First restriction: only person groups available to the itc application.
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        originalFilters.add(qFilter);
        // 非超级管理员过滤数据范围人员组
        if (!SITPermissionServiceHelper.isSuperUser()) {
            Set<Long> empGrpIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("17/+CT1QBPNP", "itc_taxfile", "47150e89000000ac");
            // A null set adds no second restriction, so only the application-wide filter remains.
            if (empGrpIds != null) {
                QFilter empGroupFilter = new QFilter("id", "in", empGrpIds);
                originalFilters.add(empGroupFilter);
            }
        }
    }

    /**
     * Inner class so it can reach this list's view and page cache.
     */
    private class TaxDataProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Caches before the base class loads each page, so the stored filter and ordering
            // match the data just fetched.
            TaxTaskGuideViewHelper.cacheFilterAndOrderBy(this, TaxDataForStep10List.this.getView().getPageCache());
            return super.getData(start, limit);
        }
    }
}
