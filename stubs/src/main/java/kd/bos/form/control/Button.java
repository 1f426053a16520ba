package kd.bos.form.control;

import kd.bos.stub.FormView;

/** Stand-in for the host platform's button. */
public class Button extends Control {

    public Button(String key, FormView view) {
        super(key, view);
    }
}
