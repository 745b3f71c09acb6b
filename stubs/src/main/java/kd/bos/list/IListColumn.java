// Stand-in for the host platform's list column (kd.bos).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn extends IListColumnConfig {
    LocaleString getCaption();

    void setCaption(LocaleString caption);

    void setFixed(boolean fixed);

    boolean isFixed();

    void setVisible(int visible);

    int getVisible();
}
