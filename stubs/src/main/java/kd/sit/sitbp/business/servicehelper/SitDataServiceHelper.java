// Stand-in for the SIT base platform's data query helper (kd.sit.sitbp): queries described by a
// PropertiesQueryInfo, on the store.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.DataFilter;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public final class SitDataServiceHelper {
    private SitDataServiceHelper() {
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return new HRBaseServiceHelper(info.getEntityNumber()).query(toQueryProperties(info, null), filters);
    }

    public static DynamicObject commonQueryOne(PropertiesQueryInfo info, QFilter[] filters) {
        return new HRBaseServiceHelper(info.getEntityNumber()).queryOne(toQueryProperties(info, null), filters);
    }

    /** The comma separated select list: the given properties (or all of the entity's) that the filter keeps,
     * then "<prop>.<sub>" for each sub-property. */
    public static String toQueryProperties(PropertiesQueryInfo info, DataFilter filter) {
        List<String> props = new ArrayList<>();
        if (info.getProperties() != null) {
            for (String p : info.getProperties()) {
                for (String one : p.split(",")) {
                    props.add(one.trim());
                }
            }
        } else {
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(info.getEntityNumber()).getProperties()) {
                props.add(p.getName());
            }
        }
        if (filter != null) {
            props.removeIf(p -> !filter.accept(p));
        }
        for (Map.Entry<String, List<String>> e : info.getSubProps().entrySet()) {
            for (String sub : e.getValue()) {
                props.add(e.getKey() + "." + sub);
            }
        }
        return String.join(",", props);
    }
}
