/*
 * Drives the edit form for an accumulation result instance: a tax file, an accumulator, an
 * instance number, start and end dates, a currency, a result value and an entry of adjustment
 * rows. Choosing an accumulator fills the dates, currency, decimal scale and instance number from
 * the accumulator's data type and period type. Editing the instance number validates it against
 * the accumulator and recomputes the dates. afterBindData picks the toolbar layout and scale from
 * the form status and the custom param op. The save, modify and grid-bind handlers share the page
 * cache keys entrysize and close to keep saved adjustment rows read-only and to confirm closing
 * with unsaved changes.
 */
package kd.sit.itc.formplugin.web.accresult;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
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
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.accresult.AccResultHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.DataPrecisionEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;

public class AccResultEditPlugin extends HRDataBaseEdit implements EntryGridBindDataListener, BeforeF7SelectListener {

    /**
     * Used once, to log the permission result in the tax file picker.
     */
    private static final Log LOGGER = LogFactory.getLog(AccResultEditPlugin.class);

    //税务档案
    private static final String TAXFILE = "taxfile";
    //累加器
    private static final String ACCUMULATOR = "accumulator";
    //累加实例号
    private static final String INSTANCENUM = "instancenum";
    //累加开始日期
    private static final String STARTDATE = "startdate";
    //累加结束日期
    private static final String ENDDATE = "enddate";
    //币别
    private static final String CURRENCY = "currency";
    //当前累加结果值
    private static final String RESULTVALUE = "resultvalue";
    //累加器结果明细
    private static final String ACCRESULTENTRY = "accresultentry";

    //按钮
    private static final String BAR_MODIFY = "bar_modify";

    @Override
    public void initialize() {
        super.initialize();

        // 注册明细表格的数据绑定监听
        EntryGrid entry = this.getControl(ACCRESULTENTRY);
        // Needed so entryGridBindData runs on each bind of the adjustment entry and can lock saved
        // rows.
        entry.addDataBindListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // 新增状态时设置单据标题
        if (formShowParameter != null && OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
            formShowParameter.getFormConfig().setCaption(
                ResManager.getLocaleString("新增累加实例", "AccResultEditPlugin_8", "sit-itc-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        BasedataEdit taxFileEdit = this.getControl(TAXFILE);
        BasedataEdit accumulatorEdit = this.getControl(ACCUMULATOR);
        // Both pickers route to beforeF7Select, which dispatches on the control key.
        taxFileEdit.addBeforeF7SelectListener(this);
        accumulatorEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        String key = basedataEdit.getKey();
        // Other basedata fields open their picker without filters from this plugin.
        switch (key) {
            case TAXFILE:
                showTaxFileF7(evt);
                break;
            case ACCUMULATOR:
                showAccF7(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String op = this.getView().getFormShowParameter().getCustomParam("op");
        // The op custom param separates an adjustment opened from a detail page ("hyper"), the
        // add-new entry point ("addnewaccresult") and a form after modify, where op is null;
        // status and op together choose one of four toolbar layouts.
        if (OperationStatus.EDIT.equals(status) && !"hyper".equals(op)) {
            // 单据状态为编辑态，且不为详情页调整，隐藏编辑按钮，显示保存按钮和明细操作栏
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
            this.getView().setVisible(Boolean.TRUE, "bar_save", "entrytoolbar", "addnew", "deletenew");
            // 设置基本信息字段名称字体颜色
            this.setForeColor(OperationStatus.EDIT);
        } else if (OperationStatus.EDIT.equals(status)) {
            // 单据处于编辑状态，且为详情页调整，显示编辑按钮，隐藏明细操作栏和保存按钮
            this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
            this.getView().setVisible(Boolean.FALSE, "bar_save", "entrytoolbar", "addnew", "deletenew");
            // 设置基本信息字段名称字体颜色
            this.setForeColor(OperationStatus.VIEW);
        } else if (OperationStatus.VIEW.equals(status)) {
            // View status shows only the modify button and leaves field colours unchanged.
            this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
            this.getView().setVisible(Boolean.FALSE, "bar_save", "entrytoolbar", "addnew", "deletenew");
        } else {
            // Any other status, such as add-new, shows save and the entry toolbar and hides
            // modify.
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
            this.getView().setVisible(Boolean.TRUE, "bar_save", "entrytoolbar", "addnew", "deletenew");
        }

        // Default scale of 2; in the add-new branch the result value gets scale 0 while the entry
        // column below still receives this 2.
        int amtPrecision = 2;
        if ("addnewaccresult".equals(op) && OperationStatus.ADDNEW.equals(status)) {
            // A new instance starts with an integer result value, and the instance number stays
            // disabled until unlockAndSetDateAndCurrency enables it for a recurring accumulator.
            updateResultValueScale(0);
            DynamicObject accumulator = this.getModel().getDataEntity().getDynamicObject(ACCUMULATOR);
            if (Objects.isNull(accumulator)) {
                this.getView().setEnable(Boolean.FALSE, INSTANCENUM);
            }
        } else {
            DynamicObject accumulator = this.getModel().getDataEntity().getDynamicObject(ACCUMULATOR);
            if (Objects.nonNull(accumulator)) {
                // Amount accumulators take the amount precision of the currency with id 1, the
                // same currency unlockAndSetDateAndCurrency writes into the field; number
                // accumulators take the scale mapped from their data precision and hide the
                // currency.
                long dataTypeId = accumulator.getLong("datatype.id");
                if (SitDataTypeEnum.AMOUNT == SitDataTypeEnum.getEnumById(dataTypeId)) {
                    DynamicObject currency = AccResultHelper.getCurrency(1L);
                    if (Objects.nonNull(currency)) {
                        amtPrecision = currency.getInt("amtprecision");
                    }
                } else if (SitDataTypeEnum.NUMBER == SitDataTypeEnum.getEnumById(dataTypeId)) {
                    long dataPrecisionId = accumulator.getLong("dataprecision.id");
                    amtPrecision = DataPrecisionEnum.scaleById(dataPrecisionId);
                    this.getView().setVisible(Boolean.FALSE, "currency");
                }
                // Data types other than amount and number keep scale 2.
                updateResultValueScale(amtPrecision);
            }
        }

        // The same scale is pushed to the changevalue column editor through a client control
        // method, so adjustment values show the same decimals as the result value.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(ACCRESULTENTRY, "setColEditorProp",
            new Object[] {"changevalue", "sc", amtPrecision});
    }

    /**
     * Builds one metadata patch with an fc colour on the control and an fc colour inside item, the
     * latter chosen by status (one value for VIEW, another for EDIT, none otherwise), and applies
     * it to every basic information field.
     */
    private void setForeColor(OperationStatus status) {
        Map<String, Object> item = Maps.newHashMap();
        if (OperationStatus.VIEW == status) {
            item.put("fc", "#212121");
        } else if (OperationStatus.EDIT == status) {
            item.put("fc", "#999");
        }

        Map<String, Object> props = Maps.newHashMap();
        props.put("item", item);
        props.put("fc", "#666");
        this.getView().updateControlMetadata(TAXFILE, props);
        this.getView().updateControlMetadata("personnumber", props);
        this.getView().updateControlMetadata("personname", props);
        this.getView().updateControlMetadata(ACCUMULATOR, props);
        this.getView().updateControlMetadata("accnumber", props);
        this.getView().updateControlMetadata("frequency", props);
        this.getView().updateControlMetadata(INSTANCENUM, props);
        this.getView().updateControlMetadata(STARTDATE, props);
        this.getView().updateControlMetadata(ENDDATE, props);
        this.getView().updateControlMetadata(CURRENCY, props);
        this.getView().updateControlMetadata(RESULTVALUE, props);
    }

    /**
     * 累加器只允许选择中国境内生效的数据。
     *
     * @param evt 事件
     */
    private void showAccF7(BeforeF7SelectEvent evt) {
        // 有效状态为激活
        QFilter statusQFilter = new QFilter("status", "=", "C");
        // 是否启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 中国境内
        QFilter countryQFilter = new QFilter("country", "=", 1000001L);
        // These three conditions become the picker's list filters, limiting it to enabled, active
        // accumulators with country 1000001.
        List<QFilter> filters = Lists.newArrayList(enableFilter, statusQFilter, countryQFilter);
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.getListFilterParameter().setQFilters(filters);
    }

    /**
     * 1、仅可选中国税务类型的税务档案；<br/>
     * 2、仅可选可报税状态的税务档案；<br/>
     * 3、仅可选有效的（非失效状态）档案；<br/>
     * 4、可见范围使用累加台账查看权限逻辑过滤。
     *
     * @param evt 事件
     */
    private void showTaxFileF7(BeforeF7SelectEvent evt) {
        // 有效状态为激活
        QFilter statusQFilter = new QFilter("status", "=", "C");
        // 是否启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 可报税
        QFilter taxStatusQFilter = new QFilter("taxstatus", "=", YesOrNoEnum.YES.getCode());
        // 中国税务
        QFilter taxRegionQFilter = new QFilter("taxregion", "=", 1000001L);
        // A mutable list is needed because permission and data rule filters may be appended below.
        List<QFilter> filters = Lists.newArrayList(enableFilter, statusQFilter, taxStatusQFilter, taxRegionQFilter);

        // 有权限的组织范围
        HasPermOrgResult permOrgResult =
            SITPermissionServiceHelper.getPermOrgs("30", "17/+CT1QBPNP", "itc_accresult", "47156aff000000ac");
        // The permission result either grants all organisations or lists the permitted ones; both
        // are logged.
        LOGGER.info("AccResultEditPlugin.permOrgs.hasAllOrgPerm: {} - {}", permOrgResult.hasAllOrgPerm(),
            permOrgResult.getHasPermOrgs());
        if (!permOrgResult.hasAllOrgPerm()) {
            if (CollectionUtils.isEmpty(permOrgResult.getHasPermOrgs())) {
                // With no permitted organisation, the always-false condition 1 = 2 makes the
                // picker show no tax files.
                filters.add(new QFilter("1", "=", 2));
            } else {
                // 可见范围使用累加台账查看权限逻辑过滤
                filters.add(new QFilter("org.id", "in", permOrgResult.getHasPermOrgs()));
            }
        }

        // 税务档案字段的数据规则
        QFilter dataRuleForBdProp =
            SITPermissionServiceHelper.getDataRuleForBdProp("17/+CT1QBPNP", "itc_accresult", "taxfile");
        if (dataRuleForBdProp != null) {
            // A data rule configured for the taxfile property is added on top of the org filter
            // when one exists; null means none applies.
            filters.add(dataRuleForBdProp);
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.getListFilterParameter().setQFilters(filters);
        // isShowUsed is handed to the list form as a custom parameter alongside the filters.
        listShowParameter.setCustomParam("isShowUsed", Boolean.TRUE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Only the accumulator and instance number fields react; values written in this class
        // between beginInit and endInit raise no change event and do not come back here.
        switch (propertyName) {
            case ACCUMULATOR:
                this.unlockAndSetDateAndCurrency(args);
                break;
            case INSTANCENUM:
                this.setAndCheckStartDateAndEndDate(args);
                break;
            default:
                break;
        }
    }

    /**
     * 修改累加实例号后，校验实例号格式以及其月份与累加器开始月份是否匹配，<br/>
     * 校验通过后计算累加开始日期和累加结束日期，否则恢复原实例号。
     *
     * @param args 变更参数
     */
    private void setAndCheckStartDateAndEndDate(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        // Only the first change entry is read, and both values are cast to Integer.
        Integer newInstanceNum = (Integer) changeData[0].getNewValue();
        Integer oldInstanceNum = (Integer) changeData[0].getOldValue();

        // 校验累加实例号格式
        LocalDate inputStartDate;
        try {
            // checkInstanceNum both validates the number and yields the LocalDate whose year and
            // month seed the start date; any exception counts as a bad format, and the old number
            // is written back.
            inputStartDate = AccResultHelper.checkInstanceNum(newInstanceNum);
        } catch (Exception e) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("累加实例号的格式有误。", "AccResultEditPlugin_0", "sit-itc-formplugin"));
            this.getModel().setValue(INSTANCENUM, oldInstanceNum);
            return;
        }

        // 累加开始日期的月份要和选择的累加器的累计开始月份相同
        DynamicObject accumulator = this.getModel().getDataEntity().getDynamicObject(ACCUMULATOR);
        // Period type 1 is natural year, 2 natural quarter, 3 natural month; any other value gets
        // the fixed end date 2999-12-31 below.
        String periodType = accumulator.getString("periodtype");
        if ("1".equals(periodType)) {
            // 自然年
            int startMonthVal = accumulator.getInt("startmonthval");
            int inputMonthValue = inputStartDate.getMonthValue();
            // For a year period the month must equal the accumulator's start month exactly, e.g.
            // start month 4 accepts only an April instance.
            if (inputMonthValue != startMonthVal) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("累加开始日期与所选累加器的开始月值不同。", "AccResultEditPlugin_1", "sit-itc-formplugin"));
                this.getModel().setValue(INSTANCENUM, oldInstanceNum);
                return;
            }
        }
        if ("2".equals(periodType)) {
            // 自然季度
            int startMonthVal = accumulator.getInt("startmonthval");
            int inputMonthValue = inputStartDate.getMonthValue();
            // For a quarter period the helper decides whether the input month fits the
            // accumulator's start month and supplies the error message shown.
            BaseResult<String> result = AccResultHelper.checkMonthValueInQuarterAcc(startMonthVal, inputMonthValue);
            if (!result.isSuccess()) {
                this.getView().showErrorNotification(result.getMessage());
                this.getModel().setValue(INSTANCENUM, oldInstanceNum);
                return;
            }
        }
        // Writes inside beginInit/endInit raise no change events, so updateView is called
        // afterwards to show the new dates.
        this.getModel().beginInit();
        // 设置累加开始日期
        int startDay = accumulator.getInt("startday");
        // actualStartDay keeps the configured day for the end-date helpers, while startDay is
        // clamped to the month length: day 31 in a 30-day month becomes 30, and in a 28-day
        // February becomes 28.
        int actualStartDay = startDay;
        int lastDayOfMonth = inputStartDate.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
        startDay = Math.min(startDay, lastDayOfMonth);
        LocalDateTime startDateTime =
            LocalDateTime.of(inputStartDate.getYear(), inputStartDate.getMonthValue(), startDay, 0, 0, 0);
        // The local date-time is read in the system time zone from KDDateUtils before conversion
        // to Date.
        Date startDate = Date.from(startDateTime.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
        this.getModel().setValue(STARTDATE, startDate);

        // 累加结束日期
        LocalDateTime endDateTime;
        if ("1".equals(periodType)) {
            // 自然年
            endDateTime = AccResultHelper.setYearPeriodTypeAccEndDate(startDateTime, actualStartDay);
        } else if ("2".equals(periodType)) {
            // 自然季度
            endDateTime = AccResultHelper.setQuarterPeriodTypeAccEndDate(startDateTime, actualStartDay);
        } else if ("3".equals(periodType)) {
            // 自然月
            endDateTime = AccResultHelper.setMonthPeriodTypeAccEndDate(startDateTime, actualStartDay);
        } else {
            // Month periods get no month check above; other types end on 2999-12-31, and 23:59:59
            // is added below like the others.
            endDateTime = LocalDateTime.of(2999, 12, 31, 0, 0, 0);
        }
        // 结束日期取当天 23:59:59
        endDateTime = endDateTime.plusHours(23).plusMinutes(59).plusSeconds(59);
        Date endDate = Date.from(endDateTime.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
        this.getModel().setValue(ENDDATE, endDate);
        this.getModel().endInit();
        this.getView().updateView(STARTDATE);
        this.getView().updateView(ENDDATE);
    }

    /**
     * 选择累加器后，把累加开始日期、累加结束日期、币别、累加实例号解锁另外处理，并且设置累加开始日期累加结束。如果清空累加器，设置累加开始日期、累加结束日期、<br/>
     * 币别、累加实例号为空值
     *
     * @param args 变更参数
     */
    private void unlockAndSetDateAndCurrency(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        // A null new value means the accumulator was cleared, handled in the else branch.
        DynamicObject newAcc = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(newAcc)) {
            //数据类型
            long dataTypeId = newAcc.getLong("datatype.id");
            // Scale defaults to 2 for data types other than amount and number.
            int amtPrecision = 2;
            if (SitDataTypeEnum.AMOUNT == SitDataTypeEnum.getEnumById(dataTypeId)) {
                // 金额类型
                this.getView().setVisible(Boolean.TRUE, CURRENCY);
                // Amount accumulators always get the currency with id 1 and take its amount
                // precision.
                this.getModel().setValue(CURRENCY, 1L);
                DynamicObject currency = AccResultHelper.getCurrency(1L);
                if (Objects.nonNull(currency)) {
                    amtPrecision = currency.getInt("amtprecision");
                }
            } else if (SitDataTypeEnum.NUMBER == SitDataTypeEnum.getEnumById(dataTypeId)) {
                // 数值类型
                this.getView().setVisible(Boolean.FALSE, CURRENCY);
                // Number accumulators carry no currency, so the field is hidden and cleared.
                this.getModel().setValue(CURRENCY, null);
                long dataPrecisionId = newAcc.getLong("dataprecision.id");
                amtPrecision = DataPrecisionEnum.scaleById(dataPrecisionId);
            }
            updateResultValueScale(amtPrecision);

            // Inside this init block, setting INSTANCENUM does not trigger
            // setAndCheckStartDateAndEndDate; the updateView calls at the end refresh the client.
            this.getModel().beginInit();
            // 根据累加器周期类型设置累加开始日期、累加结束日期
            String periodType = newAcc.getString("periodtype");
            if ("1".equals(periodType) || "2".equals(periodType)) {
                // 自然年/自然季度周期
                int startMonthVal = newAcc.getInt("startmonthval");
                // 设置累加开始日期
                int startDay = newAcc.getInt("startday");
                int actualStartDay = startDay;
                // Year and quarter periods start in the current year at the accumulator's start
                // month, with the day clamped as in setAndCheckStartDateAndEndDate, e.g. start day
                // 31 with start month 2 gives the last day of February.
                int lastDayOfMonth =
                    LocalDate.of(Year.now().getValue(), startMonthVal, 1).with(TemporalAdjusters.lastDayOfMonth())
                        .getDayOfMonth();
                startDay = Math.min(startDay, lastDayOfMonth);
                LocalDateTime startDateTime = LocalDateTime.of(Year.now().getValue(), startMonthVal, startDay, 0, 0, 0);
                Date startDate = Date.from(startDateTime.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
                this.getModel().setValue(STARTDATE, startDate);

                // 累加结束日期
                LocalDateTime endDateTime;
                if ("1".equals(periodType)) {
                    endDateTime = AccResultHelper.setYearPeriodTypeAccEndDate(startDateTime, actualStartDay);
                } else {
                    endDateTime = AccResultHelper.setQuarterPeriodTypeAccEndDate(startDateTime, actualStartDay);
                }
                endDateTime = endDateTime.plusHours(23).plusMinutes(59).plusSeconds(59);
                Date endDate = Date.from(endDateTime.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
                this.getModel().setValue(ENDDATE, endDate);
                this.getView().setEnable(Boolean.TRUE, INSTANCENUM);
            } else if ("3".equals(periodType)) {
                // 自然月周期
                // 设置累加开始日期
                int startDay = newAcc.getInt("startday");
                int actualStartDay = startDay;
                // Month periods start in the current month, clamped the same way.
                int lastDayOfMonth = LocalDate.of(Year.now().getValue(), YearMonth.now().getMonth(), 1)
                    .with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
                startDay = Math.min(startDay, lastDayOfMonth);
                LocalDateTime startDateTime =
                    LocalDateTime.of(Year.now().getValue(), YearMonth.now().getMonth(), startDay, 0, 0, 0);
                Date startDate = Date.from(startDateTime.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
                this.getModel().setValue(STARTDATE, startDate);

                // 累加结束日期
                LocalDateTime endDateTime = AccResultHelper.setMonthPeriodTypeAccEndDate(startDateTime, actualStartDay);
                endDateTime = endDateTime.plusHours(23).plusMinutes(59).plusSeconds(59);
                Date endDate = Date.from(endDateTime.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
                this.getModel().setValue(ENDDATE, endDate);
                this.getView().setEnable(Boolean.TRUE, INSTANCENUM);
            } else {
                // 不循环
                Date startDate = newAcc.getDate(STARTDATE);
                this.getModel().setValue(STARTDATE, startDate);
                LocalDateTime endDate = LocalDateTime.of(2999, 12, 31, 23, 59, 59);
                this.getModel().setValue(ENDDATE, Date.from(endDate.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant()));
                this.getView().setEnable(Boolean.FALSE, INSTANCENUM);
            }

            // The start date is read back from the model so all three branches share one instance
            // number calculation.
            Date startDate = this.getModel().getDataEntity().getDate(STARTDATE);
            int instanceNum = AccResultHelper.getInstanceNum(startDate);
            this.getModel().setValue(INSTANCENUM, instanceNum);
            this.getModel().endInit();
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // The scale sent to the changevalue column matches the one just set on the result
            // value.
            clientViewProxy.invokeControlMethod(ACCRESULTENTRY, "setColEditorProp",
                new Object[] {"changevalue", "sc", amtPrecision});
        } else {
            // Clearing the accumulator empties every derived field, disables the instance number,
            // resets the scale to 0 and, after endInit, deletes every adjustment row.
            this.getModel().beginInit();
            this.getModel().setValue(STARTDATE, null);
            this.getModel().setValue(ENDDATE, null);
            this.getModel().setValue(CURRENCY, null);
            this.getModel().setValue(INSTANCENUM, null);
            this.getView().setEnable(Boolean.FALSE, INSTANCENUM);
            updateResultValueScale(0);
            this.getModel().endInit();
            this.getModel().deleteEntryData(ACCRESULTENTRY);
        }
        // These refreshes run for both branches.
        this.getView().updateView(STARTDATE);
        this.getView().updateView(INSTANCENUM);
        this.getView().updateView(ENDDATE);
        this.getView().updateView(CURRENCY);
        this.getView().updateView(ACCRESULTENTRY);
    }

    /**
     * 根据数值精度，更新显示值的数值精度
     *
     * @param amtPrecision 精度
     */
    private void updateResultValueScale(int amtPrecision) {
        // Only the result value field gets this scale; the changevalue column is set separately
        // through setColEditorProp.
        Map<String, Object> item = Maps.newHashMap();
        item.put("sc", amtPrecision);
        Map<String, Object> props = Maps.newHashMap();
        props.put("item", item);
        this.getView().updateControlMetadata(RESULTVALUE, props);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Adding an adjustment row needs an accumulator first; the cancel does not stop the later
        // checks, which match other keys only.
        if ("newentry".equals(operateKey)) {
            DynamicObject accumulator = this.getModel().getDataEntity().getDynamicObject(ACCUMULATOR);
            if (Objects.isNull(accumulator)) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择累加器再添加调整记录。", "AccResultEditPlugin_2",
                    "sit-itc-formplugin"));
            }
        }
        if ("save".equals(operateKey)) {
            OperateOption option = formOperate.getOption();
            // 非详情页调整事件
            option.setVariableValue("op", "frompage");
            return;
        }

        //局部删除控制
        if ("deleteentry".equals(operateKey)) {
            EntryGrid accResultEntry = this.getControl(ACCRESULTENTRY);
            // Rows with a nonzero id are already persisted and may not be deleted; row numbers are
            // shown 1-based and joined with 、, e.g. selected indexes 0 and 2 both saved give 1、3.
            // Any saved row cancels the whole delete, including unsaved rows selected with it.
            int[] selectRows = accResultEntry.getSelectRows();
            List<String> rows = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject entryRow = this.getModel().getEntryRowEntity(ACCRESULTENTRY, selectRow);
                long id = entryRow.getLong("id");
                if (0L != id) {
                    rows.add(String.valueOf(selectRow + 1));
                }
            }
            if (!CollectionUtils.isEmpty(rows)) {
                String joinedRows = String.join("、", rows);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("第{0}行的数据已保存，无法删除。", "AccResultEditPlugin_6", "sit-itc-formplugin", joinedRows));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                // After a successful save the form switches to edit status, refreshes the parent
                // list and sends the pending actions to its client.
                this.getView().setStatus(OperationStatus.EDIT);
                IFormView parentView = this.getView().getParentView();
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);

                this.getView().updateView();
                // Rows saved now are locked and their count cached, so later binds keep them
                // read-only while newly added rows stay editable.
                this.lockEntry();
                this.getPageCache()
                    .put("entrysize", SerializationUtils.toJsonString(this.getModel().getEntryEntity(ACCRESULTENTRY).size()));
            }
        }


        if ("modify".equals(operateKey)) {
            // Clearing op makes afterBindData take the plain-edit branch, which shows save and the
            // entry toolbar.
            this.getView().getFormShowParameter().setCustomParam("op", null);
            this.getView().updateView();
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // entrysize holds how many leading rows to lock. The first bind has no cached value, so
        // all rows loaded then are locked and counted; later binds lock only that many rows from
        // the top, e.g. 3 loaded rows plus 1 added row locks rows 0 to 2 and leaves the new one
        // editable.
        String sizeStr = this.getPageCache().get("entrysize");
        if (Strings.isNullOrEmpty(sizeStr)) {
            this.lockEntry();
            this.getPageCache()
                .put("entrysize", SerializationUtils.toJsonString(this.getModel().getEntryEntity(ACCRESULTENTRY).size()));
        } else {
            // toJsonString of an int yields its digits, which parseInt reads back.
            int size = Integer.parseInt(sizeStr);
            for (int i = 0; i < size; i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"changevalue", "changereason"});
            }
        }
    }

    @Override
    public void beforeAddRow(BeforeAddRowEventArgs eventArgs) {

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
    }

    /**
     * Disables the value and reason cells on every current entry row.
     */
    private void lockEntry() {
        DynamicObjectCollection entryentities = this.getModel().getEntryEntity(ACCRESULTENTRY);
        for (int i = 0; i < entryentities.size(); i++) {
            this.getView().setEnable(Boolean.FALSE, i, new String[] {"changevalue", "changereason"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Edit status skips the unsaved-changes prompt entirely.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            // 编辑状态，不处理
            return;
        }
        // confirmCallBack sets close to continue_close once the user chooses to exit, so the
        // re-invoked close passes straight through here.
        String key = this.getPageCache().get("close");
        if ("continue_close".equals(key)) {
            return;
        }

        boolean isChange = this.getModel().getDataChanged();
        // Closing is cancelled and a confirm shown only when the model has changes and the close
        // event asks for a change check; the change description lists what would be lost.
        if (isChange && event.isCheckDataChange()) {
            event.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Cancel is relabelled to return to editing and Yes to exit directly.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AccResultEditPlugin_3",
                "sit-itc-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AccResultEditPlugin_4",
                "sit-itc-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                "AccResultEditPlugin_5", "sit-itc-formplugin");
            String changeDesc = this.getModel().getChangeDesc();
            this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case "continue_close": {
                // Only Yes closes; the flag is cached before invoking close so beforeClosed does
                // not prompt again.
                if (MessageBoxResult.Yes.equals(result)) {
                    this.getPageCache().put("close", "continue_close");
                    this.getView().invokeOperation("close");
                }
                break;
            }
            default:
                break;
        }
    }
}
