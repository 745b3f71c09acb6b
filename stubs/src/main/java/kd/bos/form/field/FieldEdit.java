// Stand-in for the host platform's field editor (kd.bos); a field made mandatory here is checked by the form's save.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import standin.Effects;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        Effects.line("mandatory " + key + " = " + mustInput);
        if (view instanceof kd.bos.mvc.form.FormView) {
            java.util.Set<String> keys = ((kd.bos.mvc.form.FormView) view).getMustInputKeys();
            if (mustInput) {
                keys.add(key);
            } else {
                keys.remove(key);
            }
        }
    }

    public void setEnable(String groupKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
