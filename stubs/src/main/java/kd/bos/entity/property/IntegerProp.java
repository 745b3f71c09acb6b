// Stand-in for the host platform's integer property (kd.bos).
package kd.bos.entity.property;

import standin.Values;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        defValue = 0;
    }

    @Override
    public Object convert(Object value) {
        Long l = Values.toLong(value);
        return l == null ? null : l.intValue();
    }
}
