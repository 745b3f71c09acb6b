// Stand-in for the host platform's form operation (kd.bos): the operation a form or list runs, with its
// key, name, options and the list rows it runs on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.IFormView;

public class FormOperate implements IEntityOperate {
    private final IFormView view;
    private final String operateKey;
    private final String operateName;
    private final String operateType;
    private final String entityId;
    private final OperateOption option;
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancelRefresh;

    public FormOperate(IFormView view, String operateKey, String operateName, String operateType, String entityId,
            OperateOption option, ListSelectedRowCollection listSelectedData) {
        this.view = view;
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.operateType = operateType;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
        this.listSelectedData = listSelectedData;
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateName);
    }

    public String getType() {
        return operateType;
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
