// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Opener's plug-in and action id; the plug-in's closedCallBack is called when the child closes. */
public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
