/*
 * Edit page for a tax calculation report that fills summary labels and limits an embedded list of
 * calculation records to this report. The filter on field taxcalreport equal to the report id is
 * added before data binding and again whenever the list asks for filters through setFilter. After
 * binding, labels show the operation type's display text, the new tax categories joined by "、",
 * record counts per failure type from a grouped SQL query on T_ITC_TAXCALRECORD, and a calculation
 * time built from the create and modify times. Labels of sections with nothing to show are hidden.
 */
package kd.sit.itc.formplugin.web.taxcalreport;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Label;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.calreport.CalReportDateUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * @Description 本模块编辑页
 *
 */
public class TaxCalReportEdit extends HRDataBaseEdit implements SetFilterListener {

    /**
     * Keys of the outer map built by queryCalDetail: records flagged successful versus all others.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_FAIL = "fail";
    private static final String CAL_DETAIL_LIST = "caldetaillist";
    private static final String OP_TYPE_LABEL = "optypelabel";
    private static final String CATEGORY_LABEL = "category";
    private static final String CATEGORY_LEFT_LABEL = "categoryleft";
    private static final String CATEGORY_RIGHT_LABEL = "categoryright";
    private static final String FAIL_TYPE_COUNT_LABEL = "failtypecount";
    private static final String FAIL_TYPE_LAP_LABEL = "failtypelap";
    private static final String CAL_TIME_LABEL = "caltime";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BillList billList = this.getView().getControl(CAL_DETAIL_LIST);
        billList.addSetFilterListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        BillList billList = this.getView().getControl(CAL_DETAIL_LIST);
        // Adds the report filter to the list's existing filters before binding, so the first load
        // shows only this report's records.
        billList.getFilterParameter().getQFilters().add(getListFilter());
    }

    private QFilter getListFilter() {
        Long reportId = (Long) this.getModel().getValue("id");
        return new QFilter("taxcalreport","=",reportId);
    }

    @Override
    public void afterBindData(EventObject evt){
        setOpType();
        setNewCategory();
        Map<String, Map<Integer, Integer>> countMap = queryCalDetail();
        setFailType(countMap);
        setCalTime();
    }

    private void setOpType(){
        DynamicObject report = this.getModel().getDataEntity();
        ComboProp opType = (ComboProp) this.getModel().getProperty("optype");
        // Maps each combo value to its localized name; the report's stored optype is then looked
        // up in this map.
        Map<String, LocaleString> opTypeMap = opType.getComboItems().stream()
                .collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
        setLabelValue(OP_TYPE_LABEL, opTypeMap.get(report.getString("optype")).getLocaleValue());
    }
    private void setCalTime() {
        DynamicObject report = this.getModel().getDataEntity();
        String timeStr = CalReportDateUtil.getTimeStr(report.getDate("createtime"), report.getDate("modifytime"));
        setLabelValue(CAL_TIME_LABEL, timeStr);
    }
    /**
     * 设置新增的纳税类别
     */
    private void setNewCategory() {
        DynamicObject report = this.getModel().getDataEntity();
        // With no new category, the category label and its left and right labels are all hidden.
        if (report.getDynamicObjectCollection("newtaxcategory").size() != 0) {
            DynamicObjectCollection newTaxCategory = report.getDynamicObjectCollection("newtaxcategory");
            StringBuilder category = new StringBuilder();
            String split = "、";
            for (DynamicObject dynamicObject : newTaxCategory) {
                // Reads the name through the base data reference held by each entry of the
                // multi-value field.
                String name = dynamicObject.getString("fbasedataid.name");
                category.append(name).append(split);
            }
            int length = category.length();
            // 删除最后一个、符号
            category.delete(length - split.length(), length);
            setLabelValue(CATEGORY_LABEL,category.toString());
        } else {
            setLabelVisible(Boolean.FALSE,CATEGORY_LABEL,CATEGORY_LEFT_LABEL,CATEGORY_RIGHT_LABEL);
        }
    }

    /**
     * 设置失败类型的类型数量
     * @param countMap
     */
    private void setFailType(Map<String, Map<Integer, Integer>> countMap) {
        // A null or empty count map hides the failtypelap label instead.
        if (!CollectionUtils.isEmpty(countMap)) {
            int warnCount = this.getModel().getDataEntity().getInt("warncount");
            DynamicProperty failType = EntityMetadataCache.getDataEntityType("itc_taxcalrecord").getProperty("failtype");
            StringBuilder detailStr = new StringBuilder();
            String successStr = ResManager.loadKDString("计算成功但存在问题","TaxCalReportEdit_1","sit-itc-formplugin");
            String unit = ResManager.loadKDString("条","TaxCalReportEdit_2","sit-itc-formplugin");
            String comma = "，";
            String semicolon = "；";

            Map<Integer, Integer> successMap = countMap.get(KEY_SUCCESS);
            Map<Integer, Integer> failMap = countMap.get(KEY_FAIL);
            if (!CollectionUtils.isEmpty(successMap)) {
                // The success line uses the report's warncount rather than the per-type counts in
                // successMap, so one entry such as "计算成功但存在问题  3条；" is written when any successful
                // record has a failure type.
                detailStr.append(successStr).append("  ").append(warnCount).append(unit).append(semicolon);
            }
            if (!CollectionUtils.isEmpty(failMap)) {
                failMap.forEach((key, value) -> {
                    //国际化
                    String itemName = ((ComboProp) failType).getItemByName(String.valueOf(key));
                    detailStr.append(itemName).append("  ").append(value).append(unit).append(comma);
                });
            }
            int length = detailStr.length();
            // 删除最后一个逗号
            detailStr.delete(length - comma.length(), length);
            setLabelValue(FAIL_TYPE_COUNT_LABEL, detailStr.toString());
        } else {
            setLabelVisible(Boolean.FALSE,FAIL_TYPE_LAP_LABEL);
        }
    }

    /**
     * 按是否计算成功分组，统计各失败类型的记录数量
     */
    public Map<String, Map<Integer, Integer>> queryCalDetail() {
        // 按失败类型和是否成功统计本报告的计算记录数量
        long calReportId = this.getModel().getDataEntity().getLong("id");
        StringBuilder sql = new StringBuilder();
        // COUNT(FFAILTYPE) counts only non-null failure types, and grouping by type and success
        // flag yields one row per pair.
        sql.append("SELECT FFAILTYPE failtype, COUNT(FFAILTYPE) count, FISSUCCESS issuccess ");
        sql.append("FROM T_ITC_TAXCALRECORD ");
        sql.append("WHERE FTAXCALREPORTID = ? ");
        sql.append("GROUP BY FFAILTYPE, FISSUCCESS");
        return HRDBUtil.query(
                SITBaseConstants.DB_ROUTE_SIT,
                sql.toString(),
                new Object[]{calReportId},
                rs -> {
                    // Sized for the two possible keys, success and fail.
                    Map<String, Map<Integer, Integer>> result = Maps.newHashMapWithExpectedSize(2);
                    while (rs.next()) {
                        // A record without a failure type (a plain success) counts under no type.
                        if (rs.getString("failtype") == null) {
                            continue;
                        }
                        // Rows whose success flag counts as yes go under success, all others under
                        // fail; in both, the failure type string is parsed into an Integer key.
                        if (YesOrNoEnum.isYes(rs.getString("issuccess"))) {
                            result.computeIfAbsent(KEY_SUCCESS, key -> new HashMap<>()).put(Integer.valueOf(rs.getString("failtype")),
                                    rs.getInt("count"));
                        } else {
                            result.computeIfAbsent(KEY_FAIL, key -> new HashMap<>()).put(Integer.valueOf(rs.getString("failtype")),
                                    rs.getInt("count"));
                        }
                    }
                    return result;
                });
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        // Reapplies the same report filter each time the list builds its filters, so later reloads
        // stay limited to this report.
        args.getQFilters().add(getListFilter());
    }

    private void setLabelValue(String labelName, String value){
        Label label = this.getControl(labelName);
        label.setText(value);
    }

    private void setLabelVisible(Boolean flag, String... labelName){
        // Sets the visibility of all given control keys in one call.
        this.getView().setVisible(flag, labelName);
    }

}
