// Stand-in for the host platform's long property (kd.bos), also the type of every id.
package kd.bos.entity.property;

import standin.Values;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        defValue = 0L;
    }

    @Override
    public Object convert(Object value) {
        return Values.toLong(value);
    }
}
