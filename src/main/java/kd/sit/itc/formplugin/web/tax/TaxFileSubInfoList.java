/*
 * Adds a clear action to a tax file's sub-information list. A click on the clear toolbar item
 * checks, in order, the current user's permission on the listed entity, that the page cache says
 * there is data, and the mutex lock lookup, and only then asks for confirmation. The confirmation
 * callback with id "deleteConfirm" deletes for the tax file id taken from the form's custom
 * parameters, resets the "hasdata" cache entry and refreshes the list. Both steps reread the
 * entity name and alias from the list control, and each stops without a message when the alias is
 * empty.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Strings;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public class TaxFileSubInfoList extends HRDataBaseList {
    private static final String TOOLBARAP1 = "toolbarap1";
    private static final String TBL_CLEAR = "tblclear";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration, clicks on items of toolbarap1 would not reach itemClick,
        // which only acts on tblclear.
        this.addItemClickListeners(TOOLBARAP1);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Makes the clear button visible each time the list columns are built, so it shows from
        // the list's first display.
        this.getView().setVisible(Boolean.TRUE,TBL_CLEAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        if(TBL_CLEAR.equals(itemKey)){
//          校验权限
            BillList list = this.getControl(BILLLISTAP);
            String entityName = list.getEntityType().getName();
            // An entity without a name can be neither permission-checked nor cleared, so the click
            // is ignored.
            if (StringUtils.isEmpty(entityName)) {
                return;
            }
            long userId = RequestContext.get().getCurrUserId();
            // Checks the current user against this entity using two fixed identifiers; on failure
            // an error naming the entity's display name is shown and nothing else happens.
            boolean hasPerm = SITPermissionServiceHelper.hasPerm(userId, "17/+CT1QBPNP", entityName, "4715a0df000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("您没有”{0}“的”修改“操作的功能权限。", "TaxFileSubInfoList_4", "sit-itc-formplugin", list.getEntityType().getDisplayName().getLocaleValue()));
                return;
            }
            // A missing "hasdata" entry, or any value that does not parse to true, counts as no
            // data: a tip is shown and nothing is cleared.
            if(null == getView().getPageCache().get("hasdata") || !Boolean.parseBoolean(getView().getPageCache().get("hasdata"))){
                this.getView().showTipNotification(ResManager.loadKDString("没有需要清空的数据。", "TaxFileSubInfoList_3", "sit-itc-formplugin"));
                return;
            }

            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long taxFileId = (Long) customParams.get("taxfileid");
            String tableName = list.getEntityType().getAlias();
            boolean hasTable = !Strings.isNullOrEmpty(tableName);
            // An entity without a table alias is skipped silently, here and again in
            // deleteTaxFileSubInfo.
            if (!hasTable) {
                return;
            }

            // 展示互斥提示
            BaseResult<MutexLockInfo> lockInfo = TaxFileServiceHelper.muTextLock(taxFileId, entityName);
            // When the lock lookup reports success, the notification for its lock data is shown
            // instead of the confirmation, so clearing cannot start from this click.
            if (lockInfo.isSuccess()) {
                TaxFileServiceHelper.showMutexNotification(getView(), lockInfo.getData());
                return;
            }

            String msg = ResManager.loadKDString("将清空“{0}”的数据，确认继续？","TaxFileSubInfoList_2", "sit-itc-formplugin",list.getEntityType().getDisplayName());
            // No data is deleted here; deletion waits for confirmCallBack, matched by the callback
            // id "deleteConfirm".
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("deleteConfirm",this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only the "deleteConfirm" callback with a Yes result deletes; every other callback gets
        // only the base handling above.
        if (callBackId.equals("deleteConfirm") && evt.getResult() == MessageBoxResult.Yes) {
            deleteTaxFileSubInfo();
        }
    }

    private void deleteTaxFileSubInfo(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long taxFileId = (Long) customParams.get("taxfileid");
        //先获取所属业务定义的子信息集
        BillList list = this.getControl(BILLLISTAP);
        String entityName = list.getEntityType().getName();
        String tableName = list.getEntityType().getAlias();
        boolean hasTable = !Strings.isNullOrEmpty(tableName);
        if (!hasTable) {
            return;
        }
        String displayName = list.getEntityType().getDisplayName().getLocaleValue();

        // Deletion is delegated with the tax file id, entity name and localized display name; the
        // result carries a success flag and a message.
        BaseResult<?> baseResult = TaxFileServiceHelper.deleteTaxFileSubInfo(taxFileId, entityName, displayName);
        // The flag is cleared whatever the outcome, so a repeated click reports no data until the
        // flag is set to true again.
        getView().getPageCache().put("hasdata",null);

        if(!baseResult.isSuccess()){
            this.getView().showErrorNotification(baseResult.getMessage());
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaxFileSubInfoList_1", "sit-itc-formplugin"));
        }

        // Refreshes after success and failure alike so the list shows what remains.
        list.refreshData();
    }
}
