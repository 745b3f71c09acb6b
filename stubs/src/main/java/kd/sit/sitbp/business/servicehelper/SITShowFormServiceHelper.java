// Stand-in for the SIT base platform's dialog helper (kd.sit.sitbp): the show parameters of the platform's
// operation result and confirm dialogs (sitbp_* forms, modal).
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SITShowFormServiceHelper {
    private SITShowFormServiceHelper() {
    }

    /** The result dialog of an operation: its name, a summary and one message per failed datum. */
    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> messages) {
        FormShowParameter p = modal("sitbp_operationresult", opName);
        p.setCustomParam("title", title);
        p.setCustomParam("messages", messages == null ? new ArrayList<>() : messages);
        return p;
    }

    /** A confirm dialog; it returns its answer to the callback. */
    public static FormShowParameter getConfirmParameter(CloseCallBack callBack, String message, String caption) {
        FormShowParameter p = modal("sitbp_confirm", caption);
        p.setCustomParam("message", message);
        p.setCloseCallBack(callBack);
        return p;
    }

    /** A confirm dialog listing messages before an operation goes on; it returns its answer to the callback. */
    public static FormShowParameter getOperationConfirmParameter(CloseCallBack callBack, String opName, String title,
            List<String> messages, boolean canContinue) {
        FormShowParameter p = getOperationResultParameter(opName, title, messages);
        p.setFormId("sitbp_operationconfirm");
        p.setCustomParam("canContinue", canContinue);
        p.setCloseCallBack(callBack);
        return p;
    }

    private static FormShowParameter modal(String formId, String caption) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCaption(caption);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
