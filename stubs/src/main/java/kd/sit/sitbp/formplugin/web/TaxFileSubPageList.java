// Stand-in for the SIT base platform's part of a tax file's sub-information list page: it tells the page,
// through the page cache entry "hasdata", whether the file (custom param taxfileid) has rows of the entity.
package kd.sit.sitbp.formplugin.web;

import java.util.EventObject;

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
}
