// Stand-in for the host platform's field editor (kd.bos).
package kd.bos.form.field;

import kd.bos.form.control.Control;
import standin.Effects;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        Effects.line("mandatory " + key + " = " + mustInput);
    }

    public void setEnable(String groupKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
