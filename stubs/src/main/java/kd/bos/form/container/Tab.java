/*
 * Here activeTab only stores the key; no tab listener runs.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.stub.FormView;

/** Stand-in for the host platform's tab container. */
public class Tab extends Control {

    public Tab(String key, FormView view) {
        super(key, view);
    }

    public String getCurrentTab() {
        return view.getUi().currentTabs.get(key);
    }

    public void activeTab(String tabKey) {
        view.getUi().currentTabs.put(key, tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        view.listeners("tab:" + key).add(listener);
    }
}
