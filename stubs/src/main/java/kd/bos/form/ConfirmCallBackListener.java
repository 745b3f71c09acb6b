// Stand-in for the host platform's confirm callback (kd.bos): the plug-in that hears the answer.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;
    private String className;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** The answer goes to the form's plug-in of the class. */
    public ConfirmCallBackListener(String callBackId, String className) {
        this(callBackId, (IFormPlugin) null);
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
