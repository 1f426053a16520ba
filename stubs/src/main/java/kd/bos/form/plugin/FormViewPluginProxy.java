package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's plug-in proxy of a view: the plug-ins it runs. */
public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
        this.plugIns = new ArrayList<>(plugIns);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
