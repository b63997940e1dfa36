// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** A confirm's callback id and plug-in; without a plug-in the answer goes to the plug-ins of the view that showed it. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) { this(callBackId, null); }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() { return callBackId; }
    public AbstractFormPlugin getPlugin() { return plugin; }
}
