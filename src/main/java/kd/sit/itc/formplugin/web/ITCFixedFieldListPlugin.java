/*
 * Marks selected list columns as fixed, chosen per bill form. initialize builds a map from bill
 * form id to list field keys. beforeCreateListColumns looks up the entry for the list's bill form
 * and sets every column whose list field key is in it to fixed. Lists opened as lookups, and forms
 * with no entry, keep their default columns. Several tax data step forms share one key list.
 */
package kd.sit.itc.formplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表固定列插件：按单据设置需要固定显示的列
 */
public class ITCFixedFieldListPlugin extends AbstractListPlugin {
    /**
     * Maps bill form id to the list field keys to fix. It is filled by initFixFieldListMap from
     * initialize and read without a null check.
     */
    private Map<String, List<String>> fixFieldListMap;
    private static final String PARAM_ISFIXED ="param_isfixed";

    @Override
    public void initialize() {
        super.initialize();
        initFixFieldListMap();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 选中态
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lists opened for selection keep the platform's default column layout.
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<String> fixedFieldKeyList = getFixedFieldKeyList();
        // A bill form with no map entry returns here, leaving all columns unchanged.
        if (CollectionUtils.isEmpty(fixedFieldKeyList)) {
            return;
        }
        // 过滤去不需要固定的列
        List<IListColumn> columns = args.getListColumns().stream().filter(column -> fixedFieldKeyList.contains(column.getListFieldKey())).collect(Collectors.toList());
        // Matching is by exact list field key, so on itc_taxrawdata a column keyed
        // "taxfile.number" is fixed while one keyed "number" is not. Columns outside the list are
        // not touched.
        columns.forEach(column -> column.setFixed(true));
    }

    /**
     * 获取固定列
     */
    private List<String> getFixedFieldKeyList() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The lookup uses the bill form id behind the list, so every list over the same bill gets
        // the same fixed columns.
        String formId = listShowParameter.getBillFormId();
        return fixFieldListMap.get(formId);
    }

    /**
     * 建立要固定显示的列与单据间的对应关系
     */
    private void initFixFieldListMap() {
        fixFieldListMap = new HashMap<>(16);
        // 个税档案引导页 - 个税档案页，固定姓名和身份证件号码/身份证件号列
        List<String> taxFileGuideBlockFixFieldList = new ArrayList<>(3);
        taxFileGuideBlockFixFieldList.add("person.name");
        taxFileGuideBlockFixFieldList.add("person.number");
        // 个税档案 -> 身份证件号
        taxFileGuideBlockFixFieldList.add("number");
        fixFieldListMap.put("itc_taxfile", taxFileGuideBlockFixFieldList);

        // 个税准备引导页 - 信息录入任务，固定姓名、身份证件号码/身份证件号和个税档案号列
        List<String> taxTaskList = new ArrayList<>(3);
        taxTaskList.add("taxfile.taxperson.name");
        taxTaskList.add("taxfile.taxperson.number");
        taxTaskList.add("taxfile.number");
        fixFieldListMap.put("itc_taxpreparedata", taxTaskList);

        // These four step forms point at the same list object as itc_taxpreparedata, so adding to
        // taxTaskList changes all five mappings at once.
        fixFieldListMap.put("itc_taxdatastep1", taxTaskList);
        fixFieldListMap.put("itc_taxdatastep2", taxTaskList);
        fixFieldListMap.put("itc_taxdatastep05", taxTaskList);
        fixFieldListMap.put("itc_taxdatastep3", taxTaskList);

        // 个税任务引导页 - 个税任务页，固定个税任务编号和名称列
        List<String> taxTaskBlockFixFieldList = new ArrayList<>();
        // 个税任务 -> 编号
        taxTaskBlockFixFieldList.add("number");
        // 个税任务 -> 名称
        taxTaskBlockFixFieldList.add("name");
        // For itc_taxtask the keys are the task's own number and name fields, not fields reached
        // through a tax file.
        fixFieldListMap.put("itc_taxtask", taxTaskBlockFixFieldList);

        // 个税原始数据
        List<String> taxRawList = new ArrayList<>(3);
        taxRawList.add("taxfile.taxperson.name");
        taxRawList.add("taxfile.taxperson.number");
        taxRawList.add("taxfile.number");
        // Holds the same three keys as taxTaskList but in a separate list, so it can be changed
        // without affecting the step forms.
        fixFieldListMap.put("itc_taxrawdata", taxRawList);
    }

}
