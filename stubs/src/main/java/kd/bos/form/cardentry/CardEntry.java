package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.stub.FormView;

/** Stand-in for the host platform's card entry: entry rows shown as selectable cards. */
public class CardEntry extends EntryGrid {

    public CardEntry(String key, FormView view) {
        super(key, view);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        List<Object> listeners = view.listeners("select:" + key);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Tells the listeners that the selection changed, as a click on a card does. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        for (Object l : new ArrayList<>(view.listeners("select:" + key))) {
            ((SelectRowsEventListener) l).selectRowsChange(new SelectRowsEvent(this, newRows, oldRows));
        }
    }

    public void selectCard(int row) {
        selectRows(row);
    }
}
