package kd.bos.form.control.events;

/** Stand-in for the host platform's row (card) selection listener. */
public interface SelectRowsEventListener {

    void selectRowsChange(SelectRowsEvent evt);
}
