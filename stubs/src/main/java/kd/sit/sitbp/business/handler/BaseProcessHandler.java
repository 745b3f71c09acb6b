// Stand-in for the SIT base platform's progress dialog (kd.sit.sitbp): open shows the modal sitbp_process form
// over the view (with cond's "closeCallBack", if any); close (done by the client once the current request is over)
// closes the dialog (its callback gets no data) and runs the params' "processCallbackOp" on the view.
package kd.sit.sitbp.business.handler;

import java.util.Locale;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.sit.sitbp.common.api.ProcessHandler;

public class BaseProcessHandler implements ProcessHandler {
    private IFormView view;
    private String pageId;

    @Override
    public void open(IFormView view, String caption, Map<String, Object> cond) {
        this.view = view;
        if (view == null) {
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sitbp_process");
        p.setCaption(caption);
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (cond != null) {
            p.setCustomParam("labelVal", cond.get("labelVal"));
            p.setCustomParam("callback", cond.get("callback"));
            if (cond.get("closeCallBack") instanceof CloseCallBack) {
                p.setCloseCallBack((CloseCallBack) cond.get("closeCallBack"));
            }
        }
        view.showForm(p);
        pageId = p.getPageId();
    }

    @Override
    public void close(Map<String, Object> params) {
        if (view == null) {
            return;
        }
        standin.Background.afterAction(() -> {
            IFormView dialog = pageId == null ? null : view.getView(pageId);
            if (dialog != null) {
                dialog.close();
            }
            Object op = params == null ? null : params.get("processCallbackOp");
            if (op != null) {
                // operation keys are lower case on the platform
                view.invokeOperation(op.toString().toLowerCase(Locale.ROOT));
            }
        });
    }
}
