// Stand-in for the SIT base platform's part of a tax file's sub-information list page: it shows the rows of the
// file (custom param taxfileid) and tells the page, through the page cache entry "hasdata", whether it has any.
package kd.sit.sitbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaxFileSubPageList extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        Object taxFileId = getView().getFormShowParameter().getCustomParam("taxfileid");
        String entity = ((ListView) getView()).getEntityId();
        boolean hasData = taxFileId != null && new HRBaseServiceHelper(entity).isExists(new QFilter("taxfile", "=", taxFileId));
        getView().getPageCache().put("hasdata", String.valueOf(hasData));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Object taxFileId = getView().getFormShowParameter().getCustomParam("taxfileid");
        if (taxFileId != null) {
            e.getQFilters().add(new QFilter("taxfile", "=", taxFileId));
        }
    }
}
