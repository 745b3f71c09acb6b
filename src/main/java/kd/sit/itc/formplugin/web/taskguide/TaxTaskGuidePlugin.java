/*
 * Hosts the tax task guide's step tabs. Before binding, it loads the task and tries to take the
 * "calculateguide" mutex lock on the itc_taxtask record. It then stores whether it got the lock in
 * the page cache and opens a starting tab. Each tab selection derives a step code from the tab key
 * and hands the view, task and lock flag to the matching StepSwitcher. On page release the lock is
 * returned only when this page held it, and closing refreshes the parent list.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.EventObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.GlobalParam;

public class TaxTaskGuidePlugin extends AbstractFormPlugin implements TabSelectListener {

    public static final String MUTEX_LOCK_OP_KEY = "calculateguide";

    public static final String CLOSE_CURRENT_MAIN_TAB = "closeCurrentMainTab";

    public static final String TAX_FILE_FLEX_AP = "taxfileflexap";

    @Override
    public void registerListener(EventObject eventObject) {
        // Tab selection events on "stepstabap" are routed to tabSelected on this plugin.
        Tab tabSteps = getControl("stepstabap");
        tabSteps.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 初始化互斥锁
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        if (!taxTaskRes.isSuccess()) {
            getView().showErrorNotification(taxTaskRes.getMessage());
            return;
        }
        TaxTaskEntity taxTask = taxTaskRes.getData();
        BaseResult<MutexLockInfo> lockRes = MutexServiceHelper
                .require("itc_taxtask", String.valueOf(taxTask.getId()), MUTEX_LOCK_OP_KEY);
        if (!lockRes.isSuccess()) {
            // If the lock is busy under the same op key, only a tip is shown and the page stays
            // open; another op key shows a confirm box whose callback closes the page.
            if (MUTEX_LOCK_OP_KEY.equals(lockRes.getData().getOpKey())) {
                getView().showTipNotification(lockRes.getMessage());
            } else {
                getView().showConfirm(lockRes.getMessage(), MessageBoxOptions.OK,
                        new ConfirmCallBackListener(CLOSE_CURRENT_MAIN_TAB, this));
            }
            // Records the task id under "lock_status" only when the lock could not be taken.
            getPageCache().put("lock_status", String.valueOf(taxTask.getId()));
        }
        HRPageCache pageCache = new HRPageCache(this.getView());
        // tabSelected and pageRelease read this flag back; it stays unset when task loading failed
        // earlier.
        pageCache.put("hasLock", lockRes.isSuccess());
        // 激活活跃步骤签
        Tab tabSteps = getControl("stepstabap");
        String tabKey;
        // A task in SAD_PREPARED status opens on the step 40 tab; any other status opens on the
        // first tab.
        if (TaxTaskStatusEnum.SAD_PREPARED.match(taxTask.getTaskStatus())) {
            tabKey = "step40tabpageap";
        } else {
            tabKey = tabSteps.getItems().get(0).getKey();
        }
        tabSteps.activeTab(tabKey);
    }

    /**
     * 切换步骤，系统会以step(\d)*tabpageap的格式去命名tab签key，因此，可通过截取标签key去分发步骤
     *
     * @param tabSelectEvent 点击tab签事件
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        GlobalParam.remove();
        String tabKey = tabSelectEvent.getTabKey();
        // Relies on tab keys of at least six characters, e.g. "step40tabpageap" gives step code
        // "step40"; shorter keys make substring throw.
        String stepCode = tabKey.substring(0, 6);
        StepSwitcher switcher = StepSwitcher.getInstanceBy(stepCode);
        TaxTaskEntity taxTaskEntity = TaxTaskGuideViewHelper.getTaxTask(getView()).getData();
        HRPageCache pageCache = new HRPageCache(this.getView());
        // The lock flag may be null if beforeBindData returned before storing it; it is passed on
        // unchanged.
        Boolean hasLock = pageCache.get("hasLock", Boolean.class);
        switcher.stepSwitch(getView(), taxTaskEntity, hasLock);
    }

    /**
     * 处理回调
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the confirm box opened for a busy lock closes the page; other callbacks are
        // ignored.
        if (CLOSE_CURRENT_MAIN_TAB.equals(messageBoxClosedEvent.getCallBackId())) {
            getView().close();
        }
    }

    public void pageRelease(EventObject eventObject) {
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        if (!taxTaskRes.isSuccess()) {
            getView().showErrorNotification(taxTaskRes.getMessage());
            return;
        }
        HRPageCache pageCache = new HRPageCache(this.getView());
        Boolean hasLock = pageCache.get("hasLock", Boolean.class);
        // Releases only when this page took the lock, so a lock held by another page is left
        // alone.
        if (hasLock != null && hasLock) {
            MutexServiceHelper
                    .release("itc_taxtask", String.valueOf(taxTaskRes.getData().getId()),
                            MUTEX_LOCK_OP_KEY);
        }
    }

    public void destory() {
        GlobalParam.remove();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Refreshes the parent list, when one exists, and sends that action to it, so the list
        // shows the task's latest state after the guide closes.
        IFormView taxTaskListView = getView().getParentView();
        if (!ObjectUtils.isEmpty(taxTaskListView)) {
            taxTaskListView.invokeOperation("refresh");
            getView().sendFormAction(taxTaskListView);
        }
    }
}
