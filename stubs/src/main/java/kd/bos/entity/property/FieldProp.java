// Stand-in for the host platform's field property (kd.bos): a form field with input rules.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    protected boolean mustInput;

    public FieldProp() {
    }

    public void setAlias(String alias) {
        // the stand-in names columns by key or caption, never by alias
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
