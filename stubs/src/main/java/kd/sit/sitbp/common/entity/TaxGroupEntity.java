// Stand-in for the SIT base platform's tax group model (kd.sit.sitbp).
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class TaxGroupEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String name;

    public TaxGroupEntity(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public LocaleString getNameLocaleString() {
        return new LocaleString(name);
    }
}
