// Stand-in for the SIT base platform's difference report step (kd.sit.sitbp): opens the tax difference list of
// a tax task.
package kd.sit.sitbp.business.handler;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class DiffReportSwitcher extends StepSwitcher {
    @Override
    public void stepSwitch(IFormView view, TaxTaskEntity taxTask, Boolean hasLock) {
        throw new UnsupportedOperationException("stand-in: DiffReportSwitcher.stepSwitch");
    }

    public void decorateFilterParameter(List<QFilter> filters, TaxTaskEntity taxTask) {
        throw new UnsupportedOperationException("stand-in: DiffReportSwitcher.decorateFilterParameter");
    }

    public void decorateShowParameter(ListShowParameter parameter, TaxTaskEntity taxTask) {
        throw new UnsupportedOperationException("stand-in: DiffReportSwitcher.decorateShowParameter");
    }
}
