/*
 * Runs the tax task edit form. It wires F7 filters, toolbar clicks, row clicks and grid binding to
 * this plugin, then keeps the header fields in step as values change: tax period dates,
 * exchange-rate table and date, optional currencies and calculation rules. Tax units and tax
 * categories are added through list pop-ups, and their close callbacks drop ids already in the
 * entry, run helper checks and insert only the ids that pass. A chain of checks can cancel save or
 * submit. After a successful save, the task's base data is initialized or re-initialized,
 * depending on its status and on whether the period or unit set differs from what the page cache
 * held at load. The page cache also holds the task id, prior currencies, prior rate table and the
 * category-only flag, and pageRelease reads it to release the task's mutex lock.
 */
package kd.sit.itc.formplugin.web.taxtask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtask.TaxTaskCheckTypeHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.InitTaxDataBasicTask;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxFrequencyEnum;
import kd.sit.sitbp.common.enums.TaxTaskCheckTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * <p>个税任务编辑页面插件</p>
 */
public class TaxTaskEdit extends HRDataBaseEdit implements BeforeF7SelectListener, RowClickEventListener, EntryGridBindDataListener {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskEdit.class);

    /**
     * Action id given to the tax unit list pop-up's CloseCallBack. closedCallBack matches it again
     * to send the returned selection to afterCloseTaxUnitF7.
     */
    private static final String TAXUNIT_CALLBACK = "taxunit_cb";

    /**
     * Action id given to the tax category list pop-up's CloseCallBack. closedCallBack matches it
     * to send the selection to afterCloseTaxCategoryF7.
     */
    private static final String TAXCATEGORY_CALLBACK = "taxcategory_cb";

    /**
     * 个税任务编辑时不可修改的字段
     */
    private static final String[] NOT_ALLOWED_EDITED_FIELDS = {"number", "name", "adminorg",
            "taxtasktype", "isneeddeclare", "taxperiod", "exratedate",
            "declaredate", "isexistforeigncur", "exratetable", "foreigncurrency", "generalenname",
            "index", "tracker", "description"};
    /**
     * 锁定时修改按钮
     */
    private static final String MODIFY_BTN = "bar_modify";

    /**
     * 保存期间变更前的个税期间
     */
    private static final String TAXPERIOD_BEFORE = "taxperiod_before";

    /**
     * 保存期间变更前的纳税单位集合
     */
    private static final String TAXUNIT_BEFORE = "taxunit_before";
    /**
     * 个税任务的检查结果
     */
    private TaxTaskCheckTypeEnum taskCheckType;

    /**
     * Guards the non-local-calculation branch of setCalRuleBo. compareAndSet flips it from false
     * to true once, so that branch clears and locks the calculation rule rows only on its first
     * run in this plugin instance. Later calls with a non-local type leave the rows untouched.
     */
    private AtomicBoolean entryGridDataBind = new AtomicBoolean();

    /**
     * 注册监听器
     *
     * @param eventObject 事件
     */
    @Override
    public void registerListener(EventObject eventObject) {
        // The four BasedataEdit controls all go to the single beforeF7Select below, which switches
        // on the property name. Adding another filtered field therefore means registering it here
        // and adding a case there. The category grid's row clicks go to entryRowClick and its
        // binding to entryGridBindData.
        super.registerListener(eventObject);
        // 纳税单位工具栏
        this.addItemClickListeners("taxunittoolbar");
        // 个税种类工具栏
        this.addItemClickListeners("taxcategorytoolbar");
        // 获取个税期间控件
        BasedataEdit taxPeriod = this.getControl("taxperiod");
        // 获取分摊算法控件
        BasedataEdit splitAlgo = this.getControl("splitalgo");
        // 获取可选币种控件
        BasedataEdit foreignCur = this.getControl("foreigncurrency");
        // 获取计算规则
        BasedataEdit calRuleBo = this.getControl("calrulebo");
        // 获取个税纳税项
        EntryGrid taxItemEntry = this.getControl("taxtaskcatgentry");
        // 点击个税种类获取分摊算法
        taxItemEntry.addRowClickListener(this);
        // 数据绑定结束，处理计算规则
        taxItemEntry.addDataBindListener(this);
        // 个税期间过滤
        taxPeriod.addBeforeF7SelectListener(this);
        // 分摊算法过滤
        splitAlgo.addBeforeF7SelectListener(this);
        // 外币选择过滤
        foreignCur.addBeforeF7SelectListener(this);
        // 计算规则过滤
        calRuleBo.addBeforeF7SelectListener(this);

    }

    /**
     * 数据绑定之前触发
     *
     * @param eventObject 事件
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only an ADDNEW form goes through copyAttributeCtrl. It clears the period-bound values,
        // counters and statuses, and drops empty entry rows that such a form may carry in.
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            this.copyAttributeCtrl();
        }
        // The id is cached as a string so pageRelease can read it from the page cache when it
        // decides whether to release the mutex. An unsaved task caches "0".
        long id = this.getModel().getDataEntity().getLong("id");
        this.getView().getPageCache().put("taskid",String.valueOf(id));
        // Clears the changed flag raised by copyAttributeCtrl's setValue calls and by binding, so
        // a form that has just opened is not treated as edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * 装载数据之后触发
     * @param eventObject 事件
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        // Takes a snapshot of the loaded tax period id and stores it Base64-serialized in the page
        // cache. afterDoOperation compares the saved period against it to decide whether base data
        // must be re-initialized. An empty period serializes as 0, the value getLong gives here
        // and elsewhere for a missing reference.
        this.getPageCache().put(
                TAXPERIOD_BEFORE,
                SerializationUtils.serializeToBase64(
                        this.getModel().getDataEntity().getLong("taxperiod.id")
                )
        );
        DynamicObjectCollection taxTaskUnitEntry = this.getModel().getEntryEntity("taxtaskunitentry");
        // An empty unit entry still stores an empty set rather than nothing. afterDoOperation also
        // reads a missing entry as an empty set, so both cases compare the same way.
        if (CollectionUtils.isEmpty(taxTaskUnitEntry)) {
            this.getPageCache().put(TAXUNIT_BEFORE, SerializationUtils.serializeToBase64(
                    ImmutableSet.of()
            ));
        } else {
            // Set semantics drop duplicate unit rows. Only membership is compared after save, not
            // row order or row count.
            Set<Long> taxUnitIdSet = taxTaskUnitEntry.stream().map(unitEntry -> unitEntry.getLong("taxunit.id")).collect(Collectors.toSet());

            this.getPageCache().put(TAXUNIT_BEFORE, SerializationUtils.serializeToBase64(taxUnitIdSet));
        }
    }

    /**
     * 数据绑定之后触发
     *
     * @param eventObject 事件
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Kept in the field for unModifiableFieldCtrl, which runs later in this same method in
        // EDIT status. A non-null result there hides tax unit deletion and locks the task type.
        taskCheckType =  TaxTaskCheckTypeHelper.checkInfoOfTask(this.getModel().getDataEntity());
        // 按计算主体设置计算规则
        setCalRuleBo(this.getModel().getDataEntity().getString("taxtasktype"));
        // 申报日期的锁控
        this.declareDateCtrl();
        // 可选币种的锁控
        this.foreignCurCtrl();
        // 外币的相关字段控制和事件
        this.existForeignCurCtrl();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 锁定时一些控制
        String hasLock = formShowParameter.getCustomParam("hasLock");
        // hasLock is a custom parameter set by the opener. Any non-empty value hides the modify
        // button and, if a message was passed, shows it as a tip. The same parameter stops
        // pageRelease from releasing the mutex.
        if (!Strings.isNullOrEmpty(hasLock)) {
            // 隐藏修改按钮
            this.getView().setVisible(false, MODIFY_BTN);
            String hasLockMessage = formShowParameter.getCustomParam("hasLockMessage");
            if (!Strings.isNullOrEmpty(hasLockMessage)) {
                this.getView().showTipNotification(hasLockMessage);
            }
        }
        // EDIT status runs the lock checks and caches the current currencies and rate table, which
        // checkCurQuoted later restores from. VIEW status hides the category add, delete and move
        // buttons. ADDNEW gets neither branch.
        if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            // 分摊算法的控制
            this.splitAlgoCtrl();
            // 不可修改字段的控制
            this.unModifiableFieldCtrl();
            //个税任务编辑界面，是否存在外币存入PageCache
            this.putForeignCurPageCache();
            // 修改按钮隐藏
            this.getView().setVisible(false, MODIFY_BTN);
        } else if (formShowParameter.getStatus().equals(OperationStatus.VIEW)) {
            // 个税种类不允许增删改
            setTaxcategoryEntryButton(false);
        }

        // 参数中传入的个税种类，默认添加到个税种类分录
        JSONObject customParams = (JSONObject) formShowParameter.getCustomParams();
        // 获取到需要新增的个税种类id
        JSONArray addTaxCategoryIds = (JSONArray) customParams.get("addTaxCategoryIds");
        // addTaxCategoryIds comes from the caller's custom parameters and is used only in EDIT
        // status with at least one id. It then marks the page as category-only, so
        // afterDoOperation closes the form after a successful save and pageRelease skips releasing
        // the mutex.
        if (null != addTaxCategoryIds) {
            Long[] taxCategoryIds = addTaxCategoryIds.toArray(new Long[0]);
            if (formShowParameter.getStatus().equals(OperationStatus.EDIT) && taxCategoryIds != null && taxCategoryIds.length > 0) {
                // 仅新增个税种类场景
                getView().getPageCache().put("isOnlyAddTaxCategory", YesOrNoEnum.YES.getCode());
                //设置个税种类Grid
                addTaxCategoryToEntry(taxCategoryIds);
            }
        }
    }

    /**
     * 个税种类增删改按钮的显示控制
     * @param show 显示/隐藏
     */
    private void setTaxcategoryEntryButton(Boolean show) {
        // The four category toolbar items are shown or hidden together. Visibility is the only
        // restriction applied here; the entry itself is not locked by this method.
        this.getView().setVisible(show, "addnewtaxcategory");
        this.getView().setVisible(show, "deletetaxcategory");
        this.getView().setVisible(show, "movetaxcategoryup");
        this.getView().setVisible(show, "movetaxcategorydown");
    }

    /**
     * 申报日期的锁控
     */
    private void declareDateCtrl() {
        // Only locks. setTaxAndDeclareDate unlocks the declare date once a period is chosen, so a
        // bound form that already has a period keeps the enable state the form defines.
        DynamicObject taxPeriod = this.getModel().getDataEntity().getDynamicObject("taxperiod");
        // 锁定申报日期
        if (taxPeriod == null) {
            this.getView().setEnable(false, "declaredate");
        }
    }

    /**
     * 当汇率日期为空时（数据绑定），锁定可选币种
     */
    private void foreignCurCtrl() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 汇率日期为空时锁定可选币种
        if (model.getValue("exratedate") == null) {
            // foreignCurF7Select builds its list from the rate date, so the field stays locked
            // until setExRateDate or setForeignCurByTable enables it again.
            view.setEnable(false, "foreigncurrency");
        }
    }

    /**
     * 复制控制
     */
    private void copyAttributeCtrl() {
        // Period-bound header values are cleared so the new task must get its own period, dates,
        // currencies and index. The record flag, person count, end status and task status are set
        // to 0 so none carry over into the new task.
        this.getModel().setValue("taxperiod", null);
        this.getModel().setValue("taxstartdate", null);
        this.getModel().setValue("taxenddate", null);
        this.getModel().setValue("declarestartdate", null);
        this.getModel().setValue("declareenddate", null);
        this.getModel().setValue("exratetable", null);
        this.getModel().setValue("foreigncurrency", null);
        this.getModel().setValue("index", null);
        this.getModel().setValue("isexisttaxrecord", 0);
        this.getModel().setValue("taxpersoncount", 0);
        this.getModel().setValue("endstatus", 0);
        this.getModel().setValue("taskstatus", 0);
        this.getModel().setValue("taxunitcol", null);
        DynamicObjectCollection taxUnitEntries = this.getModel().getEntryEntity("taxtaskunitentry");
        Iterator<DynamicObject> taxUnitEntriesIt = taxUnitEntries.iterator();
        // Iterator.remove drops rows whose tax unit id is 0, an empty reference, while walking the
        // live entry collection. The rows kept get declare status NO and a tax file count of 0,
        // since those figures were counted for the source task.
        while (taxUnitEntriesIt.hasNext()) {
            DynamicObject taxUnitEntry = taxUnitEntriesIt.next();
            // 移除纳税单位为空的行
            if (taxUnitEntry.getLong("taxunit.id") == 0) {
                taxUnitEntriesIt.remove();
            } else {
                taxUnitEntry.set("declarestatus", YesOrNoEnum.NO.getCode());
                taxUnitEntry.set("taxfilenum", 0);
            }
        }
        DynamicObjectCollection taxCateEntries = this.getModel().getEntryEntity("taxtaskcatgentry");
        Iterator<DynamicObject> taxCateEntriesIt = taxCateEntries.iterator();
        // The same pass over categories removes empty category rows and resets taxdatanum to 0.
        // This also keeps setCalRuleBo from locking calrulebo on these rows, because it locks only
        // rows whose taxdatanum is above 0.
        while (taxCateEntriesIt.hasNext()) {
            DynamicObject taxCateEntry = taxCateEntriesIt.next();
            if (taxCateEntry.getLong("taxcategory.id") == 0) {
                taxCateEntriesIt.remove();
            } else {
                taxCateEntry.set("taxdatanum", 0);
            }
        }
    }

    /**
     * 第一个个税种类已有反馈成功的源数据时，分摊算法不可编辑
     */
    private void splitAlgoCtrl() {
        long id = this.getModel().getDataEntity().getLong("id");
        // An unsaved task (id 0) skips the raw-data query. Otherwise the category of the first row
        // decides the state, and setEnableForSplitalgo applies it to every item detail row. With
        // no category rows, 0 is passed as the category id.
        if (id != 0) {
            DynamicObjectCollection taxCateEntries = this.getModel().getEntryEntity("taxtaskcatgentry");
            Long firstTaxCategoryId = 0L;
            if (taxCateEntries.size() > 0) {
                firstTaxCategoryId = taxCateEntries.get(0).getLong("taxcategory.id");
            }

            this.setEnableForSplitalgo(id, firstTaxCategoryId);
        }
    }

    /************************* 变更控制开始 *****************************/

    /**
     * 个税任务 - 锁控 - 不可修改字段
     */
    private void unModifiableFieldCtrl() {
        List<DynamicObject> taxTasks = Lists.newArrayList(this.getModel().getDataEntity(true));
        // Any non-empty result map hides tax unit deletion and disables every field in
        // NOT_ALLOWED_EDITED_FIELDS. The descriptions of the check results are only logged.
        Map<Long, TaxTaskCheckTypeEnum> checkResultMap = TaxTaskCheckTypeHelper.checkInfoOfTaskList(taxTasks);
        if(!CollectionUtils.isEmpty(checkResultMap)) {
            List<String> infoList = checkResultMap.values().stream().map(e -> e.getI18nParam().getDescription()).collect(Collectors.toList());
            LOGGER.info("TaxTaskCheckTypeEnum is [{}]", infoList);
            this.getView().setVisible(false, "deletetaxunit");
            // 不可修改字段
            this.getView().setEnable(false, NOT_ALLOWED_EDITED_FIELDS);
        }
        // 显示个税种类增删改按钮
        setTaxcategoryEntryButton(true);
        // 已经开始执行的个税任务
        if (taskCheckType != null) {
            // A non-null taskCheckType also locks the task type.
            this.getView().setVisible(false, "deletetaxunit");
            // The category buttons were made visible above whatever the result, so category rows
            // stay editable even when the header fields are locked.
            this.getView().setEnable(false, "taxtasktype");
        }
    }

    /**
     * 工具栏点击事件
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only these three keys are handled by this plugin. Any other key falls to the default
        // case and gets only the parent's handling from super.itemClick.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "addnewtaxunit":
                // 新增纳税单位
                this.addTaxUnit();
                break;
            case "addnewtaxcategory":
                // 新增个税种类
                this.addTaxCategory();
                break;
            case "deletetaxcategory":
                // 删除个税种类
                this.deleteTaxCategory();
                break;
            default:
                break;
        }
    }

    /**
     * 删除个税种类
     */
    private void deleteTaxCategory() {
        // 获取纳税项Grid
        EntryGrid entryGrid = this.getControl("taxtaskcatgentry");
        // 获取到选择的纳税项Grid索引集合
        int[] selectRowsIndexes = entryGrid.getSelectRows();
        // getSelectRows gives zero-based row indexes. An empty selection stops here with a tip,
        // and nothing is checked or deleted.
        if (selectRowsIndexes.length == 0) {
            // 需至少选择一条个税种类。
            this.getView().showTipNotification(ResManager.loadKDString("需至少选择一条个税种类。", "TaxTaskEdit_5", "sit-itc-formplugin"));
            return;
        }
        // A LinkedHashMap keyed by row index keeps the selection order.
        // checkTaxCategoryCanBeDeleted removes blocked rows from this map in place, so the entries
        // left are exactly the rows to delete.
        Map<Integer, DynamicObject> entryMap = new LinkedHashMap<>(selectRowsIndexes.length);
        for (int selectRowsIndex : selectRowsIndexes) {
            DynamicObject entry = this.getModel().getEntryRowEntity("taxtaskcatgentry", selectRowsIndex);
            entryMap.put(selectRowsIndex, entry);
        }
        // 创建返回信息集合
        List<Map<DynamicObject, TaxTaskCheckTypeEnum>> resultList = this.checkTaxCategoryCanBeDeleted(entryMap);
        // Deletes only the rows still in the map. Example: rows 0, 2 and 3 are selected and row
        // 2's category has a check result. The map keeps 0 and 3, those two rows are deleted, and
        // the result list holds row 2's entity with its reason.
        if (!CollectionUtils.isEmpty(entryMap)) {
            this.getModel().deleteEntryRows("taxtaskcatgentry", entryMap.keySet().stream().mapToInt(Integer::valueOf).toArray());
        }
        // 如果根据resultList，长度不为0，就有失败的记录
        if (!CollectionUtils.isEmpty(resultList)) {
            // Counts for the summary. With three rows selected and one blocked, the tip reads 3 in
            // total, 2 succeeded and 1 failed. No summary is shown when nothing was blocked.
            int notPassNum = resultList.size();
            int totalNum = selectRowsIndexes.length;
            List<String> errMsg = Lists.newArrayListWithCapacity(notPassNum);
            String tip = MessageFormat.format(
                    ResManager.loadKDString("操作完成，共{0}条记录，成功{1}条，失败{2}条。",
                            "TaxTaskEdit_12", "sit-itc-formplugin"),
                    totalNum,
                    totalNum - notPassNum,
                    notPassNum);

            // Each result map holds a single entry, so the first entry of its iterator gives the
            // row entity and its check reason. The message takes the category name from that
            // entity.
            resultList.stream()
                    // 过滤得到单一map的迭代器
                    .map(map -> map.entrySet().iterator().next())
                    .forEach(entry -> {
                        // {0}个税种类下{1}，无法删除。
                        String msg =  MessageFormat.format(
                                ResManager.loadKDString("{0}个税种类下{1}，无法删除。",
                                        "TaxTaskEdit_13", "sit-itc-formplugin"),
                                // 个税种类名称
                                entry.getKey().getDynamicObject("taxcategory").getString("name"),
                                // 错误信息描述
                                entry.getValue().getI18nParam().getDescription());
                        errMsg.add(msg);
                    });
            // The summary tip and the per-category messages are passed together to a helper-built
            // operation result form, which is then shown.
            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("删除",
                    "TaxTaskEdit_23", "sit-itc-formplugin"), tip, errMsg);
            // 展示提示框
            this.getView().showForm(parameter);
        }
    }

    /**
     * 删除个税种类前的检查。
     */
    private List<Map<DynamicObject, TaxTaskCheckTypeEnum>> checkTaxCategoryCanBeDeleted(Map<Integer, DynamicObject> entryMap) {
        // The task id decides whether any check is needed.
        DynamicObject taxTask = this.getModel().getDataEntity();
        long taxTaskId = taxTask.getLong("id");
        // id为0代表是新增个税任务
        if (0L == taxTaskId) {
            // 新增个税任务可以全部直接删除
            return ImmutableList.of();
        }
        // 个税任务非新增情况，需要检查个税种类是否可以删除
        List<DynamicObject> categoryEntryList = new ArrayList<>(entryMap.values());
        // checkMap is keyed by tax category id. A value for a category marks it as not deletable
        // and carries the reason.
        Map<Long, TaxTaskCheckTypeEnum> checkMap = TaxTaskCheckTypeHelper.checkInfoOfCategory(taxTask, categoryEntryList);
        List<Map<DynamicObject, TaxTaskCheckTypeEnum>> resultList = Lists.newArrayListWithExpectedSize(checkMap.size());
        // An empty map leaves every selected row in entryMap, so the caller deletes them all.
        if (CollectionUtils.isEmpty(checkMap)) {
            return resultList;
        }
        // 传递进入的节点信息，不可删除的在此剔除

        Iterator<Map.Entry<Integer, DynamicObject>> it = entryMap.entrySet().iterator();
        // 循环剔除不可删除的节点
        while (it.hasNext()) {
            // Each row whose category id has a reason is moved out of entryMap into its own
            // one-entry map in the result. it.remove keeps the iteration valid while the caller's
            // map changes. Two selected rows with the same category both get the reason.
            Map.Entry<Integer, DynamicObject> entry = it.next();
            long catId = entry.getValue().getLong("taxcategory.id");
            TaxTaskCheckTypeEnum typeEnum = checkMap.get(catId);
            // 存在节点检查type枚举值，代表不可删除。需要处理信息
            if (typeEnum != null) {
                Map<DynamicObject, TaxTaskCheckTypeEnum> resultMap = Maps.newHashMapWithExpectedSize(1);
                resultMap.put(entry.getValue(), typeEnum);
                resultList.add(resultMap);
                it.remove();
            }

        }
        return resultList;
    }

    /**
     * 关闭回调事件, 处理纳税单位和个税种类
     *
     * @param closedCallBackEvent close回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id tells which pop-up closed. "afterprocessclose" only shows the save-success
        // tip; the other two route the selection to the matching handler.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case TAXUNIT_CALLBACK:
                // 关闭纳税单位，获取纳税单位主键数据集合
                this.afterCloseTaxUnitF7(closedCallBackEvent);
                break;
            case TAXCATEGORY_CALLBACK:
                // 关闭个税种类，获取个税种类主键数据集合
                this.afterCloseTaxCategoryF7(closedCallBackEvent);
                break;
            case "afterprocessclose":
                this.getView().showSuccessNotification(ResManager.loadKDString("保存个税任务成功。",
                        "TaxTaskEdit_28", "sit-itc-formplugin"));
                break;
            default:
                break;
        }

    }

    /**
     * 关闭纳税单位，获取纳税单位主键数据集合
     *
     * @param closedCallBackEvent close回调事件
     */
    private void afterCloseTaxUnitF7(ClosedCallBackEvent closedCallBackEvent) {
        // 根据参数获取ListSelected集合
        ListSelectedRowCollection returnDataCollection = null;
        // The return data is cast to ListSelectedRowCollection. A null or empty return ends the
        // method at the check below, with no change to the entry.
        if (!HRObjectUtils.isEmpty(closedCallBackEvent)) {
            returnDataCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        }

        // 如果没有选择纳税单位，则直接退出
        if(null == returnDataCollection || returnDataCollection.size() == 0){
            return;
        }

        // 获取纳税单位纳税单位Grid
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection oldEntryEntityDys = model.getEntryEntity("taxtaskunitentry");
        // 选择的纳税单位Id
        Object[] newTaxUnitIds;
        // When rows already exist, ids already present are filtered out. If every selected id is a
        // duplicate, an error tip is shown, and the empty array then ends the method at the length
        // check.
        if (oldEntryEntityDys.size() != 0) {
            Set<Long> oldTaxUnitId = oldEntryEntityDys.stream().map(oldDy -> oldDy.getDynamicObject("taxunit").getLong("id"))
                    .collect(Collectors.toSet());
            // 留下新选择的纳税单位
            newTaxUnitIds = returnDataCollection.stream()
                    .filter(listSelectedRow -> !oldTaxUnitId.contains(listSelectedRow.getPrimaryKeyValue()))
                    .map(ListSelectedRow::getPrimaryKeyValue).toArray();
            if(newTaxUnitIds.length == 0) {
                // 纳税单位不允许重复
                this.getView().showErrorNotification(ResManager.loadKDString("纳税单位不允许重复。",
                        "TaxTaskEdit_6", "sit-itc-formplugin"));
            }
        } else {
            // 获取所有选择的纳税单位
            newTaxUnitIds = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        }
        if (newTaxUnitIds.length == 0) {
            return;
        }
        // An empty result map means every new unit passed the helper's category and period check,
        // so all of them are added.
        Map<Long, Set<Long>> resultMap = this.checkTaxUnitByTaxCategoryAndTaxPeriod(newTaxUnitIds);
        if (CollectionUtils.isEmpty(resultMap)) {
            // 校验全部通过，直接添加
            this.addTaxUnitToEntry(newTaxUnitIds);
        } else {
            // 过滤掉不满足要求的纳税单位
            Object[] filterTaxUnitIds = TaxTaskServiceHelper.filterTaxUnitId(newTaxUnitIds, resultMap);
            this.addTaxUnitToEntry(filterTaxUnitIds);
            int total = newTaxUnitIds.length;
            int success = filterTaxUnitIds.length;
            // 提示框展示不能引入的纳税单位相关信息
            TaxTaskServiceHelper.showTips(resultMap, total, success, this.getView(), "addTaxUnit");
        }

    }

    /**
     * The rows are created in one batch between beginInit and endInit, and updateView then
     * repaints the entry. Each id is cast to Long, so the ids passed in must be Long values.
     */
    private void addTaxUnitToEntry(Object[] newTaxUnitIds) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("taxunit");
        for (Object newTaxUnitId : newTaxUnitIds) {
            vs.addRow((Long)newTaxUnitId);
        }
        model.batchCreateNewEntryRow("taxtaskunitentry", vs);
        model.endInit();
        this.getView().updateView("taxtaskunitentry");
    }

    private Map<Long, Set<Long>> checkTaxUnitByTaxCategoryAndTaxPeriod(Object[] newTaxUnitIds) {
        return TaxTaskServiceHelper.checkTaxUnitByTaxCategoryAndTaxPeriod(newTaxUnitIds, this.getModel());
    }

    /**
     * 新增纳税单位
     */
    private void addTaxUnit() {
        IFormView view = this.getView();
        // 获取管理组织DY
        IDataModel model = this.getModel();
        // A management organization is required first. Without one, an error tip is shown and no
        // list opens.
        DynamicObject createOrg = model.getDataEntity().getDynamicObject("createorg");
        // 管理组织为空，直接退出
        if (null == createOrg) {
            view.showErrorNotification(ResManager.loadKDString("请选择个税管理组织后再添加“纳税单位”。",
                    "TaxTaskEdit_0", "sit-itc-formplugin"));
            return;
        }
        // F7可选范围为已审核、可用状态的纳税单位，并排除同期间其他个税任务已使用的纳税单位
        Map<Long, DynamicObject> taxUnitMap = this.getUsedTaxUnitMap();
        // A multi-select list of hbss_taxunit. Its filter starts with status C and enabled, then
        // excludes units that other tasks use in the same or an overlapping period.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbss_taxunit",true);
        // 已审核
        QFilter qFilter = new QFilter("status", "=", "C");
        // 可用
        qFilter.and(new QFilter("enable", "=", "1"));
        // getUsedTaxUnitMap returns null when there is no period or no other task, and then no
        // exclusion filter is added.
        if (taxUnitMap != null && !taxUnitMap.isEmpty()) {
            QFilter idFilter = new QFilter("id", "not in", taxUnitMap.keySet());
            qFilter.and(idFilter);
        }
        // Non-super users are further limited to the units returned for the permission item. A
        // null result adds no id restriction.
        if (!SITPermissionServiceHelper.isSuperUser()) {
            // 匹配权限项
            Set<Long> taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(),
                    "17/+CT1QBPNP", "itc_taxtask", "47150e89000000ac");
            if(Objects.nonNull(taxUnitIds)) {
                QFilter idFilter = new QFilter("id", "in", taxUnitIds);
                qFilter.and(idFilter);
                LOGGER.info("taxtask taxUnitIds after F7 is {}", taxUnitIds.toString());
            }

        }
        // The combined filter becomes the list filter. The close callback sends the selection back
        // through closedCallBack under TAXUNIT_CALLBACK.
        showListForm.getListFilterParameter().setFilter(qFilter);
        // 设置界面标题（纳税单位）
        showListForm.setCaption(ResManager.loadKDString("纳税单位", "TaxTaskEdit_1", "sit-itc-formplugin"));
        showListForm.setCloseCallBack(new CloseCallBack(this, TAXUNIT_CALLBACK));
        view.showForm(showListForm);
    }

    /**
     * Called each time the category grid binds. The enable state and defaulted rules that
     * setCalRuleBo sets are applied again to the freshly bound rows.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // 分录绑定数据时刷新计算规则
        setCalRuleBo(this.getModel().getDataEntity().getString("taxtasktype"));
    }

    /**
     * 根据个税期间的生效日期过滤得到已经使用的纳税单位集合
     *
     * @return 已经使用的纳税单位集合
     */
    private Map<Long, DynamicObject> getUsedTaxUnitMap() {
        // 当前个税任务id
        long taxTaskId = this.getModel().getDataEntity().getLong("id");
        // 个税期间
        long taxPeriodId = this.getModel().getDataEntity().getLong("taxperiod.id");
        // 个税期间起始日期
        Date startDate = this.getModel().getDataEntity().getDate("taxperiod.startdate");
        // 个税期间截至日期
        Date endDate = this.getModel().getDataEntity().getDate("taxperiod.enddate");
        // Needs a period id and both period dates; otherwise null means no exclusion. Tasks whose
        // period is the same as this one or overlaps it are queried, leaving out this task's own
        // id.
        if (taxPeriodId != 0L && startDate != null && endDate != null) {
            Set<Long> taxPeriodIds = TaxTaskServiceHelper.getSameOrTimeOverlapTaxPeriodIds(taxPeriodId, startDate, endDate);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
            QFilter qFilter = new QFilter("taxperiod.id", "in", taxPeriodIds);
            qFilter.and("id", "!=", taxTaskId);
            DynamicObject[] taxTaskDys = helper.query("id,taxtaskunitentry.taxunit", new QFilter[]{
                    qFilter});
            // With no other tasks the method returns null rather than an empty map. addTaxUnit
            // treats both the same.
            if (taxTaskDys == null || taxTaskDys.length == 0) {
                return null;
            } else {
                // 用map的key去重（taxUnitId）
                Map<Long, DynamicObject> taxUnitMap = new HashMap<>(16);
                for (DynamicObject taxTaskDy : taxTaskDys) {
                    taxTaskDy.getDynamicObjectCollection("taxtaskunitentry")
                            .forEach(unitEntry ->
                                    taxUnitMap.put(unitEntry.getLong("taxunit.id"), unitEntry.getDynamicObject("taxunit")
                                    ));
                }
                return taxUnitMap;
            }
        } else {
            return null;
        }
    }

    /**
     * 添加个税种类
     */
    private void addTaxCategory() {

        IFormView view = this.getView();
        // Enabled categories with status C for one fixed country id. The same filter is set on
        // both the list and its tree, so both panes are restricted.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("country.id", "in", Long.valueOf("1000001")));
        // 弹出个税种类界面
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("sitbs_taxcategory",true);
        showListForm.getListFilterParameter().setFilter(qFilter);
        // 初始化树形过滤条件
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        showListForm.getTreeFilterParameter().setQFilters(qFilters);
        // 设置界面标题（个税种类）
        showListForm.setCaption(ResManager.loadKDString("个税种类", "TaxTaskEdit_2", "sit-itc-formplugin"));
        showListForm.setCloseCallBack(new CloseCallBack(this, TAXCATEGORY_CALLBACK));
        view.showForm(showListForm);
    }

    /**
     * 关闭个税种类，获取个税种类主键数据集合
     *
     * @param closedCallBackEvent close回调事件
     */
    private void afterCloseTaxCategoryF7(ClosedCallBackEvent closedCallBackEvent) {
        // 根据参数获取ListSelected集合
        ListSelectedRowCollection returnDataCollection = null;
        if (!HRObjectUtils.isEmpty(closedCallBackEvent)) {
            returnDataCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        }
        // 如果没有选择个税种类，则直接退出
        if(null == returnDataCollection || returnDataCollection.size() == 0){
            return;
        }

        // 获取个税种类Grid
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection oldEntryEntityDys = model.getEntryEntity("taxtaskcatgentry");
        // 选择的个税种类Id
        Object[] newTaxCategoryIds;
        // As with units, ids already in the entry are filtered out. An all-duplicate selection
        // shows an error but is not returned early: the empty array still goes to the check and to
        // addTaxCategoryToEntry with zero rows to insert.
        if (oldEntryEntityDys.size() != 0) {
            Set<Long> oldTaxCategoryId = oldEntryEntityDys.stream().map(oldDy -> oldDy.getLong("taxcategory.id"))
                    .collect(Collectors.toSet());
            // 留下新选择的税种类，进行循环
            newTaxCategoryIds = returnDataCollection.stream()
                    .filter(listSelectedRow -> !oldTaxCategoryId.contains(listSelectedRow.getPrimaryKeyValue()))
                    .map(ListSelectedRow::getPrimaryKeyValue).toArray();
            if (newTaxCategoryIds.length == 0) {
                // 个税种类不允许重复
                this.getView().showErrorNotification(ResManager.loadKDString("个税种类不允许重复。",
                        "TaxTaskEdit_7", "sit-itc-formplugin"));
            }
        } else {
            newTaxCategoryIds = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        }
        // An empty result means all new categories passed the unit and period check. Otherwise the
        // filtered ids are added and showTips gets the total and success counts.
        Map<Long, Set<Long>> resultMap = this.checkTaxCategoryByTaxUnitAndTaxPeriod(newTaxCategoryIds);
        if (CollectionUtils.isEmpty(resultMap)) {
            // 校验全部通过，直接添加
            this.addTaxCategoryToEntry(newTaxCategoryIds);
        } else {
            // 过滤掉不满足要求的个税种类
            Object[] filterTaxCategoryIds = TaxTaskServiceHelper.filterTaxCategoryId(newTaxCategoryIds, resultMap);
            this.addTaxCategoryToEntry(filterTaxCategoryIds);
            int total = newTaxCategoryIds.length;
            int success = filterTaxCategoryIds.length;
            // 提示框展示不能引入的个税种类相关信息
            TaxTaskServiceHelper.showTips(resultMap, total, success, this.getView(), "addTaxCategory");
        }

    }

    /**
     * 将可添加的个税种类集合添加至个税种类Entry
     *
     * @param newTaxCategoryIds 新增标准的个税种类集合
     */
    private void addTaxCategoryToEntry(Object[] newTaxCategoryIds) {
        // 获取个税种类在创建组织下可用的计算规则
        Long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
        String taxTaskType = this.getModel().getDataEntity().getString("taxtasktype");
        // Maps each category to its rule ids for the creating organization. For local calculation,
        // a category with exactly one rule gets that rule preset in the new row's calrulebo;
        // otherwise the row starts empty. Example: category A with rules {7} gets 7, category B
        // with {7, 9} gets none.
        Map<Long, Set<Long>>  taxCategoryToCalRuleMap = TaxTaskServiceHelper.getCalRuleMapByTaxCategoryIdsAndOrgId(newTaxCategoryIds, createOrgId);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("taxcategory");
        vs.addField("calrulebo");
        for (Object newTaxCategoryId : newTaxCategoryIds) {
            // The map lookup uses the raw id object, so the preset applies only when its type
            // matches the map's Long keys.
            if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType)
                && !CollectionUtils.isEmpty(taxCategoryToCalRuleMap)) {
                // 此处如果存在一个，则默认带入
                Set<Long> calRuleBoIds =  taxCategoryToCalRuleMap.get(newTaxCategoryId);
                if (calRuleBoIds != null && calRuleBoIds.size() == 1) {
                    vs.addRow((Long)newTaxCategoryId, calRuleBoIds.iterator().next());
                } else {
                    vs.addRow((Long)newTaxCategoryId);
                }
            } else {
                vs.addRow((Long)newTaxCategoryId);
            }
        }
        // Category rows are inserted in one batch in init mode; the item details are attached
        // afterwards to the live row entities.
        model.batchCreateNewEntryRow("taxtaskcatgentry", vs);
        model.endInit();
        this.getView().updateView("taxtaskcatgentry");
        // 获取到需要新增的纳税项集合
        DynamicObject[] taxItemDys = TaxTaskServiceHelper.getSrcProportionTaxItemsByTaxCategoryId(newTaxCategoryIds);
        Map<Long/*个税种类*/, List<DynamicObject>/*个税种类对应的税种项集合*/> taxCategoryToTaxItemMap = Maps.newHashMapWithExpectedSize(16);
        if (!ArrayUtils.isEmpty(taxItemDys)) {
            // 遍历纳税项，将纳税项按照个税种类分组
            for (DynamicObject taxItemDy : taxItemDys) {
                DynamicObjectCollection taxCategories = taxItemDy.getDynamicObjectCollection("taxcategories");
                for (DynamicObject taxCategory : taxCategories) {
                    Long taxCategoryId = taxCategory.getLong("fbasedataid_id");
                    List<DynamicObject> taxItemList = taxCategoryToTaxItemMap.computeIfAbsent(taxCategoryId, key -> Lists.newArrayListWithCapacity(8));
                    taxItemList.add(taxItemDy);
                }
            }
        }
        // Ids are turned into Long through their string form, so set membership works whatever
        // numeric type the caller passed. The getLong values below are compared against this set.
        Set<Long> newTaxCategoryIdSet = Arrays.stream(newTaxCategoryIds).map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toSet());
        // 遍历该业务对象上的纳税数据集合
        DynamicObjectCollection newEntryEntityDys = this.getModel().getEntryEntity("taxtaskcatgentry");
        // Only rows of the categories in this batch get item details. Rows of other categories are
        // left untouched.
        for (DynamicObject entryEntityDy : newEntryEntityDys) {
            // 找到当前选择的个税种类，进行新增
            long taxCategoryId = entryEntityDy.getLong("taxcategory.id");
            if (!newTaxCategoryIdSet.contains(taxCategoryId)) {
                continue;
            }
            DynamicObjectCollection itemDetails = entryEntityDy.getDynamicObjectCollection("taxtaskitemdetail");
            List<DynamicObject> taxItemList = taxCategoryToTaxItemMap.get(taxCategoryId);
            // A category with no tax items from the helper gets no detail rows.
            if (taxItemList == null) {
                continue;
            }
            // Detail rows get seq 1, 2, 3 in the order the helper returned the items. Each takes
            // the item's own split algorithm as its default.
            for (int i = 0; i < taxItemList.size(); i++) {
                DynamicObject taxItemDy = taxItemList.get(i);
                int seq = i + 1;
                DynamicObject itemDetail = itemDetails.addNew();
                itemDetail.set("taxitem", taxItemDy);
                // 分摊算法，默认取自纳税项
                itemDetail.set("splitalgo", taxItemDy.getDynamicObject("splitalgo"));
                // 序号，从1开始
                itemDetail.set("seq", seq);
            }
        }
        // 更新模型Cache对象
        this.updateModelCacheAndPage(newEntryEntityDys);
    }

    /**
     * 根据纳税单位和计税期间的生效日期判断出不可用的个税种类
     *
     * @param newTaxCategoryIds 选择的个税种类集合
     * @return 个税种类id 与 纳税单位id集合的映射
     */
    private Map<Long, Set<Long>> checkTaxCategoryByTaxUnitAndTaxPeriod(Object[] newTaxCategoryIds) {
        return TaxTaskServiceHelper.checkTaxCategoryByTaxUnitAndTaxPeriod(newTaxCategoryIds, this.getModel());
    }

    /**
     * entry数据改变之后，更新模型Cache对象
     *
     * @param entryEntityDys entry数据
     */
    private void updateModelCacheAndPage(DynamicObjectCollection entryEntityDys) {
        // Item details were added straight onto the entity collections, not through the model. The
        // entry cache is therefore refreshed and both grids repainted before setCalRuleBo reads
        // the rows again.
        this.getModel().updateEntryCache(entryEntityDys);
        this.getView().updateView("taxtaskcatgentry");
        this.getView().updateView("taxtaskitemdetail");
        // 在调用updateEntryCache之后，需要手动触发计算规则
        String taxTaskType = this.getModel().getDataEntity().getString("taxtasktype");
        setCalRuleBo(taxTaskType);
    }

    /************************* 变更控制结束 *****************************/

    /**
     * 监听值修改（视图改变）
     *
     * @param args 改变参数集合
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Every case reads only changeData[0], so a change touching several rows is handled for
        // its first row only.
        ChangeData[] changeData = args.getChangeSet();
        switch (fieldKey) {
            case "taxperiod":
                // 个税期间改变
                this.setTaxAndDeclareDate(changeData);
                break;
            case "taxstartdate":
                // 个税开始日期改变，外币汇率日期也需要改变
                Date taxStartDate = (Date)changeData[0].getNewValue();
                // A new start date recomputes the exchange-rate date through setExRateDate, which
                // clears that date instead when the foreign-currency switch is off or the start
                // date is null.
                this.setExRateDate(taxStartDate);
                break;
            case "exratetable":
                // 汇率表改变时触发事件
                this.setForeignCurByTable(changeData);
                break;
            case "exratedate":
                // 汇率日期改变，清空可选币种
                this.setForeignCurNull(changeData);
                break;
            case "isexistforeigncur":
                // 是否存在外币按键值改变
                this.existForeignCurCtrl();
                break;
            case "taxtasktype":
                // 计算规则
                String newValue = (String)changeData[0].getNewValue();
                // 个税任务类型为查验计算结果时，计算规则不可控制
                // 个税任务类型为本地计算时，计算规则可控制。
                setCalRuleBo(newValue);
                break;
            case "calrulebo":
                // Reacts to a change of one category row's calculation rule object.
                changeCalRuleBo(args);
                break;
            default:
                break;

        }
    }

    private void changeCalRuleBo(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        // The row of the changed calrulebo has its calrule cleared, so the row's calrule is
        // cleared whenever its calrulebo changes.
        int rowIndex = changeData[0].getRowIndex();
        this.getModel().setValue("calrule", null, rowIndex);
    }

    /**
     * 设置计算规则
     * @param taxTaskType 计算主体 本地计算（可编辑） & 查验计算结果（不可编辑）
     */
    private void setCalRuleBo(String taxTaskType) {
        // 计算主体发生变化时，重置计算规则，仅限本地计算可编辑
        if (Strings.isNullOrEmpty(taxTaskType)) {
            // An empty task type leaves the rows as they are.
            return;
        }
        // For local calculation, rows with tax data (taxdatanum above 0) are locked. Other rows
        // are enabled and, if their category has exactly one rule and none is set yet, that rule
        // is filled in. Example: row 0 with taxdatanum 3 is locked; row 1 with rules {7} and no
        // rule gets 7.
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType)) {
            // 获取个税种类分录
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taxtaskcatgentry");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                Long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
                // Category ids are collected in row order. A row without a category contributes 0.
                Object[] taxCategoryIds = entryEntity.stream().map(categoryEntry -> categoryEntry.getLong("taxcategory.id")).toArray();
                Map<Long, Set<Long>> taxCategoryToCalRuleMap = TaxTaskServiceHelper.getCalRuleMapByTaxCategoryIdsAndOrgId(taxCategoryIds, createOrgId);
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject categoryEntry = entryEntity.get(i);
                    int taxDataNum = categoryEntry.getInt("taxdatanum");
                    if (taxDataNum > 0) {
                        // 不可编辑
                        this.getView().setEnable(false, i, "calrulebo");
                    } else {
                        if (!CollectionUtils.isEmpty(taxCategoryToCalRuleMap)) {
                            long taxCategoryId = categoryEntry.getLong("taxcategory.id");
                            DynamicObject calRuleBoDy = categoryEntry.getDynamicObject("calrulebo");
                            // 个税种类只对应一个计算规则且未设置时，默认带入
                            Set<Long> calRuleBoIds = taxCategoryToCalRuleMap.get(taxCategoryId);
                            if (!CollectionUtils.isEmpty(calRuleBoIds)
                                && calRuleBoIds.size() == 1
                                && calRuleBoDy == null) {
                                this.getModel().setValue("calrulebo", calRuleBoIds.iterator().next(), i);
                            }
                        }
                        // 可编辑
                        this.getView().setEnable(true, i, "calrulebo");
                    }
                }
            }
        } else if (entryGridDataBind.compareAndSet(false, true)) {
            // 非本地计算时，清空计算规则并锁定
            // 获取个税种类分录
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taxtaskcatgentry");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                // Rows are cleared in init mode, so setting calrulebo to null does not go through
                // changeCalRuleBo. calrule is therefore cleared here directly, and updateView
                // repaints the grid afterwards.
                this.getModel().beginInit();
                for (int i = 0; i < entryEntity.size(); i++) {
                    this.getModel().setValue("calrulebo", null, i);
                    this.getModel().setValue("calrule", null, i);
                    this.getView().setEnable(false, i, "calrulebo");
                }
                this.getModel().endInit();
                this.getView().updateView("taxtaskcatgentry");
            }
        }
    }

    /**
     * 个税期间改变时，个税起止日期和申报起止日期改变
     *
     * @param changeData 改变集合
     */
    private void setTaxAndDeclareDate(ChangeData[] changeData) {
        // Copies the four dates from the new period, or sets them to null when the period is
        // cleared. These setValue calls run outside init mode, so the taxstartdate change goes on
        // to propertyChanged and from there to setExRateDate.
        DynamicObject newTaxPeriod = (DynamicObject)changeData[0].getNewValue();
        IDataModel model = this.getModel();
        // 个税起始日期
        model.setValue("taxstartdate", newTaxPeriod == null ? null : newTaxPeriod.getDate("startdate"));
        // 个税截至日期
        model.setValue("taxenddate", newTaxPeriod == null ? null : newTaxPeriod.getDate("enddate"));
        // 申报起始日期
        model.setValue("declarestartdate", newTaxPeriod == null ? null : newTaxPeriod.getDate("declarestartdate"));
        // 申报截至日期
        model.setValue("declareenddate", newTaxPeriod == null ? null : newTaxPeriod.getDate("declareenddate"));
        // 申报日期锁控
        DynamicObject taxPeriod = model.getDataEntity().getDynamicObject("taxperiod");
        // The period is read back from the entity, not from changeData. The declare date is
        // enabled exactly when a period is set, matching the lock that declareDateCtrl applies at
        // bind.
        if (taxPeriod != null) {
            this.getView().setEnable(true, "declaredate");
        } else {
            this.getView().setEnable(false, "declaredate");
        }
    }

    /**
     * 当个税开始日期改变时，外币汇率日期字段改变
     *
     * @param taxStartDate 个税开始日期
     */
    private void setExRateDate(Date taxStartDate) {
        IDataModel model = this.getModel();
        // 检查【是否存在外币个税记录】字段
        boolean isExistForeignCur = this.getModel().getDataEntity().getBoolean("isexistforeigncur");
        // With the switch on and a start date, the rate date is the day before the start: a start
        // on the 1st of a month gives the last day of the previous month. Otherwise the rate date
        // is cleared, and its change handler then clears and locks the currencies.
        if (isExistForeignCur && taxStartDate != null) {
            // 外币汇率日期取个税开始日期的前一天
            Date exRateDate = HRDateTimeUtils.getBeforeDay(taxStartDate);
            model.setValue("exratedate", exRateDate);
            // 外币汇率表存在时，可选币种可再次编辑
            this.getView().setEnable(model.getValue("exratetable") != null, "foreigncurrency");
        }
        else {
            // 清空汇率日期
            model.setValue("exratedate",null);
        }
    }

    /**
     * 当汇率表改变时，可选币种清空，表头可选币种可编辑性改变
     *
     * @param changeData 改变参数集合
     */
    private void setForeignCurByTable(ChangeData[] changeData) {
        // 1.可选币种清空
        IDataModel model = this.getModel();
        // Any table change clears the chosen currencies, because the currency F7 offers currencies
        // from the selected table. The field is enabled if a rate date exists, then locked again
        // below if the new table is empty, so both values are needed.
        model.setValue("foreigncurrency", null);
        // 外币汇率日期存在时，可选币种可再次编辑
        if (model.getValue("exratedate") != null) {
            this.getView().setEnable(true, "foreigncurrency");
        }
        // 2.表头可选币种可编辑性
        IFormView view = this.getView();
        DynamicObject exRateTable = (DynamicObject)changeData[0].getNewValue();
        // 外币汇率表为空时，锁定可选币种
        if (exRateTable == null) {
            view.setEnable(false, "foreigncurrency");
        }
    }

    /**
     * 当汇率日期改变时，可选币种清空
     *
     * @param changeData 改变参数集合
     */
    private void setForeignCurNull(ChangeData[] changeData) {
        // Any rate date change clears the currencies, and clearing the date locks the field. A new
        // non-null date does not unlock it here; setExRateDate or setForeignCurByTable does that.
        Date exRateDate = (Date)changeData[0].getNewValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 可选币种清空
        model.setValue("foreigncurrency", null);
        // 汇率日期为空时，锁定可选币种
        if (exRateDate == null) {
            view.setEnable(false, "foreigncurrency");
        }
    }

    /**
     * 基础资料F7过滤
     *
     * @param evt 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "taxperiod":

                this.taxPeriodF7Select(evt);
                break;
            case "splitalgo":
                // The split algorithm lookup allows a single pick and gets no filter.
                ListShowParameter splitAlgoParam = (ListShowParameter)evt.getFormShowParameter();
                // 关闭多选
                splitAlgoParam.setMultiSelect(false);
                break;
            case "foreigncurrency":
                this.foreignCurF7Select(evt);
                break;
            case "calrulebo":
                this.calRuleF7Select(evt);
                break;
            default:
                break;
        }

    }

    /**
     * 个税期间过滤
     *
     * @param evt 事件
     */
    private void taxPeriodF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter taxPeriodParam = (ListShowParameter)evt.getFormShowParameter();
        // Only periods whose program belongs to the fixed country id, is enabled and has status C
        // are offered.
        QFilter filter = new QFilter("taxperiodprg.country.id", "in", Long.valueOf("1000001"));
        filter.and(new QFilter("taxperiodprg.enable", "=", "1"));
        filter.and(new QFilter("taxperiodprg.status", "=", "C"));
        taxPeriodParam.getListFilterParameter().setFilter(filter);
        taxPeriodParam.setCaption(ResManager.loadKDString("个税期间", "TaxTaskEdit_14", "sit-itc-formplugin"));
    }

    /**
     * 计算规则过滤
     *
     * @param evt 事件
     */
    private void calRuleF7Select(BeforeF7SelectEvent evt) {
        // 计算规则按创建组织、个税种类和当前版本过滤
        DynamicObject createOrgDy = this.getModel().getDataEntity().getDynamicObject("createorg");
        String taxTaskType = this.getModel().getDataEntity().getString("taxtasktype");
        // Without a creating organization the F7 is cancelled, since the use-organization filter
        // below needs its id.
        if(null == createOrgDy) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择个税管理组织。",
                            "TaxTaskEdit_29", "sit-itc-formplugin"));
            return;
        }
        ListShowParameter calRuleListShowParameter  = (ListShowParameter)evt.getFormShowParameter();
        // 创建组织ID
        long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
        // evt.getRow() is the category row being edited. Its category id limits the rules offered.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("taxtaskcatgentry", evt.getRow());
        long taxCategoryId = entryRowEntity.getLong("taxcategory.id");
        // 创建组织的使用组织过滤
        QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_calrule", createOrgId);
        // setFilter sets the use-organization filter first, and the category and current-version
        // conditions are then appended to the list's QFilters. Calling setFilter after the appends
        // would change what the list receives.
        calRuleListShowParameter.getListFilterParameter().setFilter(useOrgFilter);
        calRuleListShowParameter.getListFilterParameter().getQFilters().add(new QFilter("taxcategory.id", "=", taxCategoryId));
        calRuleListShowParameter.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion",
                "=", YesOrNoEnum.YES.getCode()));
        // 关闭多选
        calRuleListShowParameter.setMultiSelect(false);
        calRuleListShowParameter.setCustomParam("isShowUsed", Boolean.TRUE);
    }

    /**
     * 可选币种F7过滤
     *
     * @param evt 事件
     */
    private void foreignCurF7Select(BeforeF7SelectEvent evt) {
        // The offered currencies come from the rates of the selected table for the rate date.
        // getSelectedCur reduces them to the counterparts of currency id 1, and currency id 1
        // itself is excluded.
        Date exRateDate = this.getModel().getDataEntity().getDate("exratedate");
        long exRateTableId = this.getModel().getDataEntity().getLong("exratetable.id");
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        DynamicObject[] exRates = TaxTaskServiceHelper.getSelectedExRate(exRateTableId, exRateDate);

        Set<Long> currencySet = this.getSelectedCur(exRates);

        // If no rates match, currencySet is empty and the "in" condition gets an empty set.
        QFilter curFilter = new QFilter("id", "in", currencySet);
        // 排除id为1的币种
        curFilter.and("id", "!=", 1L);
        param.getListFilterParameter().setFilter(curFilter);
        param.setCaption(ResManager.loadKDString("可选币种", "TaxTaskEdit_15", "sit-itc-formplugin"));
    }

    /**
     * 获取可选币种集合
     *
     * @param exRates 汇率集合
     */
    private Set<Long> getSelectedCur(DynamicObject[] exRates) {
        // For each rate pair, the side that is not currency 1 is kept when the other side is 1.
        // Pairs where neither side is 1 are ignored. Example: pairs (orgcur 1, cur 5) and (orgcur
        // 8, cur 1) give {5, 8}, while (4, 6) adds nothing. Each rate must carry both currency
        // objects.
        Set<Long> currencySet = new HashSet<>(16);
        for (DynamicObject exRate : exRates) {
            Long orgCur = exRate.getDynamicObject("orgcur").getLong("id");
            Long cur = exRate.getDynamicObject("cur").getLong("id");
            if (cur.equals(1L)) {
                currencySet.add(orgCur);
            } else if (orgCur.equals(1L)) {
                currencySet.add(cur);
            }
        }
        return currencySet;
    }

    /**
     * 操作事件之前（执行操作之前，响应操作按钮事件）
     *
     * @param args 动作参数集合
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are checked. The stored status is read from the database, not from
        // the form, so an initializing status set after this page loaded still blocks the save.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtask");
            long id = this.getModel().getDataEntity().getLong("id");
            DynamicObject taxTaskDy;
            // When no stored row is found, the status check is skipped and the remaining checks
            // run.
            taxTaskDy = serviceHelper.queryOne("id,taskstatus",
                    new QFilter("id", "=", id));
            // 个税任务状态为数据初始化中时，不可保存个税任务。
            if (Objects.nonNull(taxTaskDy)
                    && TaxTaskStatusEnum.INITING.getCode().equals(taxTaskDy.getString("taskstatus"))) {
                // This status check returns at once. The checks after it do not stop at the first
                // failure: each can cancel and show its own tip while later ones still run, so one
                // save may raise several tips.
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前个税任务正在初始化，请稍后再打开。",
                        "TaxTaskEdit_30", "sit-itc-formplugin"));
                return;
            }
            // 1.个税期间的期间起止日期不在同一月份
            this.checkAbnormalPeriod(args);
            // 2.申报起始日期须晚于个税开始日期
            this.checkDate(args);
            // 3.外币汇率表关联的外币币种在汇率日期内是否存在可选币种中。
            this.checkCurAndExRateDate(args);
            // 4.已被个税记录源数据引用的可选币种不允许删除
            this.checkCurQuoted(args);
            // 5.至少有一条纳税单位
            this.checkTaxUnit(args);
            // 6.至少有一条个税种类
            this.checkTaxCategory(args);
            // 7.检查同一纳税单位在相同个税起止日期内只能存在一个个税任务
            this.checkSameTaxPeriodTaxUnit(args);
            //个税任务编辑界面，可选币种和外币汇率存入PageCache
            this.putForeignCurPageCache();
        }
    }

    /**
     * 操作事件之后（执行操作后响应操作按钮事件）
     *
     * @param args 动作参数集合
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String isOnlyAddTaxCategory = getView().getPageCache().get("isOnlyAddTaxCategory");
        // In category-only mode a successful save returns "finish" to the parent and closes the
        // page. This path skips base-data initialization and the parent refresh below.
        if (YesOrNoEnum.isYes(isOnlyAddTaxCategory) && "save".equals(operateKey)
                && args.getOperationResult().isSuccess()) {
            // 调用返回数据
            this.getView().returnDataToParent("finish");
            // 关闭当前界面
            this.getView().close();
            return;
        }


        if ("save".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                // The saved entity is used both for the status read and, on the DEFAULT path, as
                // the object whose status updateTaskStatus writes.
                DynamicObject taxTaskDy = this.getModel().getDataEntity(true);
                String taskStatus = taxTaskDy.getString("taskstatus");
                LOGGER.info("task number is {}, and taskstatus is {}", taxTaskDy.getString("number"), taskStatus);
                // 如果个税任务状态为 初始状态，需要初始化
                if (TaxTaskStatusEnum.DEFAULT.getCode().equals(taskStatus)) {
                    LOGGER.info("task run initTaxDataBasicData");
                    this.initTaxDataBasicData(taxTaskDy);
                } else if (TaxTaskStatusEnum.INIT_FINISH.isLessEqThan(taskStatus)
                        && TaxTaskStatusEnum.SAD_PREPARED.isGreaterThan(taskStatus)) {
                    // 将用户选择的计税期间和纳税单位集合与PageCache中作比较，如果有差异表示变更，需要UpdateTaxBasicData
                    long newTaxPeriodId = this.getModel().getDataEntity().getLong("taxperiod.id");
                    DynamicObjectCollection newTaxTaskUnitEntry  = this.getModel().getEntryEntity("taxtaskunitentry");
                    // 获取前后纳税单位，如果有变化才会进行调用
                    Set<Long> newTaxUnitIdSet = newTaxTaskUnitEntry.stream().map(unitEntry -> unitEntry.getLong("taxunit.id")).collect(Collectors.toSet());
                    String oldTaxPeriodStr = this.getPageCache().get(TAXPERIOD_BEFORE);
                    String oldTaxUnitIdSetStr = this.getPageCache().get(TAXUNIT_BEFORE);
                    // A missing cache entry reads as period 0 and an empty unit set.
                    long oldTaxPeriodId = Strings.isNullOrEmpty(oldTaxPeriodStr) ? 0L : (Long) SerializationUtils.deSerializeFromBase64(oldTaxPeriodStr);
                    Set<Long> oldTaxUnitIdSet = Strings.isNullOrEmpty(oldTaxUnitIdSetStr)? ImmutableSet.of() :
                            (Set<Long>) SerializationUtils.deSerializeFromBase64(oldTaxUnitIdSetStr);
                    // Both set differences are needed: new minus old catches added units and old
                    // minus new catches removed ones. Example: old {1,2} and new {2,3} give {3}
                    // and {1}, so base data is re-initialized. Old {1,2} and new {2,1} give
                    // nothing, so it is not.
                    if (newTaxPeriodId != oldTaxPeriodId
                            || !CollectionUtils.isEmpty(Sets.difference(newTaxUnitIdSet, oldTaxUnitIdSet))
                            || !CollectionUtils.isEmpty(Sets.difference(oldTaxUnitIdSet, newTaxUnitIdSet))) {
                        // 隐藏操作结果提示
                        args.getOperationResult().setShowMessage(false);
                        LOGGER.info("task run updateTaxDataBasicData");
                        // 重新初始化个税任务基础数据
                        this.updateTaxDataBasicData(taxTaskDy.getLong("id"));
                        // 更新pageCache中的纳税期间和纳税单位
                        this.getPageCache().put(TAXPERIOD_BEFORE, SerializationUtils.serializeToBase64(newTaxPeriodId));
                        this.getPageCache().put(TAXUNIT_BEFORE, SerializationUtils.serializeToBase64(newTaxUnitIdSet));
                    }
                }
            }




        }
        // 新增/修改个税任务后，即时刷新父界面数据
        if ("save".equals(operateKey)) {
            // Runs for every save, successful or not, except the category-only close above. The
            // parent gets a refresh, and sendFormAction forwards it from this page.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }

        }
    }

    /**
     * 变更后重新初始化个税任务基础数据
     * @param taxTaskId id
     */
    private void updateTaxDataBasicData(Long taxTaskId) {
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        // Reloads the task from the database instead of using the form entity. It is then marked
        // INITING before confirmVersion, so beforeDoOperation blocks further saves while that
        // status holds.
        DynamicObject taxTaskDy = new HRBaseServiceHelper("itc_taxtask")
                .loadDynamicObject(new QFilter("id", "=", taxTaskId));
        taxTaskEntity.initBy(taxTaskDy);
        LOGGER.info("updateTaxDataBasicData, id of taxTaskDy is [{}]", taxTaskId);
        this.updateTaskStatus(taxTaskDy, TaxTaskStatusEnum.INITING.getCode());
        this.getPageCache().put("updateTaxDataBasicData", "1");
        InitTaxDataBasicHelper.confirmVersion(taxTaskEntity, this.getView(), true);
    }

    /**
     * 初始化个税任务基础数据
     * @param taxTaskDy taxTaskDy
     */
    private void initTaxDataBasicData(DynamicObject taxTaskDy) {
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        taxTaskEntity.lightWeightInitBy(taxTaskDy);
        // The map of tax files to initialize is built from the lightly initialized entity. Its
        // size decides the path below.
        Map<Long, Long> initedTaxFileIdMap = InitTaxDataBasicHelper.getInitedTaxFileIdMap(taxTaskEntity);
        LOGGER.info("available taxfile count (not real count) is {}", initedTaxFileIdMap.size());
        // A non-empty map first marks the task INITING. Up to 500 files run with the async flag
        // false and no view; more than 500 run with the async flag true and this view. In both
        // cases the file ids are handed over through addData with 500. Example: 500 files take the
        // first path, 501 the second.
        if (!CollectionUtils.isEmpty(initedTaxFileIdMap)) {
            int size = initedTaxFileIdMap.size();
            this.updateTaskStatus(taxTaskDy, TaxTaskStatusEnum.INITING.getCode());
            // 500个以内同步处理，否则异步处理
            if (size <= 500) {
                LOGGER.info("start initTaxDataBasic in Syn with taxtaskid = {}", taxTaskEntity.getId());
                InitTaxDataBasicTask initTaxDataBasicTask = new InitTaxDataBasicTask(taxTaskEntity, null);
                initTaxDataBasicTask.addData(500,
                        Lists.newArrayList(initedTaxFileIdMap.values()));
                MultiThreadTaskExecutor.execute(initTaxDataBasicTask, false,
                        SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                        SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                LOGGER.info("finish initTaxDataBasic in Syn with taxtaskid = {}", taxTaskEntity.getId());
            } else {
                LOGGER.info("start initTaxDataBasic in Asyn with taxtaskid = {}", taxTaskEntity.getId());
                InitTaxDataBasicTask initTaxDataBasicTask =
                        new InitTaxDataBasicTask(taxTaskEntity, this.getView());
                initTaxDataBasicTask.addData(500,
                        Lists.newArrayList(initedTaxFileIdMap.values()));
                MultiThreadTaskExecutor.execute(initTaxDataBasicTask, true,
                        SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                        SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                LOGGER.info("end initTaxDataBasic in Asyn with taxtaskid = {}", taxTaskEntity.getId());
            }
        } else {
            // 没有需要初始化的档案时，直接置为初始化完成
            this.updateTaskStatus(taxTaskDy, TaxTaskStatusEnum.INIT_FINISH.getCode());
        }
    }

    /**
     * 更新个税任务状态
     *
     * @param taxTaskDy tasDy
     * @param status 需要更新的状态
     */
    private void updateTaskStatus(DynamicObject taxTaskDy, String status) {
        // Sets the task status and the bill status C on the given object and writes it through
        // updateOne, outside the form's save. When initTaxDataBasicData passes the form's own
        // entity, that entity changes too.
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        taxTaskDy.set("taskstatus", status);
        taxTaskDy.set("status", "C");
        taskHelper.updateOne(taxTaskDy);
    }

    /**
     * 1.个税期间的期间起止日期不在同一月份
     */
    private void checkAbnormalPeriod(BeforeDoOperationEventArgs args) {
        DynamicObject taxPeriod = this.getModel().getDataEntity().getDynamicObject("taxperiod");
        // An empty taxperiod (a new or copied task) is left to the save's mandatory-field check.
        // Otherwise expects its period program to be filled in.
        if (taxPeriod == null) {
            return;
        }
        // Loads the period program to read its frequency type. TaxFrequencyEnum.valueOf throws if
        // the type string is not the name of an enum constant.
        long periodPrgId = taxPeriod.getLong("taxperiodprg.id");
        DynamicObject periodPrg = new HRBaseServiceHelper("sitbs_taxperiodprg").loadSingle(periodPrgId);
        String frequencyType = periodPrg.getString("calfrequency.type");
        TaxFrequencyEnum taxFrequencyEnum = TaxFrequencyEnum.valueOf(frequencyType);
        // Dates are compared as year-month integers from SitDateUtil.toYearMonth, so days are
        // ignored. A monthly period from the 1st to the 30th of one month passes; one spanning two
        // months is rejected and returns before the next check.
        int startDate = SitDateUtil.toYearMonth(taxPeriod.getDate("startdate"));
        int endDate = SitDateUtil.toYearMonth(taxPeriod.getDate("enddate"));
        int periodDate = SitDateUtil.toYearMonth(taxPeriod.getDate("perioddate"));
        if (taxFrequencyEnum.equals(TaxFrequencyEnum.MONTH) && (startDate != endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("个税期间的期间起止日期不在同一月份，无法保存。", "TaxTaskEdit_26", "sit-itc-formplugin"));
            args.setCancel(true);
            return;
        }

        // For every frequency, the period's own date must share the year-month of its end date.
        if (periodDate != endDate) {
            this.getView().showTipNotification(ResManager.loadKDString("个税期间的所属年月与期间起止日期所在年月不符，无法保存。", "TaxTaskEdit_27", "sit-itc-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 2.申报起始日期须晚于个税开始日期的判断
     */
    private void checkDate(BeforeDoOperationEventArgs args) {
        // 个税任务（申报起始日期 declarestartdate 必须晚于 个税开始日期 taxstartdate）
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date taxStartDate = dataEntity.getDate("taxstartdate");
        Date declareStartDate = dataEntity.getDate("declarestartdate");
        // Equal dates fail too, because compareTo >= 0 is rejected. Example: a start and a declare
        // start on the same day cancel the save. If either date is unset, the check is skipped.
        if (null != taxStartDate && null != declareStartDate && taxStartDate.compareTo(declareStartDate) >= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("申报开始日期须晚于个税开始日期。", "TaxTaskEdit_3", "sit-itc-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 3.外币汇率表关联的外币币种在汇率日期内是否存在可选币种中。
     */
    private void checkCurAndExRateDate(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity.get("exratetable") != null) {
            //1. 获取汇率表和日期
            long exRateTable = dataEntity.getLong("exratetable.id");
            Date exRateDate = dataEntity.getDate("exratedate");
            //2. 获取可选币种集
            DynamicObjectCollection foreignCurCollection = dataEntity.getDynamicObjectCollection("foreigncurrency");
            Map<Long, String> curMap = this.getForeignCurMap(foreignCurCollection);
            // curSet is the live key-set view of curMap. Any ids the helper removes from it drop
            // out of curMap too, and getFailMsg lists the names of whatever remains.
            Set<Long> curSet = curMap.keySet();
            //3. 校验
            TaxTaskServiceHelper.validateCurrency(exRateTable, exRateDate, curSet);
            String failMsg = this.getFailMsg(curMap);
            //4. 如果校验结果不为空，给出提示
            if (failMsg.length() != 0) {
                String message = MessageFormat.format(ResManager.loadKDString("{0}在汇率日期内无汇率表", "TaxTaskEdit_18", "sit-itc-formplugin"), failMsg);
                this.getView().showTipNotification(message);
                args.setCancel(true);
            }
        }
    }

    /**
     * 4.已被个税记录源数据引用的可选币种不允许删除，校验失败时还原汇率表和可选币种
     */
    private void checkCurQuoted(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //1. 获取汇率表，和可选币种
        DynamicObject dataEntity = model.getDataEntity();
        Long taxTaskId = dataEntity.getLong("id");
        DynamicObjectCollection foreignCurCollection = dataEntity.getDynamicObjectCollection("foreigncurrency");
        Map<Long, String> foreignCurMap = this.getForeignCurMap(foreignCurCollection);
        //2. 对于新增的表单，不校验
        if (taxTaskId.equals(0L)) {
            // An unsaved task (id 0) is skipped. Otherwise the period date gives the year-month
            // used to look up currencies already referenced by source data.
            return;
        }
        int yearMonth = SitDateUtil.toYearMonth(dataEntity.getDate("taxperiod.perioddate"));
        //3. 检查外币个税记录表中是否存在该表单的该外币（币种id）的已有数据
        Map<Long, String> failCurMap = TaxTaskServiceHelper.validateCurQuoted(taxTaskId, foreignCurMap, yearMonth);
        String failMsg = this.getFailMsg(failCurMap);
        // This PageCache is built from the view's page id, the store that putForeignCurPageCache
        // writes to through the view.
        PageCache pageCache = new PageCache(this.getView().getPageId());
        // 4. 如果校验结果不为空，给出提示
        if (failMsg.length() != 0) {
            String messageBtnTrue = MessageFormat.format(ResManager.loadKDString("{0}已经有个税记录源数据存在，无法删除", "TaxTaskEdit_19", "sit-itc-formplugin"), failMsg);
            String messageBtnFalse = MessageFormat.format(ResManager.loadKDString("{0}已经有个税记录源数据存在，不能关闭\"个税源数据有外币\"开关", "TaxTaskEdit_21", "sit-itc-formplugin"), failMsg);

            // The message depends on the switch. When it is on, a used currency was removed from
            // the selection. When it is off, the switch itself cannot be turned off.
            view.showTipNotification(Boolean.TRUE.equals(model.getValue("isexistforeigncur")) ? messageBtnTrue : messageBtnFalse);
            args.setCancel(true);
            //将更改的字段还原为存入pageCache的老值
            Long exRateTableOld = this.getExRateTablePageCache(pageCache);
            Long[] foreignCurOldArray = this.getForeignCurPageCache(pageCache);

            // The cached rate table and currencies are restored only when the switch is on. With
            // nothing cached, the rate table becomes 0 and the currency list empty.
            if (Boolean.TRUE.equals(this.getModel().getValue("isexistforeigncur"))) {
                model.setValue("exratetable", exRateTableOld);
                model.setValue("foreigncurrency", foreignCurOldArray);
            }
        }
    }

    /**
     * 检查个税任务表单是否添加了【纳税单位】集合
     */
    private void checkTaxUnit(BeforeDoOperationEventArgs args) {
        // 获取欲添加的纳税单位集合
        List<DynamicObject> taxUnitDys = this.getModel().getEntryEntity("taxtaskunitentry")
                .stream().map(unitEntry -> unitEntry.getDynamicObject("taxunit")).collect(Collectors.toList());
        // Counts entry rows, not filled units: a row with an empty unit still counts as one.
        if (taxUnitDys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("需至少选择一条纳税单位。", "TaxTaskEdit_4", "sit-itc-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 检查个税任务表单是否添加了【个税种类】集合
     *
     * @param args 事件
     */
    private void checkTaxCategory(BeforeDoOperationEventArgs args) {
        // 获取欲添加的个税种类集合
        List<DynamicObject> taxCategoryDys = this.getModel().getEntryEntity("taxtaskcatgentry")
                .stream().map(categoryEntry -> categoryEntry.getDynamicObject("taxcategory")).collect(Collectors.toList());
        // As with units, a category row without a category still counts toward the minimum of one.
        if (taxCategoryDys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("需至少选择一条个税种类。", "TaxTaskEdit_5", "sit-itc-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 检查相同个税起始时间能否进行保存
     * @param args 事件
     */
    private void checkSameTaxPeriodTaxUnit(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        // The helper returns the tax units that clash with another task in the same period dates.
        // showCheckTips cancels the save when any come back.
        List<DynamicObject> unPassTaxUnitDys = TaxTaskServiceHelper.checkSameTaxPeriodTaxUnit(model);
        this.showCheckTips(args, unPassTaxUnitDys);
    }

    /**
     * 展示提示信息
     * @param args 事件
     */
    private void showCheckTips(BeforeDoOperationEventArgs args, List<DynamicObject> unPassTaxUnitDys) {
        String tip = null;
        StringBuilder detail = new StringBuilder();
        // The detail text lists each clashing unit name on its own line after a heading. When
        // nothing clashes, tip stays null and no confirm box is shown.
        if (!CollectionUtils.isEmpty(unPassTaxUnitDys)) {
            args.setCancel(true);
            tip = ResManager.loadKDString("存在纳税单位在相同个税起止日期内还有个税任务，无法保存。", "TaxTaskEdit_10", "sit-itc-formplugin");
            detail.append(ResManager.loadKDString("以下纳税单位在相同个税起止日期内还有个税任务：\r\n",
                    "TaxTaskEdit_11", "sit-itc-formplugin"));
            for (DynamicObject unpassTaxUnitDy : unPassTaxUnitDys) {
                detail.append(unpassTaxUnitDy.getString("name")).append("\r\n");
            }
        }
        if (!StringUtils.isEmpty(tip)) {
            this.getView().showConfirm(tip, detail.toString(), MessageBoxOptions.OK, null, null);
        }
    }

    /************************* 个税任务基础数据创建变更流程 *****************************/

    /**
     * 行点击
     *
     * @param evt 事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = this.getView().getControl("taxtaskcatgentry");
        int[] selectRows = entryGrid.getSelectRows();
        // Acts only when exactly one category row is selected. Clicks while several rows are
        // selected keep the split algorithm state from the last single-row click.
        if(selectRows.length != 1) {
            return;
        }
        // 获取个税种类Grid行实体
        int rowIndex = evt.getRow();
        DynamicObject taxCategoryRowEntity = this.getModel().getEntryRowEntity("taxtaskcatgentry", rowIndex);
        if (taxCategoryRowEntity == null) {
            return;
        }
        // The clicked row's category decides the enable state of every item detail row shown.
        long taxCategoryId = taxCategoryRowEntity.getLong("taxcategory.id");
        // 获取个税任务中单据主键Id
        long id = this.getModel().getDataEntity().getLong("id");
        // 当该个税种类有已完成反馈的源数据时，【分摊算法】不可编辑。
        this.setEnableForSplitalgo(id, taxCategoryId);
    }

    /**
     * 当【个税任务】关联的个税种类有已完成反馈的源数据时，【分摊算法】不可编辑。
     */
    private void setEnableForSplitalgo(Long taxTaskId, Long taxCategoryId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxrawdata");
        QFilter filter = new QFilter("taxtask.id", "=", taxTaskId);
        filter.and("feedbackoprecord.result", "=", YesOrNoEnum.YES.getCode());
        filter.and("taxcategory.id", "=", taxCategoryId);
        // 排除状态为D、E的源数据
        filter.and("status", "not in", Arrays.asList("D", "E"));
        // Requires a raw data row for this task and category that has a successful feedback record
        // and a status other than D or E. A category without such data enables the rows again.
        boolean hasFeedBack = helper.isExists(filter);
        // Every detail row index gets the same state: enabled when no matching raw data exists,
        // disabled when it does.
        BasedataEdit splitAlgo = this.getView().getControl("splitalgo");
        DynamicObjectCollection taxItemEntryCollection = this.getModel().getEntryEntity("taxtaskitemdetail");
        for (int i = 0; i < taxItemEntryCollection.size(); i++) {
            splitAlgo.setEnable("", !hasFeedBack, i);
        }
    }

    /************************* 个税任务基础数据创建变更流程结束 *****************************/

    /**
     * 个税任务编辑界面，isexistforeigncur(“个税记录源数据有外币”按键) 为True时 ，将可选币种和外币汇率存入PageCache
     */
    private void putForeignCurPageCache() {
        // The values are stored only when the switch is on; with it off, earlier values stay in
        // the cache. This runs at bind in EDIT status and before each save or submit, so the cache
        // holds the values from the last of these runs.
        if (Boolean.TRUE.equals(this.getModel().getValue("isexistforeigncur"))) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            //外币汇率表
            Long exRateTableId = dataEntity.getLong("exratetable.id");
            //可选币种
            DynamicObjectCollection foreignCurOldCollection = dataEntity.getDynamicObjectCollection("foreigncurrency");
            //可选币种id集合
            Set<Long> foreignCurOldSet = this.getForeignCurMap(foreignCurOldCollection).keySet();
            //储存PageCache
            this.getView().getPageCache().put("foreignCurOld", SerializationUtils.toJsonString(foreignCurOldSet));
            this.getView().getPageCache().put("exRateTableOld", SerializationUtils.toJsonString(exRateTableId));
        }
    }

    /**
     * 获取储存在PageCache中的币种idSet
     *
     * @param pageCache PageCache
     * @return 币种idSet
     */
    private Long[] getForeignCurPageCache(PageCache pageCache) {
        // Parses the JSON array written by putForeignCurPageCache. A missing or empty entry gives
        // an empty array, which checkCurQuoted then sets as the currencies.
        List<Long> oldList = JSONArray.parseArray(pageCache.get("foreignCurOld"), Long.class);
        if (CollectionUtils.isEmpty(oldList)) {
            return new Long[]{};
        }
        return oldList.toArray(new Long[]{});
    }

    /**
     * 获取储存在PageCache中的汇率表id
     *
     * @param pageCache PageCache
     * @return 汇率表id
     */
    private Long getExRateTablePageCache(PageCache pageCache) {
        String exRateTableOld = pageCache.get("exRateTableOld");
        // A missing entry gives 0, which checkCurQuoted then sets as the rate table id.
        if (StringUtils.isEmpty(exRateTableOld)) {
            return 0L;
        }
        return BaseDataConverter.convert(exRateTableOld, Long.class);
    }

    /**
     * 获取ID-名称映射
     *
     * @param foreignCurCollection 币种DY集合
     * @return ID-名称映射
     */
    private Map<Long, String> getForeignCurMap(DynamicObjectCollection foreignCurCollection) {
        // Reads each multi-select row's fbasedataid. A repeated currency keeps one map entry.
        // Every row must carry a currency object, since its id is read directly.
        Map<Long, String> curMap = new HashMap<>(16);
        for (DynamicObject curRow : foreignCurCollection) {
            DynamicObject currency = curRow.getDynamicObject("fbasedataid");
            Long curId = currency.getLong("id");
            String curName = currency.getString("name");
            curMap.put(curId, curName);
        }
        return curMap;
    }

    /**
     * 获取提示信息
     *
     * @param curMap id-name映射
     * @return 币种名字组合
     */
    private String getFailMsg(Map<Long, String> curMap) {
        // An empty map returns an empty string, and callers test the result by its length.
        StringBuilder failMsg = new StringBuilder();
        if (CollectionUtils.isEmpty(curMap)) {
            return failMsg.toString();
        }
        // 、
        String split = ResManager.loadKDString("、", "TaxTaskEdit_20", "sit-itc-formplugin");
        // A separator is appended after each name and the trailing one is then deleted. Example:
        // names A and B give A, separator, B, in the map's iteration order.
        for (Map.Entry<Long, String> entry : curMap.entrySet()) {
            failMsg.append(entry.getValue()).append(split);
        }
        int length = failMsg.length();
        failMsg.delete(length - split.length(), length);
        return failMsg.toString();
    }

    /**
     * 存在外币个税记录开关的控制，在afterBindData和propertyChanged中调用
     */
    private void existForeignCurCtrl() {
        IDataModel model = this.getModel();
        // The model value is cast to Boolean, and a null counts as off. When on, the three fields
        // become visible and required, and the rate date is recomputed from the start date. When
        // off, they are hidden, made optional and cleared in init mode.
        Boolean switchBtn = (Boolean)model.getValue("isexistforeigncur");
        // 个税开始日期
        Date taxStartDate = (Date)model.getValue("taxstartdate");
        // 如果存在个税记录源数据有外汇，汇率表，汇率日期，可选币种，三个需要设置为必填项目
        if (Boolean.TRUE.equals(switchBtn)) {
            // 汇率表可见且必填
            resetControl("exratetable", true, true);
            // 汇率日期可见且必填
            resetControl("exratedate", true, true);
            this.setExRateDate(taxStartDate);
            resetControl("foreigncurrency", true, true);
        } else {
            // 【可选币种】，【外币汇率表】，【汇率日期】三个字段不可见、非必填并清空值。
            resetControl("exratetable", false, false, null);
            resetControl("exratedate", false, false, null);
            resetControl("foreigncurrency", false, false, null);
        }

    }

    /**
     * The control under the key must be a FieldEdit, since getControl's result is cast and used
     * directly.
     */
    private void resetControl(String key, Boolean isVisible, boolean isMustInput) {
        // 可见性
        this.getView().setVisible(isVisible, key);
        FieldEdit baseControl = this.getControl(key);
        // 必填 true/false
        baseControl.setMustInput(isMustInput);
    }

    /**
     * 控制某个字段的，可见性，必填性，值
     *
     * @param key key
     * @param isVisible 可见性
     * @param isMustInput 必填性
     * @param defaultValue 字段默认值
     */
    private void resetControl(String key, Boolean isVisible, boolean isMustInput, Object defaultValue) {
        // The value is set between beginInit and endInit, so clearing these fields fires no change
        // handlers. updateView then refreshes the field on the page.
        resetControl(key, isVisible, isMustInput);
        // 设置字段值
        this.getModel().beginInit();
        this.getModel().setValue(key, defaultValue);
        this.getModel().endInit();
        // 强制更新视图显示
        this.getView().updateView(key);
    }

    /**
     * 页面释放时释放个税任务的互斥锁
     * @param eventObject eventObject event
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        String hasLock = this.getView().getFormShowParameter().getCustomParam("hasLock");
        String taskId = this.getView().getPageCache().get("taskid");
        String isOnlyAddTaxCategory = this.getView().getPageCache().get("isOnlyAddTaxCategory");
        // The task mutex is released only when this page did not open under an existing lock, has
        // a cached task id and is not in category-only mode. In the other cases the lock is not
        // released here.
        if (Strings.isNullOrEmpty(hasLock) && !Strings.isNullOrEmpty(taskId) && Strings.isNullOrEmpty(isOnlyAddTaxCategory)) {
            MutexServiceHelper.release("itc_taxtask", taskId, "calculateguide");
        }
    }

}
