// Stand-in for the host platform's container (kd.bos): a control holding others.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
