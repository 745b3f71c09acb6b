/*
 * Drives a confirmation dialog for stopping tax calculation. Before binding, it fills a message
 * area and a tip from optional custom show parameters. When a button is clicked, it packs a click
 * status and the chosen stop date into the view's return data. beforeClick validates and stores
 * that map, beforeClosed forwards it to the parent on every close, and click refreshes the parent
 * list after OK. The return data is the state these handlers share, so it must be stored in
 * beforeClick before the view closes.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * <p>
 *  停止算税 (恢复)算税
 * </p>
 */
public class QuitTaxConfirmPlugin extends AbstractFormPlugin {
    /**
     * Control keys of the two dialog buttons, compared with the clicked control's key in both
     * beforeClick and click.
     */
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Field key of the stop date in the dialog's model, also reused as the map key under which
     * that date is returned.
     */
    private static final String QUIT_TAX_BSED = "bsed";
    /**
     * Map key whose value is "ok" or "cancel" in the returned data, telling the parent which
     * button was used.
     */
    private static final String CLICK_STATUS = "clickStatus";
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void registerListener(EventObject eventObject) {
        addClickListeners(BTN_OK);
        addClickListeners(BTN_CANCEL);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Each custom parameter is optional, and an empty or absent value leaves its control or
        // cache entry untouched.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String content = parameter.getCustomParam("content");
        String tipsContent = parameter.getCustomParam("tipsContent");
        String tipsTitle = parameter.getCustomParam("tipsTitle");
        String taxFileIds=parameter.getCustomParam("taxFileIds");
        if (HRStringUtils.isNotEmpty(content)) {
            Html html = this.getView().getControl("fcontent");
            html.setConent(content);
        }
        if (HRStringUtils.isNotEmpty(tipsContent)) {
            Label label = this.getView().getControl("title");
            // The tip is built only when tipsContent is set, so a tipsTitle without content has no
            // effect.
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipsContent));
            if (HRStringUtils.isNotEmpty(tipsTitle)) {
                tips.setTitle(new LocaleString(tipsTitle));
            }
            label.addTips(tips);
        }
        if (HRStringUtils.isNotEmpty(taxFileIds)){
            // The ids are cached as the raw string received from the show parameter, without
            // parsing.
            getView().getPageCache().put("taxFileIds",taxFileIds);
        }

    }

    public void beforeClick(BeforeClickEvent evt){
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Map<String, Object> returnData = new HashMap<String, Object>();
        // 获取停止算税日期，返回到父页面
        IDataModel dataModel = this.getModel();
        // The date is read before the switch so that both OK and cancel return it. On cancel it
        // may be null; the list stops tax only on OK.
        Date bsed = BaseDataConverter.convert(dataModel.getValue(QUIT_TAX_BSED), Date.class);
        switch (key) {
            case BTN_OK:
                // A missing date blocks OK: the error is shown and the event is cancelled before
                // any return data is stored, so the dialog stays open.
                if (null == bsed) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("请维护停止算税日期。", "QuitTaxConfirmPlugin_5", "sit-itc-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                returnData.put(CLICK_STATUS, "ok");
                setReturnData(returnData, bsed);
                // Closing runs beforeClosed, which hands the map just stored to the parent.
                this.getView().close();
                break;
            case BTN_CANCEL:
                returnData.put(CLICK_STATUS, "cancel");
                // Cancel does not close the dialog here. It only records "cancel" so that a later
                // close passes it back, and the list then stops nothing.
                setReturnData(returnData, bsed);
                break;
            default:
                break;

        }
    }

    private void setReturnData(Map<String, Object> returnData, Date bsed){
        // 页面数据返回到parent
        returnData.put(QUIT_TAX_BSED, bsed);
        // 把点击结果传递给当前页面
        getView().setReturnData(returnData);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // 把点击结果传递给parent页面
        this.getView().returnDataToParent(getView().getReturnData());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        // 确定按钮点击后刷新父列表
        if (BTN_OK.equals(key)) {
            // 页面缓存标记为关闭时直接关闭窗口
            String isClose = getView().getPageCache().get("isClose");
            // The isClose flag is not set in this class; when it holds "1", the view closes here
            // before the parent list is refreshed.
            if ("1".equals(isClose)) {
                view.close();
            }
            // The parent must be a list view, otherwise this cast throws.
            IListView listView = (IListView)view.getParentView();
            listView.refresh();
            // Sends the refresh to the parent's client, because the list lives in a different view
            // from the one handling this event.
            view.sendFormAction(view.getParentView());
        }
    }
}
