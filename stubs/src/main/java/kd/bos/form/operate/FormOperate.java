// Stand-in for the host platform's form operation (kd.bos): the operation a form or list runs, with its
// key, name, options and the list rows it runs on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;

public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final String operateName;
    private final String entityId;
    private final OperateOption option;
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancelRefresh;

    public FormOperate(String operateKey, String operateName, String entityId,
            OperateOption option, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateName);
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    @Override
    public boolean isCancelRefresh() {
        return cancelRefresh;
    }
}
