/*
 * Builds a confirmation dialog for picking a salary calculation task. Before data binding, it
 * queries `itc_rawcaltask` records whose ids arrive in the `rawCalTaskIds` custom parameter and
 * fills the `rawcaltask` combo with them. It also sets the prompt text according to the `opEnum`
 * parameter. On the `confirm` operation, it requires a selection, returns data to the parent page
 * in a format chosen by the form id, and then closes.
 */
package kd.sit.itc.formplugin.web.taxsrcdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

/**
 * @Description 选择薪资核算任务并确认回算操作的弹窗
 */
public class RawCalTaskForTaxGuidePlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        // 初始化薪资核算下拉框
        QFilter idFilter = new QFilter("id", "in", this.getView().getFormShowParameter().getCustomParam("rawCalTaskIds"));
        // Only the id and name columns are fetched, and the filter keeps just the tasks whose ids
        // were passed in by the opening page.
        DynamicObject[] rawCalTasks = SitDataServiceHelper.commonQuery(PropertiesQueryInfo.special("itc_rawcaltask", new String[]{"id", "name"}), new QFilter[]{idFilter});
        List<ComboItem> items = new ArrayList<>(rawCalTasks.length);
        for (DynamicObject rawCalTask : rawCalTasks) {
            // Each item shows the task name but stores the id as its value, so the `rawcaltask`
            // field later yields the id string that `afterDoOperation` returns.
            items.add(new ComboItem(new LocaleString(rawCalTask.getString("name")), rawCalTask.getString("id")));
        }
        ComboEdit comboEdit = this.getControl("rawcaltask");
        comboEdit.setComboItems(items);
        // 设置提示文本
        Label confirmMsg = this.getControl("confirmmsg");
        String opName = this.getView().getFormShowParameter().getCustomParam("opEnum");
        // Only the two listed operations get a prompt; any other `opEnum` value leaves the label
        // text as it was.
        switch (opName) {
            case "ROLLBACK_REFER_SRC_DATA_BY_TASK":
                confirmMsg.setText(ResManager.loadKDString("点击确定后将会对选择的薪资核算任务下所有符合条件的记录做退回算薪数据操作，是否继续？", "RawCalTaskForTaxGuidePlugin_1", "sit-itc-formplugin"));
                break;
            case "ROLLBACK_LOCK_BY_TASK":
                confirmMsg.setText(ResManager.loadKDString("确认对所选薪资核算任务下所有符合条件的记录做撤销锁定操作吗？", "RawCalTaskForTaxGuidePlugin_2", "sit-itc-formplugin"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        DynamicObject sourceObj = this.getModel().getDataEntity();
        // Other operation keys neither return data nor close the dialog.
        if ("confirm".equals(operateKey)) {
            String rawCalTask = sourceObj.getString("rawcaltask");
            // With no task chosen, a tip is shown and the dialog stays open so the user can pick
            // one.
            if (StringUtils.isEmpty(rawCalTask)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择薪资核算任务", "RawCalTaskForTaxGuidePlugin_3", "sit-itc-formplugin"));
                return;
            }

            // 按表单标识决定返回给父页面的数据格式
            if (StringUtils.equals("itc_selectrawcaltask_rf", this.getView().getFormShowParameter().getFormId())) {
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("caltask", rawCalTask);
                dataMap.put("option", sourceObj.getString("option"));
                this.getView().returnDataToParent(dataMap);
            } else {
                this.getView().returnDataToParent(rawCalTask);
            }

            // The dialog closes only after the data has been handed to the parent.
            this.getView().close();
        }
    }
}
