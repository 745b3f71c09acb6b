/*
 * Drives the accumulator summary query form: it narrows what the tax file and accumulator pickers
 * offer, checks the chosen filters, and hands them to a list page embedded in the "flexpanelap"
 * panel, which shows the results. afterBindData opens that embedded page and stores its page id in
 * this page's cache. It must therefore run before beforeQuery, which reads the id back, writes the
 * filters into the embedded page's cache as a JSON map with keys taxfile, acc, startdate and
 * enddate, and asks that page to refresh. verifyQuery gates each query, and the remaining handlers
 * control how the selected tax files and the filter summary are displayed.
 */
package kd.sit.itc.formplugin.web.accresult;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sit.itc.business.accresult.AccResultHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 累计器汇总查询界面表单插件
 */
public class AccResultReportListPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, BasedataEditListener {

    /**
     * Key of the multi-select tax file filter field; the same key is read from the query filter
     * and passed as the property name when fetching the data rule.
     */
    private static final String TAXFILE = "taxfile";
    /**
     * Key of the multi-select accumulator filter field.
     */
    private static final String ACC = "acc";

    private static final Log LOGGER = LogFactory.getLog(AccResultReportListPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit taxFileEdit = getControl(TAXFILE);
        taxFileEdit.addBeforeF7SelectListener(this);
        taxFileEdit.addBasedataEditListener(this);

        BasedataEdit accEdit = getControl(ACC);
        accEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String fieldName = args.getProperty().getName();
        // For non-super users the tax file picker is cut down to the orgs the user holds
        // permission on for the accumulator result entity, plus any data rule for this property;
        // super users see the unfiltered list.
        if (TAXFILE.equals(fieldName)) {
            ListShowParameter taxFileParameter = (ListShowParameter) args.getFormShowParameter();
            taxFileParameter.setCustomParam("isShowUsed", Boolean.TRUE);
            if (!SITPermissionServiceHelper.isSuperUser()) {
                HasPermOrgResult permOrgResult = SITPermissionServiceHelper.getPermOrgs(
                    "30", "17/+CT1QBPNP",
                    "itc_accresult", "47150e89000000ac");
                LOGGER.info("AccResultReportListPlugin.permOrgs.hasAllOrgPerm: {} - {}",
                    permOrgResult.hasAllOrgPerm(), permOrgResult.getHasPermOrgs());
                // With permission on all orgs no org filter is set. Otherwise an empty org set
                // yields the always-false condition 1 = 2, so the picker lists nothing, while a
                // non-empty set keeps only rows whose org is in it.
                if (!permOrgResult.hasAllOrgPerm()) {
                    if (CollectionUtils.isEmpty(permOrgResult.getHasPermOrgs())) {
                        taxFileParameter.getListFilterParameter().setFilter(new QFilter("1", "=", 2));
                    } else {
                        taxFileParameter.getListFilterParameter().setFilter(
                            new QFilter("org.id", "in", permOrgResult.getHasPermOrgs()));
                    }
                }

                // When a data rule exists for the taxfile property it applies together with the
                // org filter; a null rule leaves the org filter alone.
                QFilter dataRuleForBdProp = SITPermissionServiceHelper.getDataRuleForBdProp(
                    RequestContext.get().getCurrUserId(),
                    "17/+CT1QBPNP", "itc_accresult", TAXFILE,
                    "47150e89000000ac");
                if (dataRuleForBdProp != null) {
                    LOGGER.info("AccResultReportListPlugin dataRuleForBdProp is {}", dataRuleForBdProp.toString());
                    taxFileParameter.getListFilterParameter().getQFilters().add(dataRuleForBdProp);
                }
            }
        }

        if (ACC.equals(fieldName)) {
            // The accumulator picker offers rows whose country id equals this fixed id or whose
            // countrytype is "0"; the or is applied to accFilter itself, so setFilter receives one
            // combined condition.
            QFilter accFilter = new QFilter("country.id", "=", 1000001L);
            accFilter.or(new QFilter("countrytype", "=", "0"));
            ListShowParameter accParameter = (ListShowParameter) args.getFormShowParameter();
            accParameter.getListFilterParameter().setFilter(accFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The result list opens inside this form's panel. Its page id is only known after
        // showForm, and it is then saved under "accresultpageid" for beforeQuery.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        formShowParameter.setBillFormId("itc_accresultrpt");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        getView().showForm(formShowParameter);
        String pageId = formShowParameter.getPageId();
        getPageCache().put("accresultpageid", pageId);
        IPageCache accResultPageCache = new PageCache(pageId);
        // "init" makes the embedded list show no rows on its first load, and "parentpageid" lets
        // its close button reach this form.
        accResultPageCache.put("init", "1");
        accResultPageCache.put("parentpageid", this.getView().getPageId());
    }

    /**
     * Shows an error and returns false at the first failed check, in this order: no tax file
     * chosen, a chosen tax file outside the user's permission set (non-super users only), more
     * than 100000 accumulators, and a start date after the end date. Returning true lets the query
     * go on to beforeQuery.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();

        FilterItemInfo taxFileFilterItem = filterInfo.getFilterItem(TAXFILE);
        DynamicObjectCollection taxFiles = (DynamicObjectCollection) taxFileFilterItem.getValue();
        if (CollectionUtils.isEmpty(taxFiles)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择个税档案。",
                    "AccResultReportListPlugin_0", "sit-itc-formplugin"));
            return false;
        }

        if (!SITPermissionServiceHelper.isSuperUser()) {
            Set<Long> taxFileBoIdSet =
                AccResultHelper.getTaxFileBoIdSetWithPermissionInAccResult("47150e89000000ac");

            for (DynamicObject taxFile : taxFiles) {
                // One id missing from the permitted set rejects the whole selection. For example,
                // choosing ids 7 and 9 when only 7 is permitted fails on 9.
                long taxFileId = taxFile.getLong("id");
                if (!taxFileBoIdSet.contains(taxFileId)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("存在已选择的人员个税档案不在当前用户的权限范围内。",
                        "AccResultReportListPlugin_1", "sit-itc-formplugin"));
                    return false;
                }
            }
        }

        FilterItemInfo accFilterItem = filterInfo.getFilterItem(ACC);
        DynamicObjectCollection accumulators = (DynamicObjectCollection) accFilterItem.getValue();
        if (!CollectionUtils.isEmpty(accumulators)) {
            // 限制查询最大数量
            if (accumulators.size() > 100000) {
                this.getView().showErrorNotification(ResManager.loadKDString("查询累加器的数量不能超过100000个。",
                        "AccResultReportListPlugin_8", "sit-itc-formplugin"));
                return false;
            }
        }

        FilterItemInfo startDateFilterItem = filterInfo.getFilterItem("startdate");
        FilterItemInfo endDateFilterItem = filterInfo.getFilterItem("enddate");
        Date startDate = startDateFilterItem.getDate();
        Date endDate = endDateFilterItem.getDate();
        // Either date may be empty, and equal dates pass because only a strictly later start is
        // rejected.
        if (Objects.nonNull(startDate) && Objects.nonNull(endDate)) {
            if (startDate.getTime() > endDate.getTime()) {
                this.getView().showErrorNotification(ResManager.loadKDString("结束日期不能小于开始日期。",
                    "AccResultReportListPlugin_2", "sit-itc-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the map that the embedded list reads in setFilter. A missing tax file or accumulator
     * value becomes an empty list rather than null, so the list side can always iterate it; dates
     * are stored as they are, including null.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        Map<String, Object> queryParamMap = Maps.newHashMapWithExpectedSize(4);
        FilterItemInfo taxFileFilterItem = filterInfo.getFilterItem(TAXFILE);
        Object taxFileValue = taxFileFilterItem.getValue();
        if (Objects.nonNull(taxFileValue)) {
            DynamicObjectCollection taxFileList = (DynamicObjectCollection) taxFileValue;
            List<Long> taxFileIds = Lists.newArrayListWithExpectedSize(taxFileList.size());
            if (!CollectionUtils.isEmpty(taxFileList)) {
                for (DynamicObject taxFile : taxFileList) {
                    taxFileIds.add(taxFile.getLong("id"));
                }
            }
            queryParamMap.put("taxfile", taxFileIds);
        } else {
            queryParamMap.put("taxfile", Lists.newArrayListWithExpectedSize(0));
        }

        FilterItemInfo accFilterItem = filterInfo.getFilterItem(ACC);
        Object accValue = accFilterItem.getValue();
        if (Objects.nonNull(accValue)) {
            DynamicObjectCollection accList = (DynamicObjectCollection) accValue;
            List<Long> accIds = Lists.newArrayListWithExpectedSize(accList.size());
            if (!CollectionUtils.isEmpty(accList)) {
                for (DynamicObject accumulator : accList) {
                    accIds.add(accumulator.getLong("id"));
                }
            }
            queryParamMap.put("acc", accIds);
        } else {
            queryParamMap.put("acc", Lists.newArrayListWithExpectedSize(0));
        }

        FilterItemInfo startDateFilterItem = filterInfo.getFilterItem("startdate");
        FilterItemInfo endDateFilterItem = filterInfo.getFilterItem("enddate");
        Date startDate = startDateFilterItem.getDate();
        Date endDate = endDateFilterItem.getDate();
        queryParamMap.put("startdate", startDate);
        queryParamMap.put("enddate", endDate);

        // This is the id saved by afterBindData, and the embedded view is looked up by it.
        String pageId = this.getPageCache().get("accresultpageid");
        IFormView accResultPage = getView().getView(pageId);
        // The map travels through the embedded page's cache as JSON. The refresh then makes that
        // list run setFilter with it, and sendFormAction pushes the child view's pending actions
        // out with this request.
        accResultPage.getPageCache().put("queryParamMap", SerializationUtils.toJsonString(queryParamMap));
        accResultPage.invokeOperation("refresh");
        getView().sendFormAction(accResultPage);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Before binding, each selected tax file's name is replaced with its person's name, so the
        // multi-select field lists people rather than tax file names. Each row's base data object
        // is reached through "fbasedataid", and the change is made on the objects already loaded
        // in the model.
        super.beforeBindData(e);
        IDataModel model = getView().getService(IDataModel.class);
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection taxFileRows = dataEntity.getDynamicObjectCollection("taxfile");
        for (DynamicObject taxFileRow : taxFileRows) {
            DynamicObject taxFile = taxFileRow.getDynamicObject("fbasedataid");
            String personName = taxFile.getString("person.name");
            taxFile.set("name", personName);
        }
    }

    @Override
    public void afterBindingData(AfterBindingDataEvent evt) {
        BasedataEdit edit = (BasedataEdit)evt.getSource();
        if (TAXFILE.equals(edit.getKey())) {
            DynamicObject dataEntity = (DynamicObject)evt.getDataEntity();
            String personName = dataEntity.getString("person.name");
            String number = dataEntity.getString("number");
            String displayProp = String.format(Locale.ROOT, " %s", personName);
            String numberAndName = String.format("%s %s", number, personName);
            String editSearchProp = getEditSearchProp(edit.getProperty());
            if (StringUtils.isNotBlank(editSearchProp)) {
                editSearchProp = numberAndName;
            }
            evt.setDisplayProp(displayProp);
            evt.setEditSearchProp(editSearchProp == null ? "" : editSearchProp);
        }
    }

    /**
     * A single base data field gives its own property and a multi base data field gives its
     * referenced base property; any other property type gives null.
     */
    private String getEditSearchProp(IDataEntityProperty property) {
        BasedataProp basedataProp = null;
        if (property instanceof BasedataProp) {
            basedataProp = (BasedataProp)property;
        } else if (property instanceof MulBasedataProp) {
            basedataProp = ((MulBasedataProp)property).getRefBaseProp();
        }
        if (basedataProp != null) {
            return basedataProp.getEditSearchProp();
        } else {
            return null;
        }
    }

    /**
     * Builds the filter summary text. With accumulators X and Y and only a start date, it reads:
     * accumulator label, " : X; Y; ", then start date label, " : ", the date as yyyy-MM-dd and ";
     * ". More than 50 accumulators make the whole summary empty, dates included, because of the
     * early return. An empty accumulator set just omits that part.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        FilterInfo filterInfo = evt.getFilter();
        StringBuilder formatStringBuilder = new StringBuilder();
        String accStr = ResManager.loadKDString("累加器",
            "AccResultReportListPlugin_4", "sit-itc-formplugin");
        String startDateStr = ResManager.loadKDString("开始日期",
            "AccResultReportListPlugin_5", "sit-itc-formplugin");
        String endDateStr = ResManager.loadKDString("结束日期",
            "AccResultReportListPlugin_6", "sit-itc-formplugin");

        DynamicObjectCollection accumulators = filterInfo.getDynamicObjectCollection("acc");
        if (!CollectionUtils.isEmpty(accumulators)) {
            if (accumulators.size() > 50) {
                evt.setFormatedFilterString("");
                return;
            }
            StringBuilder allAccStr = new StringBuilder();
            for (DynamicObject accumulator : accumulators) {
                String name = accumulator.getString("name");
                allAccStr.append(name).append(';').append(' ');
            }
            formatStringBuilder.append(accStr).append(" : ").append(allAccStr);
        }

        // SimpleDateFormat formats in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        Date startDate = filterInfo.getDate("startdate");
        if (Objects.nonNull(startDate)) {
            formatStringBuilder.append(startDateStr).append(" : ").
                append(format.format(startDate)).append(';').append(' ');
        }
        Date endDate = filterInfo.getDate("enddate");
        if (Objects.nonNull(endDate)) {
            formatStringBuilder.append(endDateStr).append(" : ").append(format.format(endDate)).append(';').append(' ');
        }
        evt.setFormatedFilterString(formatStringBuilder.toString());
    }
}
