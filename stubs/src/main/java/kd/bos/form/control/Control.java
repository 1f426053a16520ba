package kd.bos.form.control;

import kd.bos.stub.FormView;

/** Stand-in for the host platform's control: a keyed part of a form's layout. */
public class Control {

    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
