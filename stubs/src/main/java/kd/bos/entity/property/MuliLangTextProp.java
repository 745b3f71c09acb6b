// Stand-in for the host platform's multi-language text property (kd.bos): values are OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        propertyType = OrmLocaleValue.class;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        return new OrmLocaleValue(value.toString());
    }
}
