// Stand-in for the SIT base platform's operation log (kd.sit.sitbp): each entry is printed as a line
// "log <form>: <operation>: <message>".
package kd.sit.sitbp.business.helper;

import kd.bos.form.IFormView;
import standin.Effects;

public final class SITLogServiceHelper {
    private SITLogServiceHelper() {
    }

    public static void addLog(IFormView view, String opName, String message) {
        Effects.line("log " + (view == null ? "" : view.getFormId()) + ": " + opName + ": " + message);
    }
}
