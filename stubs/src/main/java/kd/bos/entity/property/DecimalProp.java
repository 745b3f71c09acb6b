// Stand-in for the host platform's decimal property (kd.bos).
package kd.bos.entity.property;

import java.math.BigDecimal;

import standin.Values;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = BigDecimal.class;
        defValue = BigDecimal.ZERO;
    }

    public void setScale(int scale) {
        // the stand-in keeps decimals at their own scale
    }

    @Override
    public Object convert(Object value) {
        return Values.toDecimal(value);
    }
}
