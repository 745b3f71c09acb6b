// Stand-in for the host platform's list column (kd.bos): a field of the list with caption, visibility and lock.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private boolean fixed;
    private int visible = 11;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption == null ? new LocaleString(listFieldKey) : caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    // layout the stand-in does not show: field name, column filter and order, parent group
    public void setFieldName(String fieldName) {
    }

    public void setColumnFilter(boolean columnFilter) {
    }

    public void setColumnOrder(boolean columnOrder) {
    }

    public void setParent(Container parent) {
    }

    public void setParentViewKey(String parentViewKey) {
    }
}
