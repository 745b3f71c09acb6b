// Stand-in for the SIT base platform's list of admin-org controlled data (kd.sit.sitbp): the list shows only
// rows whose admin org the user may see (see HasPermOrgResult).
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SITAdminOrgPermList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        String entity = getView().getEntityId();
        HasPermOrgResult orgs = HasPermOrgResult.of(entity);
        if (!orgs.hasAllOrgPerm() && getView().getModel().getDataEntityType().getProperty("adminorg") != null) {
            e.getQFilters().add(new QFilter("adminorg.id", "in", orgs.getHasPermOrgs()));
        }
    }
}
