package kd.bos.form.control;

import kd.bos.stub.FormView;

/** Stand-in for the host platform's label. */
public class Label extends Control {

    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.getUi().labels.put(key, text);
    }
}
