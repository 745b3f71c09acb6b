// Stand-in for the host platform's basedata field editor (kd.bos): its picker and binding listeners, and
// the text it shows and searches by for each bound value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import standin.Effects;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<BasedataEditListener> basedataEditListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private boolean f7Click;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        basedataEditListeners.add(listener);
    }

    /** Filters every picker of this field applies. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    /** Whether the picker opens from the user's click on the F7 button (the host sets it while it does). */
    public boolean isF7Click() {
        return f7Click;
    }

    public void setF7Click(boolean f7Click) {
        this.f7Click = f7Click;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    /** Binds the field's value(s): the listeners may change the text shown for each, which is printed. */
    public void bindData() {
        if (basedataEditListeners.isEmpty() || getProperty() == null) {
            return;
        }
        Object value = view.getModel().getValue(key);
        List<DynamicObject> rows = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) value) {
                if (r.getDynamicObject("fbasedataid") != null) {
                    rows.add(r.getDynamicObject("fbasedataid"));
                }
            }
        } else if (value instanceof DynamicObject) {
            rows.add((DynamicObject) value);
        }
        for (DynamicObject row : rows) {
            AfterBindingDataEvent evt = new AfterBindingDataEvent(this, row);
            for (BasedataEditListener l : new ArrayList<>(basedataEditListeners)) {
                l.afterBindingData(evt);
            }
            if (evt.getDisplayProp() != null) {
                Effects.line("display " + key + "[" + row.getPkValue() + "] = " + evt.getDisplayProp());
            }
            if (evt.getEditSearchProp() != null) {
                Effects.line("search " + key + "[" + row.getPkValue() + "] = " + evt.getEditSearchProp());
            }
        }
    }
}
