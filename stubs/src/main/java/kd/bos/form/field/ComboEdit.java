package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.FormView;

/** Stand-in for the host platform's combo field editor. */
public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        view.getUi().comboItems.put(key, new ArrayList<>(items));
    }
}
