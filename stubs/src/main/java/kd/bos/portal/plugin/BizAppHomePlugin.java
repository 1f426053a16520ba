package kd.bos.portal.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the host platform's application home page plug-in base. */
public class BizAppHomePlugin extends AbstractFormPlugin {

    public void treeMenuClick(TreeNodeEvent evt) {
    }
}
