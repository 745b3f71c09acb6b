/*
 * Drives a personal tax-file detail form. Before binding, it loads the tax file from the
 * "<appId>_taxfile" entity using the taxfileid custom parameter, sets toolbar buttons and the
 * right panel from the file's status, and warns when the person has no primary position. Toolbar
 * clicks on submit, unsubmit and validate are permission-checked first. beforeDoOperation blocks
 * operations while a child tab is unsaved; a confirm answer stored in the page cache lets a
 * re-invoked operation pass once. afterDoOperation turns the three do-nothing operations into real
 * audit, submit and unsubmit operations on the file, and rebuilds form parameters on refresh.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 个人税务档案详情页标签插件
 */
public class TaxFilePlugin extends HRDynamicFormBasePlugin {
	
	private static final Log LOGGER = LogFactory.getLog(TaxFilePlugin.class);
	/**
	 * Keys of the do-nothing toolbar operations; afterDoOperation forwards the first three to real
	 * operations and handles refresh and close itself.
	 */
	private static final String OP_SUBMIT = "donothing_submit";
	private static final String OP_UN_SUBMIT = "donothing_unsubmit";
    private static final String OP_VALIDATE = "donothing_validate";
    private static final String OP_REFRESH = "donothing_refresh";
    private static final String OP_CLOSE = "donothing_close";
    /**
     * Keys of the three controls whose visibility setBtnVisibleOnFileStatus switches together.
     */
    private static final String BTN_VALIDATE = "validatemap";
    private static final String BAR_SUBMIT = "bar_submit";
    private static final String BAR_UNSUBMIT = "bar_unsubmit";
    private static final String TOOL_BAR_AP = "toolbarap";

    /**
     * Permission item id for each permission-checked operation key; checkPerm is only reached for
     * these three keys, so its lookup never misses.
     */
    private static final Map<String,String> BTN_TO_FID_MAP = Maps.newHashMapWithExpectedSize(3);
    static {
        BTN_TO_FID_MAP.put(OP_SUBMIT,"804f6478000000ac");
        BTN_TO_FID_MAP.put(OP_UN_SUBMIT,"80513207000000ac");
        BTN_TO_FID_MAP.put(OP_VALIDATE,"47162f66000000ac");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeItemClick would not fire for items on this toolbar.
        this.addItemClickListeners(new String[]{TOOL_BAR_AP});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 加载个人税务档案
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The parameter is cast to Long and unboxed, so a form opened without taxfileid fails here
        // with a NullPointerException.
        long taxFileId = (Long)showParameter.getCustomParam("taxfileid");
        // The entity name is the appId parameter plus "_taxfile"; for example, appId "itc" loads
        // from "itc_taxfile".
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(showParameter.getCustomParam("appId") + "_taxfile");
        DynamicObject taxFile = serviceHelper.loadSingle(taxFileId);
        // When no record exists, button and panel visibility stay at the form's defaults.
        if (null != taxFile) {
            // 状态按钮显示
            this.setBtnVisibleOnFileStatus(taxFile);

            // 隐藏右侧快照面板
            this.hideSider(taxFile);
        }
        //校验人员是否存在主任职
        this.checkEmpposorgrel(showParameter, taxFile);
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        // 操作权限检查
        switch(opKey) {
            case OP_SUBMIT:
                String msg = ResManager.loadKDString("无“人员个税档案”的“提交”权限,请联系管理员。", "TaxFilePlugin_21", "sit-itc-formplugin");
                this.checkPerm(evt, opKey, msg);
                break;
            case OP_UN_SUBMIT:
                msg = ResManager.loadKDString("无“人员个税档案”的“撤销”权限,请联系管理员。", "TaxFilePlugin_22", "sit-itc-formplugin");
                this.checkPerm(evt, opKey, msg);
                break;
            case OP_VALIDATE:
                msg = ResManager.loadKDString("无“人员个税档案”的“审核”权限,请联系管理员。", "TaxFilePlugin_23", "sit-itc-formplugin");
                this.checkPerm(evt, opKey, msg);
                break;
            default:
        }
    }

    /**
     * Looks up the permission item for the operation and checks it for the current user. Without
     * the permission it shows the given message and cancels the click, so the operation never
     * reaches beforeDoOperation.
     */
    private void checkPerm(BeforeItemClickEvent evt, String opKey, String msg) {
        String permItemId = BTN_TO_FID_MAP.get(opKey);
        long userId = RequestContext.get().getCurrUserId();
        // Always checks against entity itc_taxfile, whatever appId the form was opened with.
        boolean hasPerm = SITPermissionServiceHelper.hasPerm(userId, "17/+CT1QBPNP", "itc_taxfile", permItemId);
        if (!hasPerm) {
            this.getView().showErrorNotification(msg);
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Child tab views keyed by page id; the same keys are returned by unSavedPage.
        Map<String, IFormView> childFormView = TaxFileServiceHelper.getChildFormView(this.getView());
        // 页面保存状态检查
        List<String> unSavedPage = this.unSavedPage(childFormView);
        if (!CollectionUtils.isEmpty(unSavedPage)) {
            // Set to "1" by confirmCallBack when the user chose to continue without saving. It is
            // removed on first use, so the next operation with unsaved tabs asks again.
            Object confirmContinueResult = this.getView().getPageCache().get("confirm_continue_result");
            if ("1".equals(confirmContinueResult)) {
                this.getView().getPageCache().remove("confirm_continue_result");
            } else {
                // The current run is always cancelled; when the user confirms, confirmCallBack
                // invokes the operation anew.
                args.setCancel(true);

                // 提示窗
                StringBuilder pageNames = new StringBuilder();
                String split = ResManager.loadKDString("、", "TaxFilePlugin_17", "sit-itc-formplugin");
                for (String page : unSavedPage) {
                    pageNames.append(LocaleString.fromMap(childFormView.get(page).getFormShowParameter().getCustomParam("pageName"))).append(split);
                }

                // Strips the trailing separator. For example, "Basic、Contact、" becomes
                // "Basic、Contact". The list is non-empty here, so at least one separator was
                // appended.
                pageNames.delete(pageNames.length() - split.length(), pageNames.length());
                // Other operations may go ahead after confirmation. Validate, submit and unsubmit
                // with unsaved tabs are refused with a tip only.
                if (!"donothing_validate".equals(operateKey) && !"donothing_submit".equals(operateKey) && !"donothing_unsubmit".equals(operateKey)) {
                    // The operation's display name is read from the metadata of entity
                    // itc_taxbase, whose JSON holds a localized "name" map.
                    String operateStr = ((MetadataService)ServiceFactory.getService(MetadataService.class)).loadEntityOperationMeta("itc_taxbase", operateKey);
                    Map<String, Object> operateStrMap = SerializationUtils.fromJsonString(operateStr, Map.class);
                    Map<String, String> operateNameMap = (Map)operateStrMap.get("name");
                    String opName = LocaleString.fromMap(operateNameMap).toString();
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "TaxFilePlugin_13", "sit-itc-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接{0}", "TaxFilePlugin_14", "sit-itc-formplugin", new Object[]{opName}));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager.loadKDString("检测到以下页面您有更改内容，是否不保存直接{0}？\r\n若不保存，将丢失这些更改。", "TaxFilePlugin_15", "sit-itc-formplugin", new Object[]{opName});
                    // The callback id carries the operation key after the "confirm_continue:"
                    // prefix, so confirmCallBack can re-invoke the same operation.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm_continue:" + operateKey, this);
                    // Turns literal backslash-r-backslash-n text in the loaded resource into a
                    // real line break.
                    msg = msg.replace("\\r\\n", "\r\n");
                    this.getView().showConfirm(msg, pageNames.toString(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                } else {
                    this.getView().showTipNotification(this.getTipNotification(operateKey, pageNames));
                }

            }
        } else {
            // The certificate check runs only once every child tab is in view status.
            if ("donothing_validate".equals(operateKey)) {
                // 点击审核的时候 校验提交人是否具有电子税务局实名信息。
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                long taxFileId = (Long)showParameter.getCustomParam("taxfileid");
                List<Long> taxFileIds = new ArrayList<>();
                taxFileIds.add(taxFileId);
                //电子税务局实名制比对
                validateTaxFileApplyCert(taxFileIds, args);
            }
        }
    }

    /**
     * 电子税务局实名制比对校验
     *
     * @param taxFileIds
     * @param args
     */
    public void validateTaxFileApplyCert(List<Long> taxFileIds, BeforeDoOperationEventArgs args) {
        // Fixed country id, used for both the person lookup and the app lookup.
        Long conytryId = 1000001L;
        List<Long> pids = TaxFileServiceHelper.getApplyOrReleasePids(taxFileIds, conytryId);
        // A null or empty list skips the certificate check, and the operation proceeds.
        if (pids != null && pids.size() > 0) {
            DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(conytryId);
            Map<String, Object> verfyMap = SITCertCommonHelper.verifyCertForApply(appInfo.getString("app.id"), "itc_taxfile", pids);
            Boolean result = (Boolean) verfyMap.get("result");
            // The "msg" map supplies the prompt text, the show flag, detail text and info type.
            // Only the detail text is logged, not shown.
            HashMap<String, String> resultMap = (HashMap<String, String>) verfyMap.get("msg");
            String certHintMsg = resultMap.get("message");
            String showMessage = resultMap.get("showMessage");
            String certDetailMessage = resultMap.get("certDetailMessage");
            String infoType = resultMap.get("infoType");
            LOGGER.info("SITCertCommonHelper.verifyCertForApply result: {} - {}", certHintMsg, certDetailMessage);
            // 通过自定义比对接口判断是否通过校验
            if (result) {
                // On success, a tip appears only for EXCEED or WARNING info types and only when
                // showMessage is "true"; every other success is silent.
                if (HRCertPromptInfoTypeEnum.EXCEED.getName().equals(infoType) || HRCertPromptInfoTypeEnum.WARNING.getName().equals(infoType)) {
                    // 超量或预警时，按showMessage决定是否提示
                    if (showMessage.equals("true")) {
                        this.getView().showTipNotification(certHintMsg);
                    }
                }
            } else {
                this.getView().showErrorNotification(certHintMsg);
                // Cancelling here stops the validate operation, so afterDoOperation never proxies
                // the audit.
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作后事件处理, 包括：刷新按钮事件等
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
    	FormShowParameter showParameter = this.getView().getFormShowParameter();
        long taxFileId = (Long) showParameter.getCustomParam("taxfileid");
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(showParameter.getCustomParam("appId") + "_taxfile");
        // Reloaded after the operation, so status checks below see the state the proxied operation
        // left.
        DynamicObject taxFile = serviceHelper.loadSingle(taxFileId);
    	// 刷新事件
    	if (OP_REFRESH.equals(operateKey)) {
    		// 刷新事件重新缓存页签参数
    		int editStatus = (int) showParameter.getCustomParam("editStatus");
            // Holds the edit status that was in force before the file was forced read-only.
            // Example: status B with editStatus 1 and no old value stores 1 and uses 0. A later
            // refresh at status A restores 1.
            Object editStatusOld = showParameter.getCustomParam("editStatusOld");
            if ("B".equals(taxFile.getString("status"))) {
                // 申报中
                showParameter.setCustomParam("editStatusOld", editStatusOld == null ? editStatus : editStatusOld);
                editStatus = 0;
            } else if (editStatusOld != null) {
            	editStatus = BaseDataConverter.convert(editStatusOld, Integer.class);
            }
            
            //编辑状态2按1处理
            if (editStatus == 2) {
            	// Example: an incoming 2, or a restored 2, is treated as 1 from here on.
            	editStatus = 1;
            }
            
            //只读状态全部改为只读
            if(DataEditStatusEnum.READ_ONLY.getCode() == editStatus) {
            	showParameter.setCustomParam("isOnlyView",  "true");
            }else {
            	showParameter.setCustomParam("isOnlyView",  "false");
            }
            
    		showParameter.setCustomParam("editStatus", editStatus);
    		// 基础信息查询并缓存
    		Map<String, Object> relateFileKeyInfo = SerializationUtils
                    .fromJsonString(getPageCache().get("relateFileKeyInfo"), Map.class);
    		Map<String, Object> relateIds = Maps.newHashMapWithExpectedSize(16);
    		// relateIds starts empty for each refresh.
    		Map<String, Object> loadedKeyInfo = TaxFileInfoServiceFactory.loadTaxFileKeyInfo(relateIds, taxFile, editStatus);
    		relateFileKeyInfo.putAll(loadedKeyInfo);
    		TaxFileInfoServiceFactory.decorateFormShowParameter(showParameter, taxFile, relateFileKeyInfo);
    		// Persists the changed custom parameters, such as editStatus and isOnlyView, so later
    		// requests read the updated values.
    		this.getView().cacheFormShowParameter();
            this.getPageCache().put("relateFileKeyInfo", SerializationUtils.toJsonString(relateFileKeyInfo));
            this.getView().updateView();
    	} 
    	// 关闭事件
    	else if (OP_CLOSE.equals(operateKey)) {
    		// Closes this form, then asks the parent to refresh.
    		this.getView().invokeOperation("close");
            try {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
            } catch (Exception e) {
            	LOGGER.error("TaxFilePlugin getParentView occur error ", e);
            }
    	}else if (OP_VALIDATE.equals(operateKey)) {
        	// 代理执行审核操作
            this.proxyDoOperation(args, showParameter, "audit");
        } else if (OP_SUBMIT.equals(operateKey)) {
        	// 代理执行提交操作
            this.proxyDoOperation(args, showParameter, "submit");
        } else if (OP_UN_SUBMIT.equals(operateKey)) {
        	// 代理执行撤销操作
            this.proxyDoOperation(args, showParameter, "unsubmit");
        }
        // Runs after every operation, including refresh and close, and uses the record loaded
        // above.
        String status = taxFile.getString("status");
        if ("C".equals(status)) {
            // 已申报后才显示右侧快照面板
            this.getView().setVisible(Boolean.TRUE, new String[]{"rightpanelap"});
            this.getView().updateView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only Yes continues. Cancel, labelled as returning to edit, leaves the original operation
        // cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (callBackId.startsWith("confirm_continue:")) {
                String operateKey = callBackId.substring("confirm_continue:".length());
                // The flag must be in the cache before invokeOperation, so the re-entered
                // beforeDoOperation skips the unsaved-tab check once.
                this.getView().getPageCache().put("confirm_continue_result", "1");
                this.getView().invokeOperation(operateKey);
            }
        }
    }

    /**
     * Executes the real operation on the single tax file and replaces the do-nothing operation's
     * result with it. The bill count and success ids are reset before merging, and the error and
     * validation info is cleared after merging.
     */
    private void proxyDoOperation(AfterDoOperationEventArgs args, FormShowParameter showParameter, String opKey) {
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate(opKey, showParameter.getCustomParam("appId") + "_taxfile", new Object[]{showParameter.getCustomParam("taxfileid")}, option);
        OperationResult operationResult = args.getOperationResult();
        operationResult.setBillCount(0);
        operationResult.getSuccessPkIds().clear();
        operationResult.mergeOperateResult(result);
        operationResult.getAllErrorOrValidateInfo().clear();
        if (result.isSuccess()) {
            // This re-enters afterDoOperation through the refresh branch, recomputing edit status
            // and button state from the new file status.
            this.getView().invokeOperation("donothing_refresh");
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            // The parent is refreshed only when its page id starts with "itc_"; otherwise the
            // method ends after the local refresh.
            if (!parentPageId.startsWith("itc_")) {
                return;
            }

            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }

    }

    /**
     * 获取未保存页面
     * @param childViewMap 页签视图map
     * @return 未保存页面
     */
    private List<String> unSavedPage(Map<String, IFormView> childViewMap) {
        List<String> unsavedPages = new ArrayList<>(10);
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            // Any status other than VIEW, such as EDIT or ADDNEW, counts as unsaved.
            if (viewStatus != OperationStatus.VIEW) {
                unsavedPages.add(pageNumber);
            }

        });
        return unsavedPages;
    }

    /**
     * 设置相关操作按钮可见性
     */
    private void setBtnVisibleOnFileStatus(DynamicObject taxFileObj) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 只读查看且编辑状态未变化时隐藏全部操作按钮
        if ("true".equals(parameter.getCustomParam("isOnlyView")) && ObjectUtils.nullSafeEquals(parameter.getCustomParam("editStatusOld"),
                parameter.getCustomParam("editStatus"))) {
        	this.getView().setVisible(Boolean.FALSE, new String[] {
                    BAR_SUBMIT, BAR_UNSUBMIT,  BTN_VALIDATE
                });
        } else {
            // Status A shows only submit, B shows unsubmit and validate, C and E show none. Any
            // other status leaves visibility as it was.
            switch(taxFileObj.getString("status")) {
                case "A":
                    this.getView().setVisible(Boolean.TRUE, new String[]{BAR_SUBMIT});
                    this.getView().setVisible(Boolean.FALSE, new String[]{BAR_UNSUBMIT, BTN_VALIDATE});
                    break;
                case "B":
                    this.getView().setVisible(Boolean.TRUE, new String[]{BAR_UNSUBMIT, BTN_VALIDATE});
                    this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT});
                    break;
                case "C":
                case "E":
                    this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT, BAR_UNSUBMIT,  BTN_VALIDATE});
                    break;
                default:
            }
        }

    }

    /**
     * Hides the right panel when the file status is A or B, or when taxfileboid differs from
     * taxfileid; either condition alone is enough.
     */
    private void hideSider(DynamicObject taxFile) {
        String status = taxFile.getString("status");
        if ("A".equals(status) || "B".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rightpanelap"});
        }

        Long boid = this.getView().getFormShowParameter().getCustomParam("taxfileboid");
        Long taxfileid = this.getView().getFormShowParameter().getCustomParam("taxfileid");
        if (!ObjectUtils.nullSafeEquals(boid, taxfileid)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rightpanelap"});
        }

    }

    private String getTipNotification(String operateKey, StringBuilder pageNames) {
        // Stays null for keys other than the three cases; beforeDoOperation calls this only for
        // those three.
        String msg = null;
        switch(operateKey) {
            case "donothing_validate":
                msg = ResManager.loadKDString("页面{0}没有保存，不能进行审核操作。", "TaxFilePlugin_3", "sit-itc-formplugin", new Object[]{pageNames});
                break;
            case "donothing_submit":
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行提交操作。", "TaxFilePlugin_18", "sit-itc-formplugin", new Object[]{pageNames});
                break;
            case "donothing_unsubmit":
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行撤销操作。", "TaxFilePlugin_19", "sit-itc-formplugin", new Object[]{pageNames});
                break;
            default:
        }

        return msg;
    }

    /**
     * Checks only when a file was loaded, no taxDataBasicId parameter was passed, and taxstatus is
     * YES. Finding no primary position only shows an error; binding still continues.
     */
    private void checkEmpposorgrel(FormShowParameter showParameter, DynamicObject taxFile) {
        // 档案不为空,未传入taxDataBasicId参数,且taxstatus为是
        if(null != taxFile && null == showParameter.getCustomParams().get("taxDataBasicId") &&
                YesOrNoEnum.YES.getCode().equals(taxFile.getString("taxstatus"))) {
            // 判断员工是否有主任职
            DynamicObject[] experiencesByPersonId = TaxFileServiceHelper.getExperiencesByPersonId(taxFile.getLong("person.id"));
            if(ArrayUtils.isEmpty(experiencesByPersonId)) {
                String msg = ResManager.loadKDString("人员无主任职，请检查人员信息。",
                        "TaxFilePlugin_24", "sit-itc-formplugin");
                this.getView().showErrorNotification(msg);
            }
        }
    }
}
