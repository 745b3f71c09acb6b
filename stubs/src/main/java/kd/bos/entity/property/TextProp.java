// Stand-in for the host platform's text property (kd.bos).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
