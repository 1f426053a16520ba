/*
 * Selection lives in the stub view's UI map; a negative row clears it.
 */
package kd.bos.form.control;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.FormView;

/** Stand-in for the host platform's entry grid: rows of an entry, selection, links, cell text. */
public class EntryGrid extends Control {

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return view.getUi().selectedRows.getOrDefault(key, new int[0]);
    }

    public void selectRows(int row) {
        view.getUi().selectedRows.put(key, row < 0 ? new int[0] : new int[]{row});
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        view.listeners("link:" + key).add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        view.listeners("package:" + key).add(listener);
    }
}
