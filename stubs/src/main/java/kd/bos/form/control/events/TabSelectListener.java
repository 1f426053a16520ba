package kd.bos.form.control.events;

/** Stand-in for the host platform's tab selection listener. */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
