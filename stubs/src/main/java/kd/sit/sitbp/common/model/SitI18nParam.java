// Stand-in for the SIT base platform's text parameter of an enum constant (kd.sit.sitbp): its description.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

public class SitI18nParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;

    public SitI18nParam(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
