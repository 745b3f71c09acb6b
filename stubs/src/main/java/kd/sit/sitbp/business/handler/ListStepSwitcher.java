// Stand-in for the SIT base platform's list step of the tax task guide (kd.sit.sitbp): shows the step's list form
// in the step's tab page of the guide, with the task id, the guide's lock and the step's case info (stepCode),
// the default tab (defTab) and filtered to the task's rows;
// showing it again replaces the one shown before.
package kd.sit.sitbp.business.handler;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class ListStepSwitcher extends StepSwitcher {
    private final String stepCode;
    private final String billFormId;

    public ListStepSwitcher(String stepCode, String billFormId) {
        this.stepCode = stepCode;
        this.billFormId = billFormId;
    }

    @Override
    public void stepSwitch(IFormView view, TaxTaskEntity taxTask, Boolean hasLock) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(stepCode + "tabpageap");
        parameter.setPageId(view.getPageId() + "_" + stepCode);
        parameter.setCustomParam("taxTaskId", taxTask.getId());
        parameter.setCustomParam("hasLock", hasLock);
        parameter.setCustomParam("stepCode", stepCode);
        // the step's first tab: the first tax category on step40, its tax group on the other steps
        if (!taxTask.getTaxCategoryEntityList().isEmpty()) {
            TaxCategoryEntity first = taxTask.getTaxCategoryEntityList().get(0);
            parameter.setCustomParam("defTab", "step40".equals(stepCode) ? "ct" + first.getId() : "gp" + first.getGroupId());
        }
        // the step's rows are the task's
        parameter.getListFilterParameter().getQFilters().add(new QFilter("taxtask.id", "=", taxTask.getId()));
        IFormView shown = view.getView(parameter.getPageId());
        if (shown != null) {
            shown.close();
        }
        view.showForm(parameter);
    }
}
