// Stand-in for the host platform's decimal property (kd.bos).
package kd.bos.entity.property;

import java.math.BigDecimal;

import standin.Values;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public DecimalProp() {
        propertyType = BigDecimal.class;
        defValue = BigDecimal.ZERO;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object convert(Object value) {
        return Values.toDecimal(value);
    }
}
