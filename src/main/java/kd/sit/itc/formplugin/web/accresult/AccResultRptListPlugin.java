/*
 * Shows accumulator result rows inside the summary query form and turns the JSON filter map, which
 * that form writes into this page's cache, into query filters. setFilter reads two cache entries
 * set by the parent: "init", which is honoured once and then removed, and "queryParamMap". On the
 * first load, and whenever no map is present, the list matches no rows. The close button closes
 * the parent form through the "parentpageid" entry.
 */
package kd.sit.itc.formplugin.web.accresult;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 累计器汇总结果列表界面表单插件
 */
public class AccResultRptListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent event) {
        String init = this.getPageCache().get("init");
        // The first setFilter after the page opens sees "init" and removes it, so only that load
        // is forced empty; later refreshes fall through to the map.
        if (!Strings.isNullOrEmpty(init)) {
            this.getPageCache().remove("init");
            event.addCustomQFilter(new QFilter("taxfile.id", "=", -1));
            return;
        }
        String queryParamMapStr = this.getPageCache().get("queryParamMap");
        if (!Strings.isNullOrEmpty(queryParamMapStr)) {
            // The map comes back from JSON, so ids are read back as list elements and the dates
            // come back as strings, which are converted below.
            Map<String, Object> queryParamMap = SerializationUtils.fromJsonString(queryParamMapStr, HashMap.class);
            List<?> taxFileList = (List<?>) queryParamMap.get("taxfile");
            List<Long> taxFileIdList = Lists.newArrayListWithExpectedSize(taxFileList.size());
            for (Object obj : taxFileList) {
                taxFileIdList.add((Long)obj);
            }
            // An empty id list adds no condition, so an empty accumulator list means all
            // accumulators.
            if (!CollectionUtils.isEmpty(taxFileIdList)) {
                QFilter taxFileFilter = new QFilter("taxfile.id", "in", taxFileIdList);
                event.getQFilters().add(taxFileFilter);
            }
            List<?> accList = (List<?>) queryParamMap.get("acc");
            List<Long> accIdList = Lists.newArrayListWithExpectedSize(accList.size());
            for (Object obj : accList) {
                accIdList.add((Long)obj);
            }
            if (!CollectionUtils.isEmpty(accIdList)) {
                QFilter accFilter = new QFilter("accumulator.id", "in", accIdList);
                event.getQFilters().add(accFilter);
            }
            String startDateStr = (String) queryParamMap.get("startdate");
            Date startDate = BaseDataConverter.convert(startDateStr, Date.class);

            String endDateStr = (String) queryParamMap.get("enddate");
            Date endDate = BaseDataConverter.convert(endDateStr, Date.class);

            // 结束日期取当天的最后时刻
            if (Objects.nonNull(endDate)) {
                LocalDateTime endDateTime = LocalDateTime.ofInstant(endDate.toInstant(),
                        KDDateUtils.getSysTimeZone().toZoneId());
                // An end date at midnight becomes 23:59:59.999999 of that day in the system time
                // zone. Date keeps only milliseconds, so the stored value ends at .999, and rows
                // starting at any time on the end day still match.
                LocalDateTime endOfDay = endDateTime.plusHours(23L).plusMinutes(59L).plusSeconds(59L).plus(999999L, ChronoUnit.MICROS);
                endDate = Date.from(endOfDay.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
            }

            // Matches result rows whose own period overlaps the chosen range. A row covering days
            // 5 to 20 matches a query for days 10 to 30, since its start 5 is not after 30 and its
            // end 20 is not before 10. With one date only that side is checked, and with none
            // there is no date condition.
            if (Objects.nonNull(startDate) && Objects.nonNull(endDate)) {
                QFilter dateFilter = new QFilter("startdate", "<=", endDate);
                dateFilter.and(new QFilter("enddate", ">=", startDate));
                event.getQFilters().add(dateFilter);
            } else if (Objects.nonNull(startDate)) {
                QFilter dateFilter = new QFilter("enddate", ">=", startDate);
                event.getQFilters().add(dateFilter);
            } else if (Objects.nonNull(endDate)) {
                QFilter dateFilter = new QFilter("startdate", "<=", endDate);
                event.getQFilters().add(dateFilter);
            }
            // Rows are sorted by person number, tax file number and accumulator number, with the
            // latest start date first inside each group.
            event.setOrderBy("taxfile.person.number asc,taxfile.number asc,accumulator.number asc,startdate desc");
            return;
        }
        // When the cached map string is empty or absent, the list stays empty.
        event.addCustomQFilter(new QFilter("taxfile.id", "=", -1));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblclose":
                closePage();
                break;
            default:
                break;
        }
    }

    private void closePage() {
        // Closes the parent query form, not just this list, and sends that view's actions to the
        // client.
        String parentPageId = this.getPageCache().get("parentpageid");
        IFormView reportView = getView().getView(parentPageId);
        reportView.close();
        getView().sendFormAction(reportView);
    }
}
