// Stand-in for the host platform's list column group (kd.bos): a group of columns; the stand-in shows the
// columns alone, so the group's caption, visibility and place are not kept.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {
    public void setName(LocaleString name) {
    }

    public void setVisible(int visible) {
    }

    public void setParentViewKey(String parentViewKey) {
    }
}
