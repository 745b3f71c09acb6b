// Stand-in for the host platform's label (kd.bos): the text and tips a user sees on it.
package kd.bos.form.control;

import kd.bos.entity.Tips;
import standin.Effects;

public class Label extends Control {
    public void setText(String text) {
        Effects.line("caption " + key + " = " + text);
    }

    public void addTips(Tips tips) {
        Effects.line("tips " + key + " = " + (tips.getTitle() == null ? "" : tips.getTitle() + ": ") + tips.getContent());
    }
}
