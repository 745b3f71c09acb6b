/*
 * Drives the tax task list. It narrows tax-unit filtering and filter options to the units the
 * current user is granted, and records for each task on the loaded page whether every unit entry
 * with filings is declared. It also routes row actions to guide pages, detail pages, a countdown
 * view and confirm boxes. The wrapped data provider refreshes taxTaskEntryAllDeclaredStatusMap on
 * each page fetch, and packageData then reads it to show, hide or lock the finish and
 * withdraw-finish buttons in the operation column. beforeDoOperation starts the finish and
 * withdraw-finish flows, whose results arrive in closedCallBack and confirmCallBack; both reload
 * the task behind the focused row. Editing or opening a task first requests a mutex lock, and the
 * outcome decides whether the detail page opens editable or read-only.
 */
package kd.sit.itc.formplugin.web.taxtask;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbp.formplugin.web.SITAdminOrgPermList;

/**
 * @Description 个税任务列表界面插件
 */
public class TaxTaskList extends SITAdminOrgPermList implements BeforeFilterF7SelectListener {

    /**
     * Written to only in confirmCallBack, when reopening an ended task throws.
     */
    private static final Log logger = LogFactory.getLog(TaxTaskList.class);

    /**
     * Operation keys. The check-progress and open-task keys are matched only in beforeDoOperation;
     * the finish and withdraw-finish keys are also matched in packageData to toggle the operation
     * column buttons.
     */
    private static final String BTN_DONOTHING_CHECKPROGRESS = "donothing_checkprogress";
    private static final String BTN_DONOTHING_OPENTAXTASK = "donothing_opentaxtask";
    private static final String BTN_DONOTHING_FINISH = "donothing_finish";
    private static final String BTN_DONOTHING_WITHDRAWFINISH = "donothing_withdrawfinish";
    /**
     * Field key of the list operation column; packageData changes only the cells of this column.
     */
    private static final String KEY_OPCOLUMN = "listoperationcolumnap";
    /**
     * Control key of the filter container that registerListener subscribes this plugin to for F7
     * selection.
     */
    private static final String KEY_FILTERCONTAINERAP = "filtercontainerap";
    /**
     * Filter field names whose F7 selection makes beforeF7Select set the changeF7caption page
     * cache flag.
     */
    private static final String KEY_TAXPERIODPRG_NAME = "taxperiodprg.name";
    private static final String KEY_TAXPERIOD_NAME = "taxperiod.name";
    /**
     * Option variable checked on the finish operation. When it is absent, beforeDoOperation opens
     * the countdown view and cancels; when it is present, the operation is left to run.
     */
    private static final String FINISH_AFTERCONFIRM = "notfirst";
    // 整个个税任务列表是否全部申报
    private Map<Long, Boolean> taxTaskEntryAllDeclaredStatusMap;

    /**
     * Callback ids handled in confirmCallBack. On Yes, END rolls back the records' end data, and
     * ROLLBACKEND reopens an ended task.
     */
    private static final String END = "end";
    private static final String ROLLBACKEND = "rollbackend";

    /**
     * Redirects every filter on the searched tax unit field to the tax unit on the task's unit
     * entry, then sets the list order. For example, "taxunitsearch.name" becomes
     * "taxtaskunitentry.taxunit.name".
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 将纳税组织查询字段替换为分录上的纳税组织字段
        List<QFilter> qFilters = event.getQFilters();
        for (QFilter qFilter : qFilters) {
            // Null entries in the filter list are skipped and left in place.
            if (qFilter == null) {
                continue;
            }
            // Matching uses contains, so a path such as "taxunitsearch.admindivision.name" is also
            // rewritten, with only the searched field segment replaced.
            if (qFilter.getProperty().contains("taxunitsearch")) {
                String property = qFilter.getProperty();
                String newProperty = property.replace("taxunitsearch", "taxtaskunitentry.taxunit");
                qFilter.__setProperty(newProperty);
                // Nested filters are examined only under an outer filter that matched, and only
                // one level deep; a nest whose own property lacks the searched field is left as
                // is.
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (!CollectionUtils.isEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        if (nest.getFilter() != null && nest.getFilter().getProperty().contains("taxunitsearch")) {
                            String nestProperty = nest.getFilter().getProperty();
                            String newNestProperty = nestProperty.replace("taxunitsearch", "taxtaskunitentry.taxunit");
                            nest.getFilter().__setProperty(newNestProperty);
                        }
                    }
                }
            }
        }

        // Sorts by index first, then by the newest tax start date and declare start date, then by
        // created org name, number and tax unit name.
        event.setOrderBy("index asc,taxstartdate desc,declarestartdate desc,createorg.name asc,number asc,taxunitcol.fbasedataid.name asc");
    }

    /**
     * Clears the created-org filter default and, for users who are not super users, replaces the
     * options of the tax unit name and admin-division name filter columns with their granted tax
     * units and those units' admin divisions.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        /*清空创建组织过滤条件的默认值，这里先判断缓存中是否存在该数据*/
        String isFirst = (String) this.getPageCache().get("first");
        // The "first" flag is written only when a created-org column is found, so until one
        // appears every init repeats this loop.
        if (isFirst == null || !HRStringUtils.equals(isFirst, "false")) {
            List<FilterColumn> columnList = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : columnList) {
                String fieldName = filterColumn.getFieldName();
                if (HRStringUtils.equals(fieldName, "createorg.name")) {
                    filterColumn.setDefaultValue("");
                    // 设置缓存，第一次
                    this.getPageCache().put("first", "false");
                }
            }
        }

        // This second pass runs on every init, regardless of the flag, and clears the same field's
        // default on the columns taken from the init event.
        List<FilterColumn> list = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : list) {
            if (filterColumn.getFieldName().equals("createorg.name")) {
                filterColumn.setDefaultValue("");
            }
        }

        // 增加纳税组织过滤条件控制【纳税组织（包含）、人员行政组织】
        Set<Long> taxUnitIds = Sets.newHashSet();
        // Super users keep the empty set and reach the early return below, so their filter options
        // are left as configured. Other users get the tax units granted to them for this list
        // entity.
        if (!SITPermissionServiceHelper.isSuperUser()) {
            // 根据权限方案、纳税组织”维度获取有权限的纳税组织Id
            taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), "17/+CT1QBPNP", "itc_taxtask", "47150e89000000ac");
        }
        // Also returns when a user has no granted units, so the options are not narrowed to an
        // empty list.
        if (CollectionUtils.isEmpty(taxUnitIds)) {
            return;
        }
        // 构建纳税组织名称、行政组织名称过滤信息
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_taxunit");
        List<ComboItem> taxUnitSearchNameComboItems = new ArrayList<>(16);
        List<ComboItem> taxUnitAdminDivisionComboItems = new ArrayList<>(16);
        Map<Long, DynamicObject> taxUnitMap = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> adminDivisionMap = new LinkedHashMap<>(16);
        // Results are sorted by number, and the LinkedHashMaps keep that order. Tax unit options
        // therefore appear in number order, and admin divisions appear in the order of the first
        // unit that references each one.
        DynamicObject[] taxUnitDys = helper.query("id,number,name,admindivision,admindivision.name", new QFilter[]{
                new QFilter("id", "in", taxUnitIds)
        }, "number asc");
        if (ArrayUtils.isEmpty(taxUnitDys)) {
            return;
        }
        for (DynamicObject taxUnitDy : taxUnitDys) {
            long taxUnitId = taxUnitDy.getLong("id");
            taxUnitMap.put(taxUnitId, taxUnitDy);
            DynamicObject adminDivision = taxUnitDy.getDynamicObject("admindivision");
            // A unit without an admin division adds only a tax unit option. A division shared by
            // several units is added once, keeping its first occurrence.
            if (Objects.nonNull(adminDivision)) {
                long adminDivisionId = adminDivision.getLong("id");
                if (!adminDivisionMap.containsKey(adminDivisionId)) {
                    adminDivisionMap.put(adminDivisionId, adminDivision);
                }
            }
        }
        //纳税组织名称过滤条件赋值
        for (Map.Entry<Long, DynamicObject> entry : taxUnitMap.entrySet()) {
            ComboItem taxUnit = new ComboItem();
            // The name is read as a locale-to-text map and wrapped in a LocaleString so the
            // caption follows the user's language. The option value is the id as a string.
            taxUnit.setCaption(LocaleString.fromMap((Map<String, String>) entry.getValue().get("name")));
            taxUnit.setValue(entry.getValue().getString("id"));
            taxUnitSearchNameComboItems.add(taxUnit);
        }
        //授权的纳税组织下的行政组织名称过滤条件赋值
        for (Map.Entry<Long, DynamicObject> entry : adminDivisionMap.entrySet()) {
            ComboItem adminDivision = new ComboItem();
            adminDivision.setCaption(LocaleString.fromMap((Map<String, String>) entry.getValue().get("name")));
            adminDivision.setValue(entry.getValue().getString("id"));
            taxUnitAdminDivisionComboItems.add(adminDivision);
        }
        // Both filter columns must be present in the container, because each helper casts the
        // looked-up column to CommonFilterColumn.
        this.setTaxUnitSearchNameValue(args, taxUnitSearchNameComboItems);
        this.setAdminDivisionValue(args, taxUnitAdminDivisionComboItems);
    }

    /**
     * Replaces the options of the admin-division name filter column, found by its search field
     * key, with the given list.
     */
    private void setAdminDivisionValue(FilterContainerInitArgs args, List<ComboItem> taxUnitAdminDivisionComboItems) {
        FilterColumn adminDivisionNameFilterColumn = args.getFilterColumn("taxunitsearch.admindivision.name");
        CommonFilterColumn adminDivisionNameCommonFilterColumn = (CommonFilterColumn) adminDivisionNameFilterColumn;
        adminDivisionNameCommonFilterColumn.setComboItems(taxUnitAdminDivisionComboItems);
    }

    /**
     * 设置纳税组织名称过滤条件赋值
     * @param args 初始化过滤条件事件
     * @param taxUnitSearchNameComboItems 纳税组织下拉内容
     */
    private void setTaxUnitSearchNameValue(FilterContainerInitArgs args, List<ComboItem> taxUnitSearchNameComboItems) {
        // Uses the same search field key that setFilter later redirects to the unit entry when the
        // query is built.
        FilterColumn taxUnitSearchNameFilterColumn = args.getFilterColumn("taxunitsearch.name");
        CommonFilterColumn taxUnitSearchNameCommonFilterColumn = (CommonFilterColumn) taxUnitSearchNameFilterColumn;
        taxUnitSearchNameCommonFilterColumn.setComboItems(taxUnitSearchNameComboItems);
    }

    /**
     * When a filter F7 refers to the tax unit entity, users who are not super users get an id-in
     * filter appended to the existing ones, so only granted units can be picked. A null permission
     * result adds nothing, while an empty set still adds the filter.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("hbss_taxunit".equals(args.getRefEntityId())) {
            if (!SITPermissionServiceHelper.isSuperUser()) {
                // 根据权限方案、纳税组织”维度获取有权限的纳税组织Id
                Set<Long> taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), "17/+CT1QBPNP", "itc_taxtask", "47150e89000000ac");
                if (Objects.nonNull(taxUnitIds)) {
                    QFilter qFilter = new QFilter("id", "in", taxUnitIds);
                    List<QFilter> qfilters = args.getQfilters();
                    qfilters.add(qFilter);
                    args.setQfilters(qfilters);
                }
            }
        }
    }

    /**
     * Wraps the default list data provider so that each page fetch loads the declared status for
     * exactly the rows on that page before packageData formats them.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection collection = super.getData(start, limit);
                // Primary keys are collected as strings and parsed back to long in
                // loadTaxTaskEntryAllDeclaredStatusMap.
                List<String> pkIds = collection.stream().map(row -> {
                    return String.valueOf(row.getPkValue());
                }).collect(Collectors.toList());
                // An empty page skips the query and leaves the map from the previous load in
                // place.
                if (!pkIds.isEmpty()) {
                    TaxTaskList.this.loadTaxTaskEntryAllDeclaredStatusMap(pkIds);
                }
                return collection;
            }
        });
    }

    /**
     * Rebuilds the map from scratch, so it holds only the tasks of the latest page. A task maps to
     * false as soon as one unit entry has a nonzero filing count and a declare status that is not
     * yes; otherwise it maps to true. For example, entries (5 filings, declared) and (0 filings,
     * undeclared) give true; adding an entry (3 filings, undeclared) gives false. A task with no
     * entries maps to true.
     */
    private void loadTaxTaskEntryAllDeclaredStatusMap(List<String> pkIds) {
        this.taxTaskEntryAllDeclaredStatusMap = new HashMap<>(16);
        List<Long> ids = pkIds.stream().map(Long::parseLong).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject[] taxTaskDys = helper.query("id,taxtaskunitentry,taxtaskunitentry.declarestatus,taxtaskunitentry.taxfilenum", new QFilter[]{filter});

        for (DynamicObject taxTaskDy : taxTaskDys) {
            Boolean isAllDeclared = true;
            DynamicObjectCollection entryDys = taxTaskDy.getDynamicObjectCollection("taxtaskunitentry");

            for (DynamicObject entryDy : entryDys) {
                String declareStatus = entryDy.getString("declarestatus");
                int taxFileNum = entryDy.getInt("taxfilenum");
                // Entries with zero filings never block the result, and the first blocking entry
                // ends the scan for that task.
                if (taxFileNum != 0 && !YesOrNoEnum.isYes(declareStatus)) {
                    isAllDeclared = false;
                    break;
                }
            }

            // The key is the task id read from the query, which matches the id packageData reads
            // from each row.
            this.taxTaskEntryAllDeclaredStatusMap.put(taxTaskDy.getLong("id"), isAllDeclared);
        }

    }

    /**
     * 根据列表任务结束状态，设置【结束】及【撤销结束】按钮是否显示
     * 未结束任务：结束（显示，未全部申报时锁定） 撤销结束（不显示）
     * 已结束任务：结束（不显示） 撤销结束（显示）
     * @param event 控件数据包事件
     */
    public void packageData(PackageDataEvent event) {
        // Cells of any other column pass through untouched.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if(KEY_OPCOLUMN.equals(fieldKey)) {
            DynamicObject taxTaskDy = event.getRowData();
            String taxTaskEndStatus = taxTaskDy.getString("endstatus");
            // 已结束
            if (YesOrNoEnum.isYes(taxTaskEndStatus)) {
                // The formatted value of the operation column is the list of its button items, and
                // their visibility is changed in place.
                List<OperationColItem> list = (ArrayList)event.getFormatValue();
                for (OperationColItem item : list) {
                    // 结束按钮，不展示
                    if(BTN_DONOTHING_FINISH.equals(item.getOperationKey())){
                        item.setVisible(false);
                    }
                    // 撤销结束按钮，展示
                    if(BTN_DONOTHING_WITHDRAWFINISH.equals(item.getOperationKey())) {
                        item.setVisible(true);
                    }
                }
            } else {
                // Looks up the value filled by the wrapped data provider for the page that
                // contains this row.
                long id = taxTaskDy.getLong("id");
                Boolean isAllDeclared = this.taxTaskEntryAllDeclaredStatusMap.get(id);
                List<OperationColItem> list = (ArrayList)event.getFormatValue();
                for (OperationColItem item : list) {
                    // 结束按钮，根据人员批次纳税组织是否已申报
                    if(BTN_DONOTHING_FINISH.equals(item.getOperationKey())){
                        item.setVisible(true);
                        // Finish stays visible on an unended task but is locked until every entry
                        // with filings is declared.
                        item.setLocked(!isAllDeclared);
                    }

                    // 撤销结束按钮，隐藏
                    if(BTN_DONOTHING_WITHDRAWFINISH.equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * 跳转个税任务主页面
     * @param args 超链接点击事件参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling up front, so the list's own open action never
        // runs. The task is opened here instead, in its guide page.
        args.setCancel(true);

        // A focus id of 0 skips the existence check.
        Long pkId = (Long) ((BillList)args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        // 判断当前数据在表格中是否真实存在，不存在给出提示，阻断打开表单动作
        if (pkId != 0L && !TaxTaskServiceHelper.taskIsExist(pkId)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前个税任务不存在，请刷新页面。", "TaxTaskList_16", "sit-itc-formplugin", new Object[0]));
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject dynamicObject = serviceHelper.queryOne("id,taxperiod.perioddate,taxtasktype,taskstatus", pkId);

        //初始化未完成的，禁止打开，提示：当前个税任务正在初始化，请稍后再打开
        if (TaxTaskStatusEnum.INIT_FINISH.isGreaterThan(dynamicObject.getString("taskstatus"))){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前个税任务正在初始化，请稍后再打开。", "TaxTaskList_18", "sit-itc-formplugin", new Object[0]));
            return;
        }
        Date date = dynamicObject.getDate("taxperiod.perioddate");
        // The period date is converted in the system time zone and formatted as six digits, four
        // for the year and two for the month, for the tab caption.
        LocalDate periodDate = LocalDateTime.ofInstant(date.toInstant(), KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
        String yyyyMM = periodDate.format(DateTimeFormatter.ofPattern("yyyyMM"));

        FormShowParameter formShowParameter = new FormShowParameter();
        String taxTaskType =  dynamicObject.getString("taxtasktype");
        // Local-calculation tasks open their own guide form; every other type opens the general
        // guide.
        if(TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType)) {
            formShowParameter.setFormId("itc_taxtaskguide_localcal");
        } else {
            formShowParameter.setFormId("itc_taxtaskguide");
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("taxTaskId", pkId);
        formShowParameter.setCaption(ResManager.loadKDString("个税任务 - {0}", "TaxTaskList_9", "sit-itc-formplugin", new Object[]{yyyyMM}));
        IFormView parentView = this.getView().getParentView();
        // 有父页面时用父页面pageId，否则用全局会话id，拼接任务id作为pageId
        String pageId=null;
        // The page id joins the parent page id, or the global session id when there is no parent,
        // with the task id. It is therefore stable for one task from the same parent or session
        // and differs between tasks.
        if(null != parentView){
            String parentViewPageId = parentView.getPageId();
            pageId = parentViewPageId + pkId;
        }else{
            pageId = RequestContext.getOrCreate().getGlobalSessionId() + pkId;
        }
        formShowParameter.setPageId(pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 操作拦截
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Checks, for every operation, that the focused task still exists, then dispatches on the
        // operation key.
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        Object focusRowPkId = this.getFocusRowPkId();
        // With no focused row the id is 0, which skips the existence check below.
        long id = focusRowPkId == null ? 0L : (Long)BaseDataConverter.convert(focusRowPkId, Long.class);

        // 判断当前数据在表格中是否真实存在，不存在给出提示，阻断表单操作
        if (id != 0L && !TaxTaskServiceHelper.taskIsExist(id)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前个税任务不存在，请刷新页面。", "TaxTaskList_16", "sit-itc-formplugin", new Object[0]));
            return;
        }

        switch (opKey){
            case BTN_DONOTHING_CHECKPROGRESS:
                // Progress and open-task act on the focused row, while modify acts on the selected
                // rows.
                this.openProgressView(getView(), this.getFocusRowPkId());
                break;
            case BTN_DONOTHING_OPENTAXTASK:
                openTaxTask(this.getFocusRowPkId(), args);
                break;
            case "modify":
                validateBeforeModify(getSelectedRows(), args);
                break;
            case BTN_DONOTHING_FINISH:
                RefObject<String> finishAfterConfirm = new RefObject<>();
                // When the option is absent, the countdown view is opened and the operation is
                // cancelled. closedCallBack handles a closed view whose action id is
                // sitbp_countdown.
                if (!formOperate.getOption().tryGetVariableValue(FINISH_AFTERCONFIRM, finishAfterConfirm)) {
                    // 打开结束倒计时界面
                    TaxTaskServiceHelper.openCountDownF7(this, getView());
                    args.setCancel(true);
                }

                break;
            case BTN_DONOTHING_WITHDRAWFINISH:
                // Always cancelled. rollbackEndTip receives this plugin along with the view.
                args.setCancel(true);
                TaxTaskServiceHelper.rollbackEndTip(this.getView(), this);
                break;
            case "delete":
                // Sets the ignorerefentityids option to the listed task-related entities before
                // the delete runs.
                formOperate.getOption().setVariableValue("ignorerefentityids", "itc_taxtaskunitentry,itc_taxtasksnapshot,itc_taxtaskrecord,itc_taxcalreport,itc_taxdata,itc_taxdatabasic,itc_taxrawdata,itc_taxrawdatabasic,itc_taxpreparedata,itc_accdetail,itc_taxdeduct");
                break;
            default:
                break;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The task is reloaded from the focused row on every close, before the action id is
        // examined.
        String actionId = evt.getActionId();
        Long taxTaskId = (Long) ObjectConverter.convert(this.getFocusRowPkId(), Long.class, true);
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView().getParentView(), taxTaskEntity);
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "sitbp_countdown":
                // Any Boolean return value, true or false, continues. The end runs only when
                // validateEnd returns null, meaning it reported nothing.
                if (returnData instanceof Boolean) {
                    BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.validateEnd(taxTaskEntity, stepCaseInfo, this.getView(), this);
                    if (null == result) {
                        result = TaxTaskGuideServiceHelper.endData(taxTaskEntity, stepCaseInfo);
                        // The message, the log entry and the refresh happen only when the end
                        // succeeds with no failed items; otherwise nothing is shown here.
                        if (result.isSuccess() && CollectionUtils.isEmpty(result.getFailResult())) {
                            String msg = ResManager.loadKDString("个税任务已结束。", "TaxTaskList_10", "sit-itc-formplugin", new Object[0]);
                            String opName = TaxTaskGuideOpEnum.END.loadKDString();
                            SITLogServiceHelper.addLog(this.getView(), opName, msg);
                            this.getView().showSuccessNotification(msg);
                            this.getView().invokeOperation("refresh");
                        }
                    }
                }
                break;
            case "itc_taxdata":
            case "itc_taxrawdata":
                // Only a false Boolean return triggers viewMore; control then falls into the empty
                // default.
                if (returnData instanceof Boolean && !(Boolean)returnData) {
                    TaxTaskServiceHelper.viewMore(taxTaskEntity, stepCaseInfo, actionId, this.getView());
                }
            default:
        }
    }

    /**
     * 修改事件-修改多条校验
     * @param selectedRows 已选中的行
     * @param args 操作参数
     */
    private void validateBeforeModify(ListSelectedRowCollection selectedRows, BeforeDoOperationEventArgs args) {
        // More than one selected row stops the edit with a tip.
        if(selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条个税任务。", "TaxTaskList_8", "sit-itc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        // Reads the selected task to check whether it has already ended.
        DynamicObject taxTaskDy = helper.queryOne("id,endstatus,isexisttaxrecord,taxpersoncount", new QFilter[]{qFilter});
        String isFinished = taxTaskDy.getString("endstatus");
        if (YesOrNoEnum.YES.getCode().equals(isFinished)) {
            this.getView().showTipNotification(ResManager.loadKDString("个税任务已经结束，不能修改。", "TaxTaskList_1", "sit-itc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        String pkId = String.valueOf(selectedRows.getPrimaryKeyValues()[0]);
        // A task that has not ended goes through the lock check and requests edit mode.
        openWithMutexLockCheck(pkId, args, "edit");
    }

    /**
     * 打开之前 校验互斥锁
     */
    private void openWithMutexLockCheck(String pkId, BeforeDoOperationEventArgs args, String statusIfNotLock) {
        // Tries to take the "calculateguide" lock on this task. On failure the detail page opens
        // read-only with the hasLock flag and the lock message. In both branches the triggering
        // operation is cancelled, so only the form opened here appears.
        BaseResult<MutexLockInfo> lockRes = MutexServiceHelper.require("itc_taxtask", pkId, "calculateguide");
        if (!lockRes.isSuccess()) {
            args.setCancel(true);

            // 打开详情界面
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("itc_taxtask");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setPkId(pkId);
            // 设置当前详情界面 已被锁定
            baseShowParameter.setCustomParam("hasLock", "1");
            baseShowParameter.setCustomParam("hasLockMessage", lockRes.getMessage());

            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.setBillStatus(BillOperationStatus.VIEW);

            this.getView().showForm(baseShowParameter);
        } else {
            args.setCancel(true);

            // 打开详情界面
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("itc_taxtask");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setPkId(pkId);

            // Only "edit" opens an editable detail page; any other value, such as "view" from
            // openTaxTask, opens it read-only.
            if ("edit".equals(statusIfNotLock)) {
                // 设置当前详情界面 可编辑
                baseShowParameter.setStatus(OperationStatus.EDIT);
                baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
            } else {
                // 设置当前详情界面 不可编辑
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
            }

            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * 执行打开动作
     */
    private void openTaxTask(Object focusRowPkId, BeforeDoOperationEventArgs args) {
        // Opens the focused task through the same lock check, always in view mode.
        String pkId = String.valueOf(focusRowPkId);
        openWithMutexLockCheck(pkId, args, "view");
    }

    /**
     * 打开个税任务进度条
     */
    private void openProgressView(IFormView view, Object taxTaskPkId) {
        // Delegates directly to the service helper for the given task id.
        TaxTaskServiceHelper.openProgressView(view, taxTaskPkId);
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Like closedCallBack, this reloads the focused task before acting on the callback id.
        Long taxTaskId = (Long) ObjectConverter.convert(this.getFocusRowPkId(), Long.class, true);
        GlobalParam.remove();
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView().getParentView(), taxTaskEntity);
        MessageBoxResult confirmResult = event.getResult();
        String opName;
        switch (event.getCallBackId()) {
            case END:
                // On Yes, rolls back the end data of the task's records. The refresh below runs
                // whatever the answer.
                if (MessageBoxResult.Yes == confirmResult) {
                    BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.rollbackEndData(taxTaskEntity, stepCaseInfo);
                    if (result.isSuccess()) {
                        opName = TaxTaskGuideOpEnum.ROLLBACK_END.loadKDString();
                        String msg = ResManager.loadKDString("撤销结束个税记录成功。", "TaxTaskList_11", "sit-itc-formplugin", new Object[0]);
                        SITLogServiceHelper.addLog(this.getView(), opName, msg);
                        this.getView().showSuccessNotification(msg);
                    }
                }

                // A failed rollback shows no message here; the list is refreshed in every case.
                this.getView().invokeOperation("refresh");
                break;
            case ROLLBACKEND:
                if (MessageBoxResult.Yes == confirmResult) {
                    opName = TaxTaskGuideOpEnum.ROLLBACK_END.loadKDString();
                    // A task is reopened only when it is currently ended; otherwise an error is
                    // logged and shown.
                    if (taxTaskEntity.isEndStatus()) {
                        try {
                            // 撤销个税任务结束
                            TaxTaskGuideServiceHelper.operateTaxTask(taxTaskEntity, YesOrNoEnum.NO.getCode());
                            // After operateTaxTask returns, a success log is written and a second
                            // confirm asks whether to reset every record to not ended, using the
                            // END op code as its callback id.
                            String message = ResManager.loadKDString("个税任务撤销结束成功。是否对个税任务中的所有个税记录，结束状态标记为未结束？", "TaxTaskList_12", "sit-itc-formplugin", new Object[0]);
                            String msg = ResManager.loadKDString("个税任务撤销结束成功。", "TaxTaskList_17", "sit-itc-formplugin", new Object[0]);
                            SITLogServiceHelper.addLog(this.getView(), opName, msg);
                            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(TaxTaskGuideOpEnum.END.getCode(), this));
                        } catch (Exception exception) {
                            // Any exception is logged to the operation log and the system log, and
                            // an error is shown; no refresh follows.
                            String msg = ResManager.loadKDString("个税任务撤销结束失败，请稍后重试。", "TaxTaskList_13", "sit-itc-formplugin", new Object[0]);
                            SITLogServiceHelper.addLog(this.getView(), opName, msg);
                            this.getView().showErrorNotification(msg);
                            logger.warn("update taxEndStatus  fail");
                        }
                    } else {
                        String msg = ResManager.loadKDString("个税任务未结束，不允许撤销结束。", "TaxTaskList_14", "sit-itc-formplugin", new Object[0]);
                        SITLogServiceHelper.addLog(this.getView(), opName, msg);
                        this.getView().showErrorNotification(msg);
                    }
                }
            // ROLLBACKEND falls into this empty default.
            default:
        }

    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Subscribes this plugin to the filter container's F7 selection, which calls
        // beforeF7Select.
        super.registerListener(eventObject);
        FilterContainer filterContainerAp = this.getControl(KEY_FILTERCONTAINERAP);
        filterContainerAp.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Only the period-range and period name fields set the flag; any other field leaves the
        // page cache unchanged.
        String fieldName = event.getFieldName();
        // 个税期间范围/个税期间的查询框选择前事件处理
        if(KEY_TAXPERIODPRG_NAME.equals(fieldName)|| KEY_TAXPERIOD_NAME.equals(fieldName)){
            // 将标志位放缓存，供控制显示F7.caption时获取
            new PageCache(this.getView().getPageId()).put("changeF7caption", "changeF7caption");
        }
    }

}
