/*
 * Opens an import-start dialog when the list's import_data operation runs, and refreshes the list
 * when that dialog closes. The dialog, form itc_file_importstart shown modally, receives custom
 * parameters carrying the current form's service and check-right app ids, the target bill form,
 * the list caption as title, the batch import plugin class name and the permission entity. The
 * current page's service app id is also put into the app cache "appcache_taxfileimport" under
 * "taxfileimport_appnumber". The close callback id CALLBACK_IMPORT links the dialog's closing back
 * to closedCallBack.
 */
package kd.sit.itc.formplugin.web.tax.export;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * <p>
 *  纳税档案任务发起导入
 * </p>
 *
 */
public class TaxFileListExportPlugin extends HRDataBaseList {

    private static final String CALLBACK_IMPORT = "callBack_import";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        // Only import_data is handled; every other operation passes through with just the base
        // handling.
        switch (operateKey) {
            case "import_data":
                // Parameters of the current list form, the source of the app ids handed to the
                // dialog.
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                FormShowParameter showParameter = new FormShowParameter();
                //提供创建任务&上传模板的功能
                showParameter.setFormId("itc_file_importstart");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
                showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
                showParameter.setCustomParam("BillFormId", "itc_taxfilebill");
                //title
                showParameter.setCustomParam("ListName", getView().getFormShowParameter().getCaption());
                //import class
                showParameter.setCustomParam("ImportPlugin", "kd.sit.itc.business.taxfile.imports.TaxFileBatchImportPlugin");
                //check operation
                showParameter.setCustomParam("RealPermissionEntityId", "itc_taxfilebill");
                // Links the dialog's closing to closedCallBack through CALLBACK_IMPORT.
                showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT));
                getView().showForm(showParameter);
                IAppCache appCache = AppCache.get("appcache_taxfileimport");
                // Written after showForm; the value is this page's service app id looked up by its
                // page id.
                appCache.put("taxfileimport_appnumber", this.getView().getServiceAppId(getView().getPageId()));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the import dialog's closing refreshes the list, whatever the dialog returned.
        if (StringUtils.equals(actionId, CALLBACK_IMPORT)) {
            BillList billlist = this.getView().getControl("billlistap");
            billlist.refresh();
        }
    }
}
