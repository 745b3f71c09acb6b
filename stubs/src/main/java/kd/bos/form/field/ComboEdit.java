// Stand-in for the host platform's combo field editor (kd.bos): the items and caption a user sees.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import standin.Effects;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem i : items) {
            shown.add(i.getValue() + ":" + i.getCaption());
        }
        Effects.line("items " + key + " = " + shown);
    }

    public void setCaption(LocaleString caption) {
        Effects.line("caption " + key + " = " + caption);
    }
}
