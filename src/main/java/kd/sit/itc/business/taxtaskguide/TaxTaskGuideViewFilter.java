/*
 * Builds permission-based conditions for the task-guide lists and trims tax-unit values in a
 * filter scheme to the current task's tax units. Each permission method appends QFilter objects to
 * a list the caller owns. When the user's view permission on the tax-file entity already covers
 * everything (all orgs, or a super user), the method returns without adding anything.
 * setTaxFileFilter queries the task's rows in the given entity once, up front, and turns the
 * matching tax-file ids into a single in-list condition.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * 任务指引列表的过滤条件
 */
public class TaxTaskGuideViewFilter {

    /**
     * Together with PERM_ENTITY and PERM_ITEM_VIEW, this forms the permission key passed to each
     * SITPermissionServiceHelper call below.
     */
    private static final String APP_ID = "17/+CT1QBPNP";

    private static final String PERM_ENTITY = "itc_taxfile";

    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private TaxTaskGuideViewFilter() {
    }

    /**
     * 个税档案按有权组织过滤
     */
    public static void addOrgFilterForTaxFile(List<QFilter> qFilters) {
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(APP_ID, PERM_ENTITY, PERM_ITEM_VIEW);
        // A user with the permission in all orgs gets no condition, so the list stays
        // unrestricted. Otherwise rows are limited to the permitted org ids.
        if (!permOrgs.hasAllOrgPerm()) {
            qFilters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 非超级管理员只看有权人员组的人员
     */
    public static void setPersonFilter(List<QFilter> qFilters, Long taxTaskId) {
        // Super users skip the employee-group check entirely.
        if (SITPermissionServiceHelper.isSuperUser()) {
            return;
        }
        Set<Long> empGroupIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem(APP_ID, PERM_ENTITY, PERM_ITEM_VIEW);
        // A null group set adds no condition. Any non-null set, even an empty one, is added as an
        // in-list.
        if (empGroupIds != null) {
            qFilters.add(new QFilter("taxfile.empgroup.id", "in", empGroupIds));
        }
    }

    /**
     * 只看任务人员（entityId 中该任务的数据）里有权组织的个税档案
     */
    public static void setTaxFileFilter(List<QFilter> qFilters, String entityId, Long taxTaskId) {
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(APP_ID, PERM_ENTITY, PERM_ITEM_VIEW);
        // With permission in all orgs, nothing is queried and no tax-file restriction is added.
        if (permOrgs.hasAllOrgPerm()) {
            return;
        }
        // Matches the task's rows in entityId whose tax file belongs to a permitted org. Only
        // their tax-file ids are kept.
        QFilter filter = new QFilter("taxtask.id", "=", taxTaskId);
        filter.and(new QFilter("taxfile.org.id", "in", permOrgs.getHasPermOrgs()));
        // The set collapses duplicates when several rows of the task point to the same tax file.
        Set<Long> taxFileIds = new HashSet<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "taxfile.id", new QFilter[] {filter});
        for (DynamicObject row : rows) {
            taxFileIds.add(row.getLong("taxfile.id"));
        }
        // If no row qualifies, the in-list added here is empty.
        qFilters.add(new QFilter("taxfile.id", "in", taxFileIds));
    }

    /**
     * 过滤方案中的纳税单位只取任务的纳税单位
     */
    public static void setSchemeFilter(FilterContainerSearchClickArgs args, Long taxTaskId) {
        TaxTaskEntity taxTask = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId).getData();
        // If the task cannot be loaded, the scheme values are left untouched.
        if (taxTask == null) {
            return;
        }
        // Ids are compared as strings because filter values arrive as untyped objects. For
        // example, a Long 5 and a String "5" both match task tax unit 5.
        Set<String> taxUnitIds = new HashSet<>(16);
        for (Long id : taxTask.taxUnitIds()) {
            taxUnitIds.add(String.valueOf(id));
        }
        for (Map.Entry<String, List<Object>> entry : args.getFilterValues().entrySet()) {
            // Any filter key ending in taxunit.id, including nested paths, has its value list
            // edited in place within args. Values that are not among the task's tax units are
            // removed.
            if (entry.getKey().endsWith("taxunit.id")) {
                entry.getValue().removeIf(value -> !taxUnitIds.contains(String.valueOf(value)));
            }
        }
    }
}
