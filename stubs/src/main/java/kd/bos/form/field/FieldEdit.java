/*
 * setCaption only records text here.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

/** Stand-in for the host platform's field editor. */
public class FieldEdit extends Control {

    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public void setCaption(LocaleString caption) {
        view.getUi().captions.put(key, caption.toString());
    }
}
