// Stand-in for the host platform's date-time property (kd.bos).
package kd.bos.entity.property;

import java.util.Date;

import standin.Values;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = Date.class;
    }

    @Override
    public Object convert(Object value) {
        return Values.toDate(value);
    }
}
