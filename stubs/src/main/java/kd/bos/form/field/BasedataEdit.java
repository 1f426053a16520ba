package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.stub.FormView;

/** Stand-in for the host platform's base-data field editor, with its F7 list. */
public class BasedataEdit extends FieldEdit {

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.listeners("f7:" + key).add(listener);
    }
}
