// Stand-in for the host platform's boolean (checkbox) property (kd.bos).
package kd.bos.entity.property;

import standin.Values;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        defValue = Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : Values.toBoolean(value);
    }
}
