// Stand-in for the host platform's field editor (kd.bos); a field made mandatory here is checked by the form's save.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import standin.Effects;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        Effects.line("mandatory " + key + " = " + mustInput);
        if (view instanceof kd.bos.mvc.form.FormView) {
            kd.bos.mvc.form.FormView.mark(((kd.bos.mvc.form.FormView) view).getMustInputKeys(), key, mustInput);
        }
    }

    public void setEnable(String groupKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
