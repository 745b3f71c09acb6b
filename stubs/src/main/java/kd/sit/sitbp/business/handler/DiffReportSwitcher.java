// Stand-in for the SIT base platform's difference report step (kd.sit.sitbp): opens the tax difference list of
// a tax task (itc_taxdatadiffreport): the task's declared tax data, in its tax units, that differ from the tax
// bureau's results.
package kd.sit.sitbp.business.handler;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class DiffReportSwitcher extends StepSwitcher {
    @Override
    public void stepSwitch(IFormView view, TaxTaskEntity taxTask, Boolean hasLock) {
        ListShowParameter parameter = new ListShowParameter();
        decorateShowParameter(parameter, taxTask);
        parameter.setCustomParam("hasLock", hasLock);
        decorateFilterParameter(parameter.getListFilterParameter().getQFilters(), taxTask);
        view.showForm(parameter);
    }

    public void decorateFilterParameter(List<QFilter> filters, TaxTaskEntity taxTask) {
        filters.add(new QFilter("taxtask.id", "=", taxTask.getId()));
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("hasdifference", "=", "1"));
        filters.add(new QFilter("taxfile.taxunit.id", "in", taxTask.taxUnitIds()));
        filters.add(new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.DECLARE.getCode()));
        filters.add(new QFilter("taxdatabasic.status", "!=", "E"));
    }

    public void decorateShowParameter(ListShowParameter parameter, TaxTaskEntity taxTask) {
        parameter.setBillFormId("itc_taxdatadiffreport");
        parameter.setCustomParam("taxTaskId", taxTask.getId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }
}
