// Stand-in for the SIT base platform's query description (kd.sit.sitbp): an entity with the properties to
// read (all of them unless given) and sub-properties of its basedata fields.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertiesQueryInfo {
    private final String entityNumber;
    private List<String> properties;
    private final Map<String, List<String>> subProps = new LinkedHashMap<>();

    public PropertiesQueryInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static PropertiesQueryInfo special(String entityNumber, String[] properties) {
        PropertiesQueryInfo info = new PropertiesQueryInfo(entityNumber);
        info.properties = new ArrayList<>(Arrays.asList(properties));
        return info;
    }

    public PropertiesQueryInfo subProp(String property, String[] subProperties) {
        subProps.put(property, Arrays.asList(subProperties));
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The given properties, or null for all of the entity's. */
    public List<String> getProperties() {
        return properties;
    }

    public Map<String, List<String>> getSubProps() {
        return subProps;
    }
}
