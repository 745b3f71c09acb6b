/*
 * Edit behaviour for a tax-file sub-information form shown inside a parent tax-file page. Before
 * binding, it links the record to the parent's tax file. It routes cancel and refresh toolbar
 * clicks. Around save and clear operations it keeps the parent's cached "relateFileKeyInfo" JSON
 * and show parameters in step. Clearing takes two steps: beforeDoOperation of "clear_donothing"
 * checks a mutex and opens a confirm box, and confirmCallBack with id "deleteConfirm" does the
 * delete. After a successful operation the matching mutex locks are released, and a blank
 * container page replaces the form when no record remains.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.SitLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class AbstractTaxFileBasePlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers item clicks on the "advtoolbar" toolbar so that itemClick below receives keys
        // such as advbar_delete and advbar_cancel.
        this.addItemClickListeners("advtoolbar");
    }


    /**
     * 已审核或仅查看时隐藏"删除"按钮
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String status = this.getModel().getDataEntity().getString("status");
        Object isOnlyView = this.getView().getFormShowParameter().getCustomParam("isOnlyView");
        // The delete button is hidden for status "B", or when the isOnlyView custom parameter
        // equals the string "true"; a Boolean true value would not match this string comparison.
        if ("B".equals(status) || "true".equals(isOnlyView)) {
            this.getView().setVisible(false, new String[]{"advbar_delete"});
        }


    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Only a form opened from a parent view gets the link. The parent's taxfileboid parameter
        // is converted to Long and written into taxfile, but only when this entity has that
        // property.
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null){
            Long taxFileId = BaseDataConverter.convert(parentView.getFormShowParameter().getCustomParam("taxfileboid"), Long.class);
            if(null != taxFileId){
                MainEntityType dataEntityType = this.getModel().getDataEntityType();
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                if(properties.containsKey("taxfile")){
                    this.getModel().setValue("taxfile", taxFileId);
                }
            }
        }
        // Resetting the changed flag stops the prefilled taxfile value from counting as a user
        // edit, so itemClick ignores cancel on an untouched form.
        this.getModel().setDataChanged(false);
    }

    /**
     * 工具栏点击：数据未修改时，仅处理"删除"按钮
     *
     * @param evt
     *            事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        boolean dataChanged = this.getModel().getDataChanged();
        // Without unsaved changes, every key except advbar_delete returns here; advbar_delete has
        // no case in the switch, so this method takes no action for it.
        if (!dataChanged && !"advbar_delete".equals(itemKey)) {
            return;
        }
        DynamicObject entity = this.getModel().getDataEntity();
        long pkId = entity.getLong("id");
        switch (itemKey) {
            case "advbar_cancel":
                // An id of 0 means the record was never saved. A saved record goes back to view
                // mode and reloads; an unsaved one is replaced by the blank page in the parent
                // container.
                if (pkId != 0L) {
                    getView().setStatus(OperationStatus.VIEW);
                    getView().invokeOperation("refresh");
                } else {
                    this.insertNullPage();
                }
                break;
            case "advbar_cancelafteraudit":
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        // For saves under an itc_taxbase parent, the parent's cached relateFileKeyInfo JSON is
        // wrapped under the parent's taxfileid and passed as an operation variable. For example,
        // taxfileid 42 and a cache of {"a":1} give {"42":{"a":1}}.
        if ("saveafteraudit".equals(opKey) || "save".equals(opKey)) {
            //添加旧数据的key互相（旧--新）的映射
            IFormView parentView = this.getView().getParentView();
            if("itc_taxbase".equals(parentView.getFormShowParameter().getFormId())){
                FormShowParameter showParameter = parentView.getFormShowParameter();
                long taxFileId = showParameter.getCustomParam("taxfileid");
                formOperate.getOption().setVariableValue("relateFileKeyInfo","{\""+taxFileId+"\":"+parentView.getPageCache().get("relateFileKeyInfo")+ "}");
            }
        }

        // The record is re-queried by id with status "E" excluded; if no row comes back, a tip
        // says the file may have been deleted, but the operation is not cancelled.
        if("modifyafteraudit".equals(opKey)){
            IFormView parentView = this.getView().getParentView();
            if("itc_taxbase".equals(parentView.getFormShowParameter().getFormId())) {
                String formId = this.getView().getFormShowParameter().getFormId();
                if (StringUtils.isNotEmpty(formId)){

                    long id = this.getModel().getDataEntity().getLong("id");
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
                    QFilter idFilter = new QFilter("id", "=", id);
                    QFilter statusFilter = new QFilter("status", "!=", "E");
                    DynamicObject[] rows = helper.query("id,status,taxfile.pernontsprop.nationality", new QFilter[]{idFilter, statusFilter});
                    if(null == rows || 0 ==rows.length ){
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "当前档案信息可能被删除，请检查。",
                                "AbstractTaxFileBasePlugin_3",
                                "sit-itc-formplugin", new Object[0]));
                    }
                }
            }
        }
        // Clear runs only if no earlier handler cancelled it. When muTextLock reports success, its
        // lock info is shown and the operation is cancelled; otherwise the confirm box opens, and
        // the delete waits for confirmCallBack.
        if("clear_donothing".equals(opKey) && !args.isCancel()){
            IFormView parentView = this.getView().getParentView();
            FormShowParameter showParameter = parentView.getFormShowParameter();
            long taxFileId = showParameter.getCustomParam("taxfileid");
            if("itc_taxbase".equals(parentView.getFormShowParameter().getFormId())) {
                String formId = this.getView().getFormShowParameter().getFormId();
                if (StringUtils.isNotEmpty(formId)){
                    BaseResult<MutexLockInfo> lockResult = TaxFileServiceHelper.muTextLock(taxFileId, formId);
                    if(lockResult.isSuccess()){
                        MutexLockInfo lockInfo = lockResult.getData();
                        TaxFileServiceHelper.showMutexNotification(getView(), lockInfo);
                        args.setCancel(true);
                    }else{
                        confirmClear();
                    }
                }
            }
        }
    }

    /**
     * 操作监听
     *
     * @param afterDoOperationEventArgs
     *            操作事件参数对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String opKey = formOperate.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A failed operation skips both the parent refresh and the mutex release; a null result
        // counts as success.
        if (null != result && !result.isSuccess()) {
            return;
        }

        if ("saveafteraudit".equals(opKey) || "save".equals(opKey)) {
            //根据返回数据，刷新父页面（档案主页面）
            IFormView parentView = this.getView().getParentView();
            if("itc_taxbase".equals(parentView.getFormShowParameter().getFormId())) {
                //刷新数据
                FormShowParameter showParameter = parentView.getFormShowParameter();
                long taxFileId = showParameter.getCustomParam("taxfileid");
                // The tax file is reloaded from the entity named by the appId parameter plus
                // "_taxfile". Its key info for this sub-entity is then fetched through the service
                // chosen by this form's entity name.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(showParameter.getCustomParam("appId") + "_taxfile");
                DynamicObject taxFile = serviceHelper.loadSingle(taxFileId);
                TaxFileInfoService taxFileInfoService = TaxFileInfoServiceFactory.byEntityNumber(getModel().getDataEntityType().getName());
                Map<String, Object> map = taxFileInfoService.findKeyInfoByFileBoId(taxFile);
                //刷新界面参数
                Map<String, Object> relateFileKeyInfo = SerializationUtils.fromJsonString(parentView.getPageCache().get("relateFileKeyInfo"), Map.class);
                for(Map.Entry<String, Object> item: map.entrySet()){
                    // Each returned key is stored under its fullPropKey name and overwrites any
                    // older value in the parent's cached map.
                    relateFileKeyInfo.put(taxFileInfoService.fullPropKey(item.getKey()), item.getValue());
                }

                Map<String, Object> relateIds = (Map) relateFileKeyInfo.get("relateIds");
                // The entity's relateIds entry is replaced with the new id only when it already
                // holds a non-null id and the key info is not empty. Entities without a prior
                // entry are not added.
                if(!CollectionUtils.isEmpty(relateIds) && null!= relateIds.get(formOperate.getEntityId()) && !CollectionUtils.isEmpty(map)){
                    relateIds.put(formOperate.getEntityId(), map.get("id"));
                }

                //刷新新档model
                TaxFileInfoServiceFactory.decorateFormShowParameter(showParameter, taxFile, relateFileKeyInfo);
                parentView.cacheFormShowParameter();
                //刷新缓存参数
                parentView.getPageCache().put("relateFileKeyInfo", SerializationUtils.toJsonString(relateFileKeyInfo));

                BaseShowParameter baseShowParameter = new BaseShowParameter();
                Object id = map.get("id");
                // A non-null, non-zero id reopens this form in the parent, in view mode for that
                // record, with the same form id, open style and custom params. The Long.valueOf(0)
                // check matches only a Long zero. Otherwise the blank page takes the container.
                if(id != null && !Long.valueOf(0).equals(id)){
                    baseShowParameter.setPkId(id);
                    baseShowParameter.setStatus(OperationStatus.VIEW);
                    BaseShowParameter parameter = (BaseShowParameter)this.getView().getFormShowParameter();
                    baseShowParameter.setFormId(parameter.getFormId());
                    baseShowParameter.setOpenStyle(parameter.getOpenStyle());
                    baseShowParameter.setCustomParams(parameter.getCustomParams());
                    parentView.showForm(baseShowParameter);
                    getView().sendFormAction(parentView);
                }else{
                    this.insertNullPage();
                }
            }
        }
        // Reached after every successful operation, not just saves; releaseMutex decides which
        // locks apply.
        releaseMutex(opKey);
    }


    /**
     * 确认回调
     *
     * @param evt
     *            事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes result on the "deleteConfirm" box leads to deletion. The permission check is
        // repeated here, and an error naming the entity is shown when it fails.
        if (callBackId.equals("deleteConfirm") && evt.getResult() == MessageBoxResult.Yes) {
            String entityId = this.getView().getEntityId();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
            String displayName = mainEntityType.getDisplayName().getLocaleValue();
            if (kd.bos.util.StringUtils.isEmpty(entityId)) {
                return;
            }
            boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                    "17/+CT1QBPNP", mainEntityType.getName(), "4715a0df000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有”{0}“的”修改“操作的功能权限。",
                                "TaxFileSubInfoList_4", "sit-itc-formplugin", new Object[]{displayName}));
                return;
            }

            deleteTaxFileSubInfo();
        }
    }


    /**
     * Maps the operation key to the mutex locks released on this record. saveafteraudit frees
     * modifyafteraudit, save frees edit, refresh frees both, and any other key releases nothing.
     */
    private void releaseMutex(String opKey){
        String name = this.getModel().getDataEntity().getDataEntityType().getName();
        String pkId = this.getModel().getDataEntity().getString("id");
        if("saveafteraudit".equals(opKey)){
            MutexServiceHelper.release(name, pkId, "modifyafteraudit");
        }else if("save".equals(opKey)){
            MutexServiceHelper.release(name, pkId, "edit");
        }else if("refresh".equals(opKey)){
            MutexServiceHelper.release(name, pkId, "modifyafteraudit");
            MutexServiceHelper.release(name, pkId, "edit");
        }
    }



    /**
     * 从父页面缓存的关联档案关键信息中取值
     * @param pageNum 分组名称
     * @param key 由id/name等组成的key，为避免各属性重名，增加分组名称作前缀
     */
    protected <T> T getKeyInfo(String pageNum, String key, Class<T> clazz){
        if(key.equals(".id")){
            key=key.substring(0, key.length()-3);
        }
        String fullKey=null;
        // The lookup key is group + "." + key, or the bare key when the group is empty, and is
        // read from the parent's relateFileKeyInfo JSON. For example, group "bank" and key "id"
        // read "bank.id", which is then converted to clazz.
        if(StringUtils.isEmpty(pageNum)){
            fullKey=key;
        }else{
            fullKey=pageNum+"."+key;
        }
        Map<String, Object> keyInfo = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        return BaseDataConverter.convert(keyInfo.get(fullKey), clazz);
    }

    /**
     * Shows sitbp_nullpage in the parent container named by the pageKey custom parameter. It
     * passes on this form's custom params plus pageNumber, so the blank page knows which slot it
     * fills, and marks that container collapsible.
     */
    private void insertNullPage() {
        FormShowParameter showParameter = new FormShowParameter();
        String pageKey = this.getView().getFormShowParameter().getCustomParam("pageKey");
        String pageNumber = this.getView().getFormShowParameter().getCustomParam("pageNumber");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(pageKey);
        showParameter.setFormId("sitbp_nullpage");
        //空白页传入参数：pageNumber，用来区分具体是哪个空白页
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("pageNumber", pageNumber);
        showParameter.setCustomParams(customParams);
        IFormView parentView = this.getView().getParentView();
        parentView.showForm(showParameter);
        Map<String, Object> map = new HashMap(1);
        map.put("collapsible", Boolean.TRUE);
        parentView.updateControlMetadata(pageKey, map);
        getView().sendFormAction(parentView);
    }

    /**
     * Opens the clear confirmation only when there is an entity id and the user passes the
     * permission check; otherwise it returns silently. The callback id deleteConfirm routes the
     * answer to confirmCallBack.
     */
    private void confirmClear() {
        String entityId = this.getView().getEntityId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        String displayName = mainEntityType.getDisplayName().getLocaleValue();
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return;
        }
        boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                "17/+CT1QBPNP", mainEntityType.getName(), "4715a0df000000ac");
        if (!hasPerm) {
            return;
        }
        String msg = ResManager.loadKDString("将清空“{0}”的数据，确认继续？", "TaxFileSubInfoList_2", "sit-itc-formplugin", new Object[]{displayName});
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("deleteConfirm", this));
    }



    /**
     * Deletes the sub-info of the tax file this record points to and clears the hasdata page-cache
     * entry. It then logs failure or success with the file number and entity name. On success it
     * shows a message and swaps in the blank page; on failure it shows the service's message and
     * the form stays.
     */
    private void deleteTaxFileSubInfo() {
        String entityId = this.getView().getEntityId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        String displayName = mainEntityType.getDisplayName().getLocaleValue();
        long taxFileId = this.getModel().getDataEntity().getLong("taxfile.id");

        BaseResult<?> baseResult = TaxFileServiceHelper.deleteTaxFileSubInfo(taxFileId, entityId, displayName);
        getView().getPageCache().put("hasdata", null);
        String number = getModel().getDataEntity().getDynamicObject("taxfile").getString("number");
        if(!baseResult.isSuccess()){
            //清空失败后记录日志
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("清空", "AbstractTaxFileBasePlugin_4", "sit-itc-formplugin", new Object[0]),
                    ResManager.loadKDString("{0}，{1}清空失败。", "AbstractTaxFileBasePlugin_5", "sit-itc-formplugin", new Object[]{number, displayName}));
            this.getView().showErrorNotification(baseResult.getMessage());
        }else {
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("清空", "AbstractTaxFileBasePlugin_4", "sit-itc-formplugin", new Object[0]),
                    ResManager.loadKDString("{0}，{1}清空成功。", "AbstractTaxFileBasePlugin_6", "sit-itc-formplugin", new Object[]{number, displayName}));
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaxFileSubInfoList_1", "sit-itc-formplugin", new Object[0]));
            this.insertNullPage();
        }
    }

}
