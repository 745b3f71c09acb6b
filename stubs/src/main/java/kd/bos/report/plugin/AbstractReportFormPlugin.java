// Stand-in for the host platform's report form plug-in base (kd.bos): a click on the report's query
// button checks the filter (verifyQuery), runs the query (beforeQuery) and shows the filter summary.
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.FormatShowFilterEvent;
import standin.Effects;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** The key of the report's query button. */
    public static final String QUERY_KEY = "btnquery";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(QUERY_KEY);
    }

    @Override
    public void click(EventObject evt) {
        if (QUERY_KEY.equals(((Control) evt.getSource()).getKey())) {
            ReportQueryParam param = new ReportQueryParam();
            param.setFilter(new FilterInfo(getModel().getDataEntity()));
            if (!verifyQuery(param)) {
                return;
            }
            beforeQuery(param);
            FormatShowFilterEvent summary = new FormatShowFilterEvent(this, param.getFilter());
            formatDisplayFilterField(summary);
            if (summary.getFormatedFilterString() != null) {
                Effects.line("filter = " + summary.getFormatedFilterString());
            }
        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }
}
